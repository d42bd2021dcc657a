/*
 * A static facade for array helpers. Each method forwards its arguments unchanged to g_2, h_2, i_2
 * or j_2 and returns the result, so callers reach all of them through one class. It extends j_2,
 * which supplies most of the delegates.
 */
package s8;

import java.util.List;

public final class f_2 extends j_2 {
    /**
     * The trailing int flags and Object extra pair, also taken by i, is passed through exactly as
     * given.
     */
    public static String E(Object[] array, CharSequence text1, CharSequence text2, CharSequence text3, int count, CharSequence text4, f9.l_2 function, int flags, Object extra) {
        return j_2.E(array, text1, text2, text3, count, text4, function, flags, extra);
    }

    public static char G(char[] chars) {
        return j_2.G(chars);
    }

    public static Object H(Object[] array) {
        return j_2.H(array);
    }

    /**
     * J and L both take an int array and return a List but call different j_2 methods, so one
     * cannot stand in for the other just because the types match.
     */
    public static List J(int[] values) {
        return j_2.J(values);
    }

    public static List K(Object[] array) {
        return j_2.K(array);
    }

    public static List L(int[] values) {
        return j_2.L(values);
    }

    public static List M(Object[] array) {
        return j_2.M(array);
    }

    /**
     * b, d, e, f, g, i and k route to g_2, h_2 and i_2 instead of the parent j_2.
     */
    public static int b(Object[] array) {
        return g_2.b(array);
    }

    public static boolean d(Object[] array, Object[] other) {
        return h_2.d(array, other);
    }

    public static List e(int[] values) {
        return i_2.e(values);
    }

    public static List f(Object[] array) {
        return i_2.f(array);
    }

    /**
     * g and i take the same two arrays and three indexes; i also takes flags and extra, and each
     * goes to i_2.
     */
    public static byte[] g(byte[] bytes, byte[] other, int index1, int index2, int index3) {
        return i_2.g(bytes, other, index1, index2, index3);
    }

    public static byte[] i(byte[] bytes, byte[] other, int index1, int index2, int index3, int flags, Object extra) {
        return i_2.i(bytes, other, index1, index2, index3, flags, extra);
    }

    public static byte[] k(byte[] bytes, int index1, int index2) {
        return i_2.k(bytes, index1, index2);
    }

    /**
     * m, n, o and q share one shape, an array of byte, int, long or short with a single value of
     * the same type, and each goes to j_2.
     */
    public static boolean m(byte[] bytes, byte value) {
        return j_2.m(bytes, value);
    }

    public static boolean n(int[] values, int value) {
        return j_2.n(values, value);
    }

    public static boolean o(long[] values, long value) {
        return j_2.o(values, value);
    }

    public static boolean q(short[] values, short value) {
        return j_2.q(values, value);
    }

    public static List r(Object[] array, int count) {
        return j_2.r(array, count);
    }

    public static int u(int[] values) {
        return j_2.u(values);
    }

    public static int v(Object[] array) {
        return j_2.v(array);
    }

    public static Object w(Object[] array, int index) {
        return j_2.w(array, index);
    }
}

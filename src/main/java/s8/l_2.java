/*
 * A static facade for collection helpers. Each method forwards its arguments unchanged to one of
 * v_2, m_2, n_2, o_2, r_2 or s_2 and returns that result, so callers reach all of them through one
 * class. It extends v_2, which supplies most of the delegates. The others handle the varargs
 * builders, the no-argument helpers, and a few single methods.
 */
package s8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class l_2 extends v_2 {
    public static boolean A(Iterable iterable, Object element) {
        return v_2.A(iterable, element);
    }

    public static List B(Iterable iterable) {
        return v_2.B(iterable);
    }

    public static Object C(Iterable iterable, int index) {
        return v_2.C(iterable, index);
    }

    public static Object E(List list) {
        return v_2.E(list);
    }

    public static Set H(Iterable iterable, Iterable other) {
        return v_2.H(iterable, other);
    }

    /**
     * J takes an Appendable plus the same text, count, function, flags and extra arguments as L;
     * both hand them to v_2 unchanged.
     */
    public static Appendable J(Iterable iterable, Appendable appendable, CharSequence text1, CharSequence text2, CharSequence text3, int count, CharSequence text4, f9.l_2 function, int flags, Object extra) {
        return v_2.J(iterable, appendable, text1, text2, text3, count, text4, function, flags, extra);
    }

    public static String L(Iterable iterable, CharSequence text1, CharSequence text2, CharSequence text3, int count, CharSequence text4, f9.l_2 function, int flags, Object extra) {
        return v_2.L(iterable, text1, text2, text3, count, text4, function, flags, extra);
    }

    public static Object M(List list) {
        return v_2.M(list);
    }

    public static Object N(List list) {
        return v_2.N(list);
    }

    public static Comparable O(Iterable iterable) {
        return v_2.O(iterable);
    }

    public static Comparable P(Iterable iterable) {
        return v_2.P(iterable);
    }

    public static List Q(Iterable iterable, Object element) {
        return v_2.Q(iterable, element);
    }

    public static List R(Collection collection, Iterable iterable) {
        return v_2.R(collection, iterable);
    }

    public static List S(Collection collection, Object element) {
        return v_2.S(collection, element);
    }

    public static List T(Iterable iterable) {
        return v_2.T(iterable);
    }

    public static Object U(Iterable iterable) {
        return v_2.U(iterable);
    }

    public static List W(Iterable iterable, int count) {
        return v_2.W(iterable, count);
    }

    public static int[] Y(Collection collection) {
        return v_2.Y(collection);
    }

    public static List Z(Iterable iterable) {
        return v_2.Z(iterable);
    }

    /**
     * b and b0 differ in argument type and delegate: b takes one element and goes to m_2, while b0
     * takes a Collection and goes to v_2.
     */
    public static List b(Object element) {
        return m_2.b(element);
    }

    public static List b0(Collection collection) {
        return v_2.b0(collection);
    }

    /**
     * d, j, k and l all take varargs elements. d is declared to return an ArrayList, and the other
     * three return a List.
     */
    public static ArrayList d(Object... elements) {
        return n_2.d(elements);
    }

    public static Set d0(Iterable iterable) {
        return v_2.d0(iterable);
    }

    /**
     * The list, comparable, two indexes, flags and extra are passed to n_2 in the same order.
     */
    public static int g(List list, Comparable comparable, int index1, int index2, int flags, Object extra) {
        return n_2.g(list, comparable, index1, index2, flags, extra);
    }

    public static List h() {
        return n_2.h();
    }

    public static int i(List list) {
        return n_2.i(list);
    }

    public static List j(Object... elements) {
        return n_2.j(elements);
    }

    public static List k(Object... elements) {
        return n_2.k(elements);
    }

    public static List l(Object... elements) {
        return n_2.l(elements);
    }

    /**
     * o and p take no arguments and return nothing; they only call the matching n_2 method.
     */
    public static void o() {
        n_2.o();
    }

    public static void p() {
        n_2.p();
    }

    public static int q(Iterable iterable, int count) {
        return o_2.q(iterable, count);
    }

    public static void r(List list) {
        r_2.r(list);
    }

    /**
     * s, v and w go to s_2. v takes an f9.l_2 function object and returns a boolean.
     */
    public static boolean s(Collection collection, Iterable iterable) {
        return s_2.s(collection, iterable);
    }

    public static boolean v(Iterable iterable, f9.l_2 function) {
        return s_2.v(iterable, function);
    }

    public static Object w(List list) {
        return s_2.w(list);
    }

    /**
     * Returns an n9.e_2, the same type that b0_2.o returns for a map.
     */
    public static n9.e_2 z(Iterable iterable) {
        return v_2.z(iterable);
    }
}

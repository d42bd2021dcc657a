/*
 * A static facade that collects map helpers from d0_2, e0_2 and g0_2 under one class. Each method
 * passes its arguments unchanged and returns the delegate's result, so callers need to know only
 * b0_2.
 */
package s8;

import java.util.Map;

public final class b0_2 extends g0_2 {
    public static int a(int value) {
        return d0_2.a(value);
    }

    public static Map b(r8.k_2 pair) {
        return d0_2.b(pair);
    }

    public static Map d() {
        return e0_2.d();
    }

    public static Map e(r8.k_2... pairs) {
        return e0_2.e(pairs);
    }

    public static Map g(Map map, r8.k_2 pair) {
        return e0_2.g(map, pair);
    }

    public static void h(Map map, Iterable iterable) {
        e0_2.h(map, iterable);
    }

    public static Map j(Iterable iterable) {
        return e0_2.j(iterable);
    }

    public static Map l(Map map) {
        return e0_2.l(map);
    }

    public static Map n(Map map) {
        return e0_2.n(map);
    }

    /**
     * Declared on the parent g0_2 and called on it by name; it returns an n9.e_2 rather than a
     * Map.
     */
    public static n9.e_2 o(Map map) {
        return g0_2.o(map);
    }
}

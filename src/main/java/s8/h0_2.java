/*
 * A static facade that forwards three Set helpers, a, b and d, unchanged to i0_2, j0_2 and k0_2.
 */
package s8;

import java.util.Set;

public final class h0_2 extends k0_2 {
    public static Set a(Object element) {
        return i0_2.a(element);
    }

    public static Set b() {
        return j0_2.b();
    }

    public static Set d(Set set, Iterable iterable) {
        return k0_2.d(set, iterable);
    }
}

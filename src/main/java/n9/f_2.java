/*
 * Static forwarders: each method passes its arguments unchanged to the static method of the same
 * name on k_2 or i_2 and returns that result.
 */
package n9;

import java.util.Iterator;
import java.util.List;

public final class f_2 extends k_2 {
    public static Iterable d(e_2 e_) {
        return k_2.d(e_);
    }

    /**
     * a and c forward to i_2; all the other methods forward to the superclass k_2.
     */
    public static e_2 a(Iterator iterator) {
        return i_2.a(iterator);
    }

    public static boolean e(e_2 e_, Object o) {
        return k_2.e(e_, o);
    }

    public static e_2 h(e_2 e_) {
        return k_2.h(e_);
    }

    public static e_2 f(e_2 e_, f9.l_2 l_) {
        return k_2.f(e_, l_);
    }

    public static e_2 l(e_2 e_, f9.l_2 l_) {
        return k_2.l(e_, l_);
    }

    public static Object i(e_2 e_) {
        return k_2.i(e_);
    }

    public static Object k(e_2 e_) {
        return k_2.k(e_);
    }

    public static e_2 m(e_2 e_, f9.l_2 l_) {
        return k_2.m(e_, l_);
    }

    public static e_2 n(e_2 e_, f9.l_2 l_) {
        return k_2.n(e_, l_);
    }

    public static e_2 c(Object o, f9.l_2 l_) {
        return i_2.c(o, l_);
    }

    public static List p(e_2 e_) {
        return k_2.p(e_);
    }

    public static List q(e_2 e_) {
        return k_2.q(e_);
    }
}

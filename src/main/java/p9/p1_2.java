/*
 * Static forwarders that pass arguments unchanged and return any result. a to d go to the
 * same-named methods of r1_2, f and g go to r1_2.e and r1_2.f, and e goes to q1_2.a.
 */
package p9;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

public final class p1_2 {
    public static final t_2 a(l1_2 source) {
        return r1_2.a(source);
    }

    public static t_2 b(l1_2 source, int flags, Object extra) {
        return r1_2.b(source, flags, extra);
    }

    public static final void c(v8.g_2 context, CancellationException cause) {
        r1_2.c(context, cause);
    }

    public static void d(v8.g_2 context, CancellationException cause, int flags, Object extra) {
        r1_2.d(context, cause, flags, extra);
    }

    public static final void e(k_2<?> callback, Future<?> future) {
        q1_2.a(callback, future);
    }

    public static final void f(l1_2 source) {
        r1_2.e(source);
    }

    public static final void g(v8.g_2 context) {
        r1_2.f(context);
    }
}

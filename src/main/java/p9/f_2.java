/*
 * Three static methods, each passing its arguments unchanged to the same-named method of g_2 and
 * returning that result.
 */
package p9;

public final class f_2 {
    public static final l1_2 a(f0_2 owner, v8.g_2 context, h0_2 mode,
            f9.p_2<? super f0_2, ? super v8.d_2<? super r8.z_2>, ? extends Object> block) {
        return g_2.a(owner, context, mode, block);
    }

    /**
     * Takes two more arguments than a and forwards them as given.
     */
    public static l1_2 b(f0_2 owner, v8.g_2 context, h0_2 mode, f9.p_2 block, int flags, Object extra) {
        return g_2.b(owner, context, mode, block, flags, extra);
    }

    public static final <T> Object c(v8.g_2 context, f9.p_2<? super f0_2, ? super v8.d_2<? super T>, ? extends Object> block,
            v8.d_2<? super T> callback) {
        return g_2.c(context, block, callback);
    }
}

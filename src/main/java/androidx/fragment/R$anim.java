package androidx.fragment;

/**
 * Wrapper class for fragment animation resources.
 */
public final class R$anim {
    /**
     * Private constructor blocks instances; the class only holds resource ID constants.
     */
    private R$anim() {}

    public static final int fragment_fast_out_extra_slow_in = 2130772071;
}

package androidx.fragment;

/**
 * Wrapper class for IDs resources.
 */
public final class R$id {
    private R$id() {}

    /**
     * Left without initializers so each field is set in the static block and callers read it at
     * runtime, never inlined.
     */
    public static final int fragment_container_view_tag;
    public static final int special_effects_controller_view_tag;
    public static final int visible_removing_fragment_view_tag;

    // Assigned at class initialization so the values are not inlined as compile-time constants
    static {
        fragment_container_view_tag = 2131296690;
        special_effects_controller_view_tag = 2131297191;
        visible_removing_fragment_view_tag = 2131297369;
    }
}

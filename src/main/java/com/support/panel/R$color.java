/*
 * Lists int identifiers for color resources as static final constants, with no behavior and no
 * instances.
 */
package com.support.panel;

public final class R$color {
    public static final int coui_bottom_alert_dialog_button_text_color_selector = 0x7f060268;
    public static final int coui_bottom_alert_dialog_summary_text_color_selector = 0x7f06026c;

    public static final int coui_panel_bar_view_color = 0x7f060502;

    public static final int coui_panel_drag_view_color = 0x7f060503;

    /**
     * The base, _dark and _light entries each carry their own distinct identifier. None is derived
     * from another, so code choosing a variant must name the exact constant it wants.
     */
    public static final int coui_panel_drag_view_color_dark = 0x7f060504;

    public static final int coui_panel_drag_view_color_light = 0x7f060505;

    public static final int coui_panel_follow_hand_spot_shadow_color = 0x7f060506;

    public static final int coui_panel_layout_tint_dark = 0x7f060507;

    public static final int coui_panel_layout_with_shadow_tint = 0x7f060508;

    public static final int coui_panel_layout_with_shadow_tint_dark = 0x7f060509;

    public static final int coui_panel_layout_with_shadow_tint_light = 0x7f06050a;

    public static final int coui_panel_navigation_bar_color = 0x7f06050b;

    public static final int coui_panel_navigation_bar_color_dark = 0x7f06050c;

    private R$color() {}
}

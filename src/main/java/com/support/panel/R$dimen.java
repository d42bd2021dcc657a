/*
 * Gathers int identifiers for dimension resources. Each value is an opaque key, not a measurement,
 * so a size only comes from resolving the key against resources at run time. These are
 * compile-time constants, so javac copies their values into every class that reads them. A changed
 * value therefore only reaches callers that are recompiled.
 */
package com.support.panel;

public final class R$dimen {
    /**
     * The top and bottom corner radius entries are separate keys, so each edge's radius is
     * resolved on its own.
     */
    public static final int coui_bottom_sheet_bg_bottom_corner_radius = 0x7f07013d;

    public static final int coui_bottom_sheet_bg_top_corner_radius = 0x7f07013e;

    public static final int coui_bottom_sheet_content_horizontal_padding_with_card = 0x7f07013f;

    public static final int coui_bottom_sheet_dialog_elevation = 0x7f070140;

    public static final int coui_bottom_sheet_ime_half_threshold = 0x7f070144;

    public static final int coui_bottom_sheet_margin_bottom_default = 0x7f070145;

    public static final int coui_bottom_sheet_margin_bottom_smallland_default = 0x7f070146;
    public static final int coui_bottom_sheet_margin_bottom_with_navigationbar = 0x7f070147;
    public static final int coui_bottom_sheet_margin_top_default = 0x7f070148;
    public static final int coui_bottom_sheet_margin_vertical_without_status_bar = 0x7f070149;
    public static final int coui_handle_bottom_sheet_margin_top_default = 0x7f0702c1;
    public static final int coui_panel_bar_height = 0x7f0703c5;

    public static final int coui_panel_bar_margin_top = 0x7f0703c6;
    /**
     * Declared ahead of coui_panel_bar_total_width even though its value is the larger of the two.
     * Field order in this class carries no meaning; only the assigned values do.
     */
    public static final int coui_panel_bar_width = 0x7f0703c8;

    public static final int coui_panel_bar_total_width = 0x7f0703c7;

    public static final int coui_panel_bottom_bar_padding_bottom = 0x7f0703c9;
    public static final int coui_panel_bottom_bar_padding_top = 0x7f0703ca;
    public static final int coui_panel_bottom_button_vertical_padding = 0x7f0703cb;
    public static final int coui_panel_default_peek_height = 0x7f0703cc;
    public static final int coui_panel_default_peek_height_in_gesture = 0x7f0703cd;
    public static final int coui_panel_drag_bar_max_offset = 0x7f0703ce;
    public static final int coui_panel_drag_view_height = 0x7f0703cf;
    public static final int coui_panel_drag_view_hide_height = 0x7f0703d0;
    public static final int coui_panel_drag_view_padding_horizontal = 0x7f0703d1;
    public static final int coui_panel_drag_view_padding_vertical = 0x7f0703d2;
    public static final int coui_panel_drag_view_shadow_height = 0x7f0703d3;
    public static final int coui_panel_drag_view_shadow_margin_top = 0x7f0703d4;
    public static final int coui_panel_drag_view_shadow_width = 0x7f0703d5;
    public static final int coui_panel_drag_view_width = 0x7f0703d6;

    /**
     * Three entries below, max height, minimum top padding and normal top padding, each have a
     * twin ending in _tiny_screen with its own identifier. Choosing between twins is left to the
     * code that reads these constants.
     */
    public static final int coui_panel_full_screen_padding_top = 0x7f0703d7;
    public static final int coui_panel_max_height = 0x7f0703d8;
    public static final int coui_panel_max_height_tiny_screen = 0x7f0703d9;
    public static final int coui_panel_min_padding_top = 0x7f0703da;
    public static final int coui_panel_min_padding_top_tiny_screen = 0x7f0703db;
    public static final int coui_panel_normal_padding_top = 0x7f0703dc;
    public static final int coui_panel_normal_padding_top_tiny_screen = 0x7f0703dd;
    public static final int coui_panel_over_max_height_tiny_screen = 0x7f0703de;

    public static final int coui_panel_pull_up_max_offset = 0x7f0703df;

    private R$dimen() {}
}

/*
 * Provides int identifiers for drawable resources. Background entries with and without shadow are
 * separate keys, so switching the look means passing a different constant.
 */
package com.support.panel;

public final class R$drawable {
    public static final int coui_menu_background = 0x7f0802d4;

    public static final int coui_panel_bg_with_shadow = 0x7f0802e9;

    public static final int coui_panel_bg_without_shadow = 0x7f0802ea;

    public static final int coui_panel_drag_view = 0x7f0802eb;

    public static final int coui_panel_nine_patch_bg_with_shadow = 0x7f0802ee;
    public static final int coui_pannel_press_shadow_bg = 0x7f0802ef;

    private R$drawable() {}
}

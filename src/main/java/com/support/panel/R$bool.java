/*
 * Declares three int identifiers for boolean resources as compile-time constants; the class keeps
 * no state and has no instances.
 */
package com.support.panel;

public final class R$bool {
    public static final int is_coui_bottom_sheet_dialog_in_big_screen = 0x7f05000a;

    public static final int is_coui_bottom_sheet_ime_adjust_in_constraint_layout = 0x7f05000b;

    public static final int is_ignore_nav_height_in_panel_ime_adjust = 0x7f05000d;

    private R$bool() {}
}

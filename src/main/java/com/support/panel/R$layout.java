/*
 * Supplies int identifiers for layout resources, the keys handed to an inflater to build a view
 * tree. Plain and _tiny entries are separate keys, so the caller picks one.
 */
package com.support.panel;

public final class R$layout {
    public static final int coui_bottom_sheet_dialog = 0x7f0c0052;
    public static final int coui_bottom_sheet_dialog_max_height = 0x7f0c0053;

    public static final int coui_list_bottom_sheet_dialog_layout = 0x7f0c0090;

    public static final int coui_panel_layout = 0x7f0c00a1;
    public static final int coui_panel_view_layout = 0x7f0c00a2;

    public static final int coui_panel_view_layout_tiny = 0x7f0c00a3;
    public static final int design_bottom_sheet_dialog = 0x7f0c00f5;

    private R$layout() {}
}

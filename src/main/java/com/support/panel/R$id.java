/*
 * Defines int identifiers for views, used to find a view in an inflated hierarchy by matching the
 * identifier set on it. No two fields in this class share a value.
 */
package com.support.panel;

public final class R$id {
    public static final int bottom_sheet_dialog = 0x7f09008d;

    public static final int bottom_sheet_toolbar = 0x7f09008e;

    /**
     * Listed after the bottom_sheet entries even though its value is lower. Field order here does
     * not follow value order, and nothing depends on it.
     */
    public static final int bottom_bar = 0x7f090089;
    public static final int container = 0x7f0900e7;
    public static final int coordinator = 0x7f0900f6;
    public static final int coui_dialog_button_divider_1 = 0x7f09010e;
    public static final int coui_dialog_button_divider_2 = 0x7f09010f;
    public static final int coui_draggable_vertical_linear_layout = 0x7f090110;

    public static final int coui_panel_content_layout = 0x7f09011c;
    public static final int divider_line = 0x7f090165;

    public static final int drag_img = 0x7f09016d;

    public static final int drag_layout = 0x7f09016e;
    public static final int first_panel_container = 0x7f09019f;
    public static final int panel_container = 0x7f0902a4;

    public static final int panel_content = 0x7f0902a5;
    public static final int panel_content_wrapper = 0x7f0902a6;

    public static final int panel_drag_bar = 0x7f0902a7;
    public static final int panel_outside = 0x7f0902a9;
    public static final int select_dialog_listview = 0x7f090376;
    public static final int title_view_container = 0x7f09040b;
    public static final int toolbar = 0x7f09040e;
    public static final int touch_outside = 0x7f090416;
    public static final int tv_drag_press_bg = 0x7f090429;

    private R$id() {}
}

/*
 * Lists int identifiers for style resources, each usable wherever an API expects a style resource
 * key.
 */
package com.support.panel;

public final class R$style {
    public static final int COUIDraggableVerticalLinearLayout = 0x7f12019a;
    /**
     * The _Dark and _Light forms sit beside their base with consecutive values. Still, each is a
     * separate key and must be named directly, not computed from the base.
     */
    public static final int COUIDraggableVerticalLinearLayout_Dark = 0x7f12019b;
    public static final int COUIDraggableVerticalLinearLayout_Light = 0x7f12019c;
    public static final int COUIFitContentBottomSheetDialog = 0x7f12019d;

    public static final int COUIHandleBottomSheetDialog = 0x7f12019e;

    public static final int COUIPanelFragmentContainerStyle = 0x7f1201dc;
    public static final int DarkBottomSheetDialog = 0x7f120206;

    public static final int DefaultBottomSheetDialog = 0x7f120209;
    public static final int DefaultBottomSheetDialog_Dark = 0x7f12020a;
    public static final int DefaultBottomSheetDialog_Light = 0x7f12020b;
    public static final int DefaultBottomSheetDialog_MaxHeight = 0x7f12020c;

    private R$style() {}
}

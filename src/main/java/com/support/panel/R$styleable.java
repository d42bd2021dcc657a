/*
 * Pairs each attribute array with index constants. Each array holds identifiers from R$attr in
 * ascending order, and each index is one attribute's position in its array. A styled-attribute
 * lookup returns values in array order, so reading COUIBottomSheetDialog_couiIsHandlePanel = 1
 * yields the attribute at position 1, the same value as R$attr.couiIsHandlePanel.
 */
package com.support.panel;

public final class R$styleable {
    public static final int[] COUIBottomSheetDialog = { 0x7f040256, 0x7f040281, 0x7f040348, 0x7f0406bf, 0x7f0406c0, 0x7f0406c1, 0x7f0406c2 };
    public static final int COUIBottomSheetDialog_couiHandleViewHasPressAnim = 0;
    public static final int COUIBottomSheetDialog_couiIsHandlePanel = 1;
    public static final int COUIBottomSheetDialog_couiShowMaxHeight = 2;
    public static final int COUIBottomSheetDialog_panelBackground = 3;
    public static final int COUIBottomSheetDialog_panelBackgroundTintColor = 4;
    public static final int COUIBottomSheetDialog_panelDragViewIcon = 5;
    public static final int COUIBottomSheetDialog_panelDragViewTintColor = 6;
    public static final int[] COUIDraggableVerticalLinearLayout = { 0x7f040474, 0x7f040475, 0x7f040524 };
    public static final int COUIDraggableVerticalLinearLayout_dragViewIcon = 0;
    public static final int COUIDraggableVerticalLinearLayout_dragViewTintColor = 1;
    public static final int COUIDraggableVerticalLinearLayout_hasShadowNinePatchDrawable = 2;
    public static final int[] COUIPanelPercentFrameLayout = { 0x7f04065e };
    public static final int COUIPanelPercentFrameLayout_maxPanelHeight = 0;
    /**
     * The index constants follow array order, which here runs bottom, left, right, top. Reordering
     * the array without renumbering them would make reads return the wrong side.
     */
    public static final int[] IgnoreWindowInsetsFrameLayout = { 0x7f04054f, 0x7f040550, 0x7f040551, 0x7f040552 };

    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsBottom = 0;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsLeft = 1;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsRight = 2;
    public static final int IgnoreWindowInsetsFrameLayout_ignoreWindowInsetsTop = 3;

    private R$styleable() {}
}

/*
 * Holds int identifiers for attributes as static final constants in a class that cannot be
 * instantiated. Many of these values reappear in the int arrays of R$styleable. That match is how
 * a position in a styled-attribute array leads back to one of these names.
 */
package com.support.panel;

public final class R$attr {
    public static final int couiBottomSheetDialogStyle = 0x7f040185;
    public static final int couiDraggableVerticalLinearLayoutStyle = 0x7f04022e;

    public static final int couiHandleViewHasPressAnim = 0x7f040256;

    public static final int couiIsHandlePanel = 0x7f040281;

    public static final int couiPanelLayoutWithShadowTint = 0x7f0402ce;

    public static final int couiShowMaxHeight = 0x7f040348;

    public static final int dragViewIcon = 0x7f040474;

    public static final int dragViewTintColor = 0x7f040475;

    public static final int hasShadowNinePatchDrawable = 0x7f040524;

    /**
     * These four values run consecutively. In this same order, they make up the whole
     * IgnoreWindowInsetsFrameLayout array in R$styleable.
     */
    public static final int ignoreWindowInsetsBottom = 0x7f04054f;

    public static final int ignoreWindowInsetsLeft = 0x7f040550;

    public static final int ignoreWindowInsetsRight = 0x7f040551;

    public static final int ignoreWindowInsetsTop = 0x7f040552;

    public static final int maxPanelHeight = 0x7f04065e;

    public static final int panelBackground = 0x7f0406bf;

    public static final int panelBackgroundTintColor = 0x7f0406c0;

    public static final int panelDragViewIcon = 0x7f0406c1;

    public static final int panelDragViewTintColor = 0x7f0406c2;

    private R$attr() {}
}

// Stand-in for the COUI responsive-UI library's MarginType: the outer margin of the layout grid.
package com.coui.component.responsiveui.layoutgrid;

public enum MarginType {
    MARGIN_SMALL(16), MARGIN_LARGE(24);

    public final int marginDp;

    MarginType(int marginDp) {
        this.marginDp = marginDp;
    }
}

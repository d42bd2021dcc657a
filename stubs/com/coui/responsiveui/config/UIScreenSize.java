// Stand-in for the COUI responsive-UI library's UIScreenSize: the window size in dp.
package com.coui.responsiveui.config;

public class UIScreenSize {
    private final int widthDp;
    private final int heightDp;

    public UIScreenSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthDp() {
        return widthDp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UIScreenSize && ((UIScreenSize) o).widthDp == widthDp && ((UIScreenSize) o).heightDp == heightDp;
    }

    @Override
    public int hashCode() {
        return widthDp * 31 + heightDp;
    }
}

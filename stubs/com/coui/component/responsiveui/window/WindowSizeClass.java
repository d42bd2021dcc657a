// Stand-in for the COUI responsive-UI library's WindowSizeClass: the size class of a window's width.
package com.coui.component.responsiveui.window;

public class WindowSizeClass {
    private final WindowWidthSizeClass widthSizeClass;

    public WindowSizeClass(WindowWidthSizeClass widthSizeClass) {
        this.widthSizeClass = widthSizeClass;
    }

    public WindowWidthSizeClass getWindowWidthSizeClass() {
        return widthSizeClass;
    }
}

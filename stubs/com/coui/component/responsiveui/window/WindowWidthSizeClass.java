// Stand-in for the COUI responsive-UI library's WindowWidthSizeClass: compact / medium / expanded window widths.
package com.coui.component.responsiveui.window;

public final class WindowWidthSizeClass {
    public static final WindowWidthSizeClass Compact = new WindowWidthSizeClass("Compact");
    public static final WindowWidthSizeClass Medium = new WindowWidthSizeClass("Medium");
    public static final WindowWidthSizeClass Expanded = new WindowWidthSizeClass("Expanded");

    private final String name;

    private WindowWidthSizeClass(String name) {
        this.name = name;
    }

    public static WindowWidthSizeClass fromWidthDp(float widthDp) {
        return widthDp < 600 ? Compact : widthDp < 840 ? Medium : Expanded;
    }

    @Override
    public String toString() {
        return name;
    }
}

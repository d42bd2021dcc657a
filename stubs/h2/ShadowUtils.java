// Stand-in for a COUI shadow helper under its shrunk outside name h2: gives a view an elevation shadow of a colour.
package h2;

import android.view.View;

public class ShadowUtils {

    /**
     * Raises the view by size * level / 4 px (level 4 is the full size, 0 no shadow) and tints its
     * ambient and spot shadows with color.
     */
    public static void applyShadow(View view, int level, int size, int color) {
        view.setElevation(size * Math.max(0, level) / 4f);
        view.setOutlineAmbientShadowColor(color);
        view.setOutlineSpotShadowColor(color);
    }
}

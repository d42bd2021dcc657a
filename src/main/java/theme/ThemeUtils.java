package theme;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Theme helpers.
 */
public class ThemeUtils {

    /**
     * The colour the context's theme gives the attribute, as ARGB; 0 (transparent) when the theme
     * does not set it.
     */
    public static int getAttrColor(Context context, int attrId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attrId});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }
}

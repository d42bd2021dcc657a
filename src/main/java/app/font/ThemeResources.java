/*
 * Static helpers that read colors, drawables, dimensions and text appearances from styled
 * attribute arrays, plus two font-scale checks. Color and drawable lookups try AppCompatResources
 * by resource id first and fall back to the array's own value. Dimension lookups resolve
 * theme-attribute references through the context's theme. Nothing is cached, and each call reads
 * only the arrays it is given.
 */
package app.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

import com.google.android.material.R;

import androidx.appcompat.content.res.AppCompatResources;

public class ThemeResources {
    /**
     * Prefers the AppCompatResources lookup by resource id. Falls back to the array's own value when
     * the attribute is absent, has id 0, or the lookup returns null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        ColorStateList colorStateList;
        int resourceId;
        // Short-circuit evaluation assigns resourceId and colorStateList only as far as the checks
        // get, so a null lookup result still falls through to the array's value.
        if (!typedArray.hasValue(index) || (resourceId = typedArray.getResourceId(index, 0)) == 0 || (colorStateList = AppCompatResources.getColorStateList(context, resourceId)) == null) {
            return typedArray.getColorStateList(index);
        }
        return colorStateList;
    }

    /**
     * Same fallback order as getColorStateList, but reading from a TintTypedArray.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray tintTypedArray, int index) {
        ColorStateList colorStateList;
        int resourceId;
        if (!tintTypedArray.hasValue(index) || (resourceId = tintTypedArray.getResourceId(index, 0)) == 0 || (colorStateList = AppCompatResources.getColorStateList(context, resourceId)) == null) {
            return tintTypedArray.getColorStateList(index);
        }
        return colorStateList;
    }

    private static int getComplexUnit(TypedValue typedValue) {
        return typedValue.getComplexUnit();
    }

    public static int getDimensionPixelSize(Context context, TypedArray typedArray, int iAttr, int defaultDimension) {
        TypedValue typedValue = new TypedValue();
        // A theme attribute reference is resolved against the current theme
        if (!typedArray.getValue(iAttr, typedValue) || typedValue.type != TypedValue.TYPE_ATTRIBUTE) {
            return typedArray.getDimensionPixelSize(iAttr, defaultDimension);
        }
        // typedValue.data holds the referenced attribute id, so a one-element array is read at
        // index 0. It is recycled before returning, and defaultDimension applies if the theme does
        // not set the attribute.
        TypedArray typedArray2 = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
        int dimensionPixelSize = typedArray2.getDimensionPixelSize(0, defaultDimension);
        typedArray2.recycle();
        return dimensionPixelSize;
    }

    /**
     * Same fallback order as getColorStateList, using AppCompatResources.getDrawable.
     */
    public static Drawable getDrawable(Context context, TypedArray typedArray, int index) {
        if (!typedArray.hasValue(index)) {
            return typedArray.getDrawable(index);
        }
        int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId == 0) {
            return typedArray.getDrawable(index);
        }
        Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
        if (drawable != null) {
            return drawable;
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Returns an index, not a value: index when the array has it, otherwise fallbackIndex, so one
     * getter can read whichever of two attributes is set.
     */
    static int getValueOrDefault(TypedArray typedArray, int index, int fallbackIndex) {
        if (typedArray.hasValue(index)) {
            return index;
        }
        return fallbackIndex;
    }

    /**
     * Returns null when the attribute is absent or carries no resource id; otherwise builds a
     * TextAppearance from that resource.
     */
    public static TextAppearance getThemeWrapper(Context context, TypedArray typedArray, int index) {
        int resourceId;
        if (!typedArray.hasValue(index) || (resourceId = typedArray.getResourceId(index, 0)) == 0) {
            return null;
        }
        return new TextAppearance(context, resourceId);
    }

    /**
     * Reads android:textSize from the given appearance style and returns defaultSize when
     * appearanceResId is 0 or the style sets no size.
     */
    public static int getTextSizePixels(Context context, int appearanceResId, int defaultSize) {
        if (appearanceResId == 0) {
            return defaultSize;
        }
        TypedArray appearance = context.obtainStyledAttributes(appearanceResId, R.styleable.TextAppearance);
        TypedValue typedValue = new TypedValue();
        boolean hasTextSize = appearance.getValue(R.styleable.TextAppearance_android_textSize, typedValue);
        // Recycling here is safe because getValue has already copied the value into typedValue.
        appearance.recycle();
        if (!hasTextSize) {
            return defaultSize;
        }
        // unit 2 is sp, scaled by density only so the font scale is not applied
        if (getComplexUnit(typedValue) == 2) {
            // For example, 14sp at density 2.0 gives 28 px whatever the font scale.
            return Math.round(TypedValue.complexToFloat(typedValue.data) * context.getResources().getDisplayMetrics().density);
        }
        // Other units, such as dp or px, use the standard conversion with the display metrics.
        return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }

    public static boolean isLargeFontScale(Context context) {
        // fontScale is the configured text-size multiplier: 1.3 returns true and 1.15 returns
        // false.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        // Any scale that passes this check also passes isLargeFontScale.
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}

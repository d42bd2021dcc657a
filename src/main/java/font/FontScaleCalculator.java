package font;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text sizes that follow the user's font scale only up to a cap, so large font settings do not
 * break tight layouts. The level chooses the cap: 1 keeps the unscaled size, 2 allows 1.15x,
 * 3 allows 1.3x, 4 allows 1.5x and 5 or more allows 2x.
 */
public class FontScaleCalculator {
    private static final float[] MAX_SCALES = {1.0f, 1.15f, 1.3f, 1.5f, 2.0f};

    /**
     * size is a pixel size that already includes fontScale (as sp dimensions and
     * TextView.getTextSize do); the result is the same text at min(fontScale, cap of level).
     * For example 46 px at scale 2.0 with level 2 gives 23 * 1.15 = 26.45 px.
     */
    public static float scaleFontSize(float size, float fontScale, int level) {
        if (fontScale <= 0f) {
            return size;
        }
        int index = Math.max(0, Math.min(level, MAX_SCALES.length) - 1);
        float baseSize = size / fontScale;
        return baseSize * Math.min(fontScale, MAX_SCALES[index]);
    }

    /** Caps the text view's current size at the given level for the font scale in its configuration. */
    public static void applyScale(TextView textView, int level) {
        float fontScale = textView.getResources().getConfiguration().fontScale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFontSize(textView.getTextSize(), fontScale, level));
    }
}

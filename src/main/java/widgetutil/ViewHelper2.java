package widgetutil;

import android.content.res.TypedArray;
import android.widget.TextView;

/**
 * Style helpers for text shown as a button.
 */
public class ViewHelper2 {
    /**
     * Gives a text button the theme's press feedback (selectableItemBackground), so a tap on it is
     * shown like one on a button.
     */
    public static void applyStyle(TextView textView) {
        if (textView == null) {
            return;
        }
        TypedArray a = textView.getContext().obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        try {
            textView.setBackground(a.getDrawable(0));
        } finally {
            a.recycle();
        }
        textView.setClickable(true);
    }
}

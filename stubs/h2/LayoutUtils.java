// Stand-in for a COUI layout helper under its shrunk outside name h2 (dp conversion and clipping of a view group).
package h2;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

public class LayoutUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Lets the group's children (and their shadows) draw outside its bounds and padding, or not. */
    public static void setClipping(ViewGroup group, boolean clip) {
        group.setClipChildren(clip);
        group.setClipToPadding(clip);
    }
}

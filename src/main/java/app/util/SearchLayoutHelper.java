package app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Lays out the search result and empty-result views: the results are inset by the content start
 * margin, and the empty image sits the given offset below the top of the result area, or at the
 * top when the window is split (multi-window), where the height is too small for the offset.
 */
public class SearchLayoutHelper {
    private final int contentStartMargin;
    private final int imageTopMargin;
    private final Activity activity;

    public SearchLayoutHelper(int contentStartMargin, int imageTopMargin, Activity activity) {
        this.contentStartMargin = contentStartMargin;
        this.imageTopMargin = imageTopMargin;
        this.activity = activity;
    }

    public void init(RelativeLayout resultContainer, RelativeLayout emptyContainer, View emptyImage) {
        resultContainer.setPaddingRelative(contentStartMargin, resultContainer.getPaddingTop(), contentStartMargin,
                resultContainer.getPaddingBottom());
        placeEmptyImage(emptyContainer, emptyImage);
    }

    /** The window size may have changed, so the image is placed again after the next layout. */
    public void onConfigChanged(View rootView, RelativeLayout emptyContainer, View emptyImage) {
        rootView.post(() -> placeEmptyImage(emptyContainer, emptyImage));
    }

    private void placeEmptyImage(RelativeLayout emptyContainer, View emptyImage) {
        ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ((ViewGroup.MarginLayoutParams) params).topMargin =
                activity != null && activity.isInMultiWindowMode() ? 0 : imageTopMargin;
        emptyImage.setLayoutParams(params);
        emptyContainer.requestLayout();
    }
}

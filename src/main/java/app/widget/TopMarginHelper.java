package app.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Reads and writes the top margin of one view's layout params.
 */
public class TopMarginHelper {
    private View view;

    public TopMarginHelper attach(View view) {
        this.view = view;
        return this;
    }

    /** 0 when the view's layout params carry no margins. */
    public int getTopMargin() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) params).topMargin;
        }
        return 0;
    }

    public void setTopMargin(int topMargin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            view.setLayoutParams(params);
        }
    }
}

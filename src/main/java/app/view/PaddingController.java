package app.view;

import android.view.View;

/**
 * Moves a view's top padding while keeping its other paddings; also the target of the search
 * mask's padding animation (property "padding").
 */
public class PaddingController {
    private final View view;

    public PaddingController(View view) {
        this.view = view;
    }

    public void setPadding(int top) {
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
    }
}

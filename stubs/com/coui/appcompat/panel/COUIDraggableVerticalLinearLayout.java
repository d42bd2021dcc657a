// Stand-in for the COUI panel library's COUIDraggableVerticalLinearLayout: a vertical layout topped by the panel's drag handle.
package com.coui.appcompat.panel;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.support.panel.R;

public class COUIDraggableVerticalLinearLayout extends LinearLayout {
    private final ImageView dragView;

    public COUIDraggableVerticalLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        dragView = new ImageView(context);
        dragView.setImageResource(R.drawable.coui_panel_drag_view);
        LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.coui_panel_drag_view_width),
                getResources().getDimensionPixelSize(R.dimen.coui_panel_drag_view_height));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(dragView, lp);
    }

    public ImageView getDragView() {
        return dragView;
    }
}

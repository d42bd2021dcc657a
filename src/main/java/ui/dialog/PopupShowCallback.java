/*
 * Holds a popup's window, anchor view, optional screen point and offset, and on the window's first
 * layout registers the anchor with WindowLayoutHelper, wraps the panel with a shadow, and attaches
 * a PopupLayoutListener that positions the panel on its next layout change.
 */
package ui.dialog;

import android.graphics.Point;
import android.view.View;
import android.view.Window;

import com.support.appcompat.R;

import h2.WindowLayoutHelper;

class PopupShowCallback implements DialogPositioner.OnReadyCallback {
    final Point anchor;
    final View view;
    final Window window;
    final Point offset;

    PopupShowCallback(Window window, Point point, View view, Point offset) {
        this.window = window;
        this.anchor = point;
        this.view = view;
        this.offset = offset;
    }

    @Override
    public void onReady() {
        View panel = window.findViewById(R.id.parentPanel);
        // Without a parentPanel there is nothing to position, so no anchor is set and no listener
        // is added.
        if (panel == null) {
            return;
        }
        Point point = this.anchor;
        if (point == null) {
            WindowLayoutHelper.setAnchorView(this.view);
        } else {
            WindowLayoutHelper.setAnchorViewAt(this.view, point.x, point.y);
        }
        DialogPositioner.adjustPopupLayout(this.window, true);
        panel.addOnLayoutChangeListener(new PopupLayoutListener(this, panel));
    }
}

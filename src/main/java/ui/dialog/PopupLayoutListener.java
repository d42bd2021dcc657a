/*
 * Finishes showing a popup on the panel's next layout change: it positions the panel from the
 * state held in its PopupShowCallback, removes itself so this runs once, and then makes the
 * window's decor view visible.
 */
package ui.dialog;

import android.view.View;

class PopupLayoutListener implements View.OnLayoutChangeListener {
    final View panel;
    final PopupShowCallback owner;

    PopupLayoutListener(PopupShowCallback callback, View view) {
        owner = callback;
        panel = view;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        DialogPositioner.positionPopup(owner.window, owner.view, owner.anchor, owner.offset);
        View view2 = panel;
        view2.removeOnLayoutChangeListener(this);
        owner.window.getDecorView().setVisibility(View.VISIBLE);
    }
}

/*
 * Shows a dialog window as a popup next to an anchor view or at a screen point. showPopupAt makes
 * the window wrap its content without dimming and registers a one-shot global-layout callback;
 * PopupShowCallback then registers the anchor with WindowLayoutHelper and calls adjustPopupLayout,
 * which wraps the parentPanel in a screen-sized container with a shadow. PopupLayoutListener later
 * calls positionPopup, which turns the computed location into margins on the panel. Positioning
 * needs measured panel sizes, which is why each step waits for a layout pass.
 */
package ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.coui.appcompat.dialog.widget.COUIAlertDialogMaxLinearLayout;
import com.support.appcompat.R;

import h2.LayoutUtils;
import h2.ShadowUtils;
import h2.WindowLayoutHelper;

public class DialogPositioner {

    public static void showPopupAt(final Window window, final View anchorView, Point anchorLocationOnScreen,
                                   Point offsetPoint) {
        setWindowWidth(window, WindowManager.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With top-left gravity, window x and y count from the top-left corner, which
        // setWindowPosition relies on.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.setWindowAnimations(R.style.Animation_COUI_PopupListWindow);
        // The position cannot be worked out until the panel is measured, so the rest waits for the
        // first layout pass.
        addLayoutCallback(window, new PopupShowCallback(window, anchorLocationOnScreen, anchorView, offsetPoint));
    }

    /**
     * Used for the 8 dip nudge in positionPopup; e.g. 8 dip at a density of 2.75 gives 22 px.
     */
    private static int dipToPx(Context context, float f) {
        // The result is rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, context.getResources().getDisplayMetrics()));
    }

    private static int getDimensionOrDefault(Window window, int resId, int defaultValue) {
        Resources resources = window.getDecorView().getResources();
        // Every caller here passes 0 as the default, so a missing dimension adds no spacing or
        // width.
        if (resources == null || resId == 0) {
            return defaultValue;
        }
        return resources.getDimensionPixelOffset(resId);
    }

    private static Drawable getDrawableOrNull(Window window, int resId) {
        Context context = window.getDecorView().getContext();
        // Gives null without a context or resource id, and setBackground then clears the panel
        // background.
        return (context == null || resId == 0) ? null : context.getDrawable(resId);
    }

    /**
     * Sets absolute window coordinates; called only when a screen point is given without an anchor
     * view.
     */
    private static void setWindowPosition(Window window, int x, int y) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x = x;
        attributes.y = y;
        window.setAttributes(attributes);
    }

    private static void addLayoutCallback(final Window window, final OnReadyCallback onReadyCallback) {
        if (onReadyCallback == null) {
            return;
        }
        // 首次布局完成后只回调一次
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener before calling onReady makes it fire once, even if onReady
                // triggers another layout pass.
                window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onReadyCallback.onReady();
            }
        };
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private static void setWindowWidth(Window window, int width) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = width;
        window.setAttributes(attributes);
    }

    static void adjustPopupLayout(Window window, boolean withShadow) {
        // Only a COUIAlertDialogMaxLinearLayout panel is changed; any other panel, or none, leaves
        // the window as it is.
        View panel = window.findViewById(R.id.parentPanel);
        if (panel instanceof COUIAlertDialogMaxLinearLayout) {
            if (withShadow) {
                int shadowSize = getDimensionOrDefault(window,
                        R.dimen.support_shadow_size_level_four, 0);
                LinearLayout linearLayout = new LinearLayout(window.getContext());
                // The wrapper is sized to the screen width in pixels and the display frame height,
                // giving the shadow room outside the panel.
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        LayoutUtils.dpToPx(window.getContext(), window.getContext().getResources().getConfiguration().screenWidthDp),
                        WindowLayoutHelper.getDisplayFrame().height()
                ));
                if (WindowLayoutHelper.isWindowOffsetEnabled(window.getContext())) {
                    int[] offset = WindowLayoutHelper.getWindowOffset();
                    // The window is moved only when the horizontal offset is positive; with an x
                    // offset of 0 its attributes stay unchanged.
                    if (offset[0] > 0) {
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(window.getAttributes());
                        // x and y are offsets measured from the top-start corner.
                        layoutParams.gravity = Gravity.START | Gravity.TOP;
                        layoutParams.x = offset[0];
                        layoutParams.y = offset[1];
                        window.setAttributes(layoutParams);
                    }
                }
                // Clipping is turned off on both the wrapper and the panel so the shadow drawn
                // past the panel edges is not cut off.
                LayoutUtils.setClipping(linearLayout, false);
                linearLayout.setClipToOutline(false);
                linearLayout.setClipChildren(false);
                panel.setClipToOutline(false);
                ((COUIAlertDialogMaxLinearLayout) panel).setClipChildren(false);
                // The panel must leave its parent before the wrapper can take it, since a view can
                // have only one parent; the parent must be a ViewGroup.
                ViewGroup viewGroup = (ViewGroup) panel.getParent();
                viewGroup.removeView(panel);
                viewGroup.addView(linearLayout);
                linearLayout.addView(panel);
                ShadowUtils.applyShadow(panel, 3, shadowSize,
                        androidx.core.content.ContextCompat.getColor(window.getContext(), R.color.coui_dialog_follow_hand_spot_shadow_color));
            } else {
                ((COUIAlertDialogMaxLinearLayout) panel)
                        .setMaxWidth(getDimensionOrDefault(window,
                                R.dimen.coui_dialog_max_width, 0));
            }
            panel.setBackground(getDrawableOrNull(window,
                    R.drawable.coui_alert_dialog_builder_background));
            // Requests layout so the new parent, background or maximum width is applied.
            panel.requestLayout();
        }
    }

    static void positionPopup(Window window, View view, Point anchorPoint, Point offset) {
        // With a screen point and no view, the point becomes the window position directly and no
        // margins are computed.
        if (view == null && anchorPoint != null) {
            setWindowPosition(window, anchorPoint.x, anchorPoint.y);
            return;
        }
        int paddingTop = getDimensionOrDefault(window,
                R.dimen.coui_alert_dialog_layout_anchor_view_padding_top, 0);
        View panel = window.findViewById(R.id.parentPanel);
        Point location = null;
        if (anchorPoint == null) {
            location = WindowLayoutHelper.calculateLocation(view.getContext(), panel.getMeasuredWidth(),
                    panel.getMeasuredHeight() + paddingTop, false);
            // Only when no point is given is a location above the top threshold pushed down by 8
            // dip; otherwise both branches compute the same way.
            if (location.y < WindowLayoutHelper.getTopThreshold()) {
                location.y += dipToPx(view.getContext(), 8.0f);
            }
        } else {
            location = WindowLayoutHelper.calculateLocation(view.getContext(), panel.getMeasuredWidth(),
                    panel.getMeasuredHeight() + paddingTop, false);
        }
        // Subtracting the display frame top makes y relative to the frame; the compound assignment
        // stores it in both location.y and adjustedY.
        int adjustedY = location.y -= WindowLayoutHelper.getDisplayFrame().top;
        if (offset != null) {
            location.x += offset.x;
            // The offset is added to the frame-relative y, e.g. y 300, frame top 80 and offset y
            // 20 give 240.
            location.y = adjustedY + offset.y;
        }
        if (panel instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) panel.getLayoutParams();
            // Vertical placement is set as the panel's top margin inside its LinearLayout parent,
            // such as the wrapper from adjustPopupLayout, not by moving the window.
            layoutParams.topMargin = location.y + paddingTop;
            Rect rect = new Rect();
            // With no window offset, rect holds the view's visible display frame; otherwise it
            // stays empty and rect.left is 0.
            if (WindowLayoutHelper.getWindowOffset()[0] == 0) {
                view.getWindowVisibleDisplayFrame(rect);
            }
            // Direction 1 is right-to-left, so the start margin is measured from the right edge;
            // e.g. frame width 1080, x 200, panel width 300 and rect.left 0 give 580.
            if (ViewCompat.getLayoutDirection(view) == 1) {
                layoutParams.setMarginStart((WindowLayoutHelper.getDisplayFrame().width() - location.x) - panel.getMeasuredWidth() + rect.left);
            } else {
                // In left-to-right layouts the start margin is x minus the visible frame's left
                // edge.
                layoutParams.setMarginStart(location.x - rect.left);
            }
            panel.setLayoutParams(layoutParams);
        }
    }

    /**
     * Called once by addLayoutCallback after the window's first global layout.
     */
    interface OnReadyCallback {
        void onReady();
    }
}

// Stand-in for a COUI follow-hand popup layout helper under its shrunk outside name h2: remembers the
// anchor (a view, or a point in it) and the visible display frame, and places a popup of a given size
// next to that anchor inside the frame.
package h2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public class WindowLayoutHelper {
    private static final Rect anchorRect = new Rect();
    private static final Rect displayFrame = new Rect();
    private static final int[] windowOffset = new int[2];
    private static int topThreshold;

    /** The visible display frame of the anchor's window, in screen coordinates. */
    public static Rect getDisplayFrame() {
        return displayFrame;
    }

    /** Offset of the anchor's window on the screen (x, y); 0, 0 for a full-screen window. */
    public static int[] getWindowOffset() {
        return windowOffset;
    }

    /** A popup placed above this y would touch the top edge of the display frame. */
    public static int getTopThreshold() {
        return topThreshold;
    }

    /** True when the window is one of several on screen (split screen, freeform), so it can be offset. */
    public static boolean isWindowOffsetEnabled(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).isInMultiWindowMode();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    public static void setAnchorView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        anchorRect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        readWindow(view);
    }

    /** Anchors at the point (x, y) inside the view, in the view's own coordinates. */
    public static void setAnchorViewAt(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        anchorRect.set(location[0] + x, location[1] + y, location[0] + x, location[1] + y);
        readWindow(view);
    }

    private static void readWindow(View view) {
        view.getWindowVisibleDisplayFrame(displayFrame);
        int[] rootLocation = new int[2];
        view.getRootView().getLocationOnScreen(rootLocation);
        windowOffset[0] = rootLocation[0];
        windowOffset[1] = rootLocation[1];
        topThreshold = displayFrame.top + Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                view.getResources().getDisplayMetrics()));
    }

    /**
     * Screen position of a popup of width x height: below the anchor when it fits in the display
     * frame, else above it, else against the top of the frame; horizontally at the anchor's start
     * (centred on it when centerHorizontal), kept inside the frame.
     */
    public static Point calculateLocation(Context context, int width, int height, boolean centerHorizontal) {
        int x = centerHorizontal ? anchorRect.centerX() - width / 2 : anchorRect.left;
        x = Math.max(displayFrame.left, Math.min(x, displayFrame.right - width));
        int y;
        if (anchorRect.bottom + height <= displayFrame.bottom) {
            y = anchorRect.bottom;
        } else if (anchorRect.top - height >= displayFrame.top) {
            y = anchorRect.top - height;
        } else {
            y = displayFrame.top;
        }
        return new Point(x, y);
    }
}

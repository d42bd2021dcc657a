/*
 * Small view helpers: dp to pixel conversion with the system display density, a view's location in
 * its window, a reflective focus change on a view pager, split-screen detection, and a click
 * debouncer. The last click time is one static that all callers share.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.util.Consumer;
import androidx.window.embedding.SplitController;
import androidx.window.embedding.SplitInfo;

import com.coui.appcompat.viewpager.COUIViewPager2;

import java.lang.reflect.Field;
import java.util.List;

import app.log.Logger2;

public class ScreenUtils {
    /**
     * Shared by every caller without locking, so a click on any view counts toward the next check.
     */
    private static long lastClickTime;

    public static int dpToPx(float dpValue) {
        // Adding 0.5 before the cast rounds non-negative values to the nearest pixel. For example,
        // 10dp at density 2.75 is 27.5, which becomes 28.
        return (int) (dpToPxFloat(dpValue) + 0.5F);
    }

    public static float dpToPxFloat(float dpValue) {
        // This uses the system resources' density, not the density of any particular context.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return dpValue * density;
    }

    public static void disableViewPagerFocus(COUIViewPager2 viewPager) {
        if (viewPager == null) return;
        try {
            // A private field is read by reflection and cast to RecyclerView. Any failure, such as
            // a missing field or a wrong type, is logged and leaves the pager unchanged.
            Field field = COUIViewPager2.class.getDeclaredField("n");
            field.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) field.get(viewPager);
            recyclerView.setFocusable(false);
        } catch (Exception e) {
            Logger2.debug("ScreenUtils", "can not disable viewpage get focus : " + e.getMessage());
        }
    }

    public static int[] getWindowLocation(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    @SuppressLint("UnsafeOptInUsageWarning")
    public static boolean isInSplitScreen(Context context) {
        if (context instanceof Activity) {
            // The split controller hands a new listener the current splits at once (an empty list
            // when the device has no activity embedding), so the answer is read synchronously.
            Activity activity = (Activity) context;
            SplitController controller = SplitController.getInstance();
            boolean[] embedded = new boolean[1];
            Consumer<List<SplitInfo>> listener = splits -> {
                for (SplitInfo split : splits) {
                    if (split.contains(activity)) {
                        embedded[0] = true;
                    }
                }
            };
            // The Runnable::run executor runs the callback on the calling thread, so embedded is
            // set before the listener is removed and the value is returned.
            controller.addSplitListener(activity, Runnable::run, listener);
            controller.removeSplitListener(listener);
            return embedded[0];
        }

        return false;
    }

    public static boolean isRapidClick() {
        return isRapidClickWithin(500);
    }

    public static boolean isRapidClickWithin(long duration) {
        boolean flag = false;
        long currentTime = System.currentTimeMillis();
        // Example: with a 500 ms window, clicks at 1000 and 1300 make the second one rapid.
        // lastClickTime is updated even for a rapid click, so clicks every 400 ms stay rapid for
        // as long as they continue.
        if (currentTime - lastClickTime < duration) {
            flag = true;
        }
        lastClickTime = currentTime;
        return flag;
    }
}

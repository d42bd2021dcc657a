/*
 * Static helpers that set up an activity's system bars and fit layouts to them.
 * applyStatusBarColor makes the status bar transparent, colors the navigation bar from a theme
 * attribute and picks the bar icon style. It then calls adjustGestureNavigation, which prepares
 * the window for a hidden navigation bar. getNavigationBarMode derives a mode from the
 * hide_navigationbar_enable setting and the taskbar flag, and applyNavigationBarPadding turns that
 * mode into bottom padding and a bar color. fitToWindow and registerWindowChangeCallback can be
 * paired so a view is resized after each window size change.
 */
package app.util;

import android.app.Activity;
import android.app.OplusActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.log.Logger2;
import pritenix.FeatureFlags;
import darkmode.DarkModeUtils;
import theme.ThemeUtils;
import version.OsVersionUtil;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permissionrecord.page.AppBehaviorDetailActivity;

public class ViewUtils {

    private static final String TAG = "StatusBarUtil";

    /**
     * Does nothing when isMirageCarMode holds or the navigation bar is not hidden. Otherwise the
     * insets listener runs runnable on each insets dispatch and returns the insets unchanged, and
     * three visibility flags are ORed into the decor view's existing ones.
     */
    public static void adjustGestureNavigation(Activity activity, Runnable runnable) {
        if (isMirageCarMode(activity)) {
            Logger2.infoWithTag(TAG, "skip adjustGestureNavigation due to isMirageCarMode");
            return;
        }
        if (!isHideNavBarEnabled(activity)) {
            return;
        }
        Window window = activity.getWindow();
        window.setNavigationBarContrastEnforced(false);
        View rootView = window.getDecorView();
        rootView.setOnApplyWindowInsetsListener((v, insets) -> dispatchInsets(runnable, v, insets));

        int visibility = rootView.getSystemUiVisibility();
        visibility |= 512;
        visibility |= 256;
        visibility |= 4096;
        rootView.setSystemUiVisibility(visibility);
    }

    // 0 when the navigation bar is not hidden; otherwise 1, or 2/3 depending on the navigation bar inset
    public static int getNavigationBarMode(Context context, WindowInsets insets) {
        if (!isHideNavBarEnabled(context)) {
            return 0;
        }
        final boolean isTaskbarEnabled = FeatureFlags.isTaskbarEnabled(context);
        if (isTaskbarEnabled) {
            int maxTaskbarHeight = context.getResources().getDimensionPixelSize(R.dimen.taskbar_landscape_size);
            // With the taskbar on, a bottom navigation inset taller than the
            // taskbar_landscape_size dimension gives 3, and an equal or shorter one gives 2.
            int navigationBarsHeight = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom;
            if (navigationBarsHeight > maxTaskbarHeight) {
                return 3;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    /**
     * Setting values 2 and 3 count as hidden. The default 0, used when the setting is unset, and
     * any other value do not.
     */
    public static boolean isHideNavBarEnabled(Context context) {
        final int gestureType = Settings.Secure.getInt(context.getContentResolver(),
                "hide_navigationbar_enable", 0);
        boolean isHideNavBar = false;
        if (gestureType == 2 || gestureType == 3) {
            isHideNavBar = true;
        }
        return isHideNavBar;
    }

    /**
     * A RemoteException is logged and treated as not being in that mode.
     */
    public static boolean isMirageCarMode(Activity activity) {
        try {
            OplusActivityManager oplusActivityManager = new OplusActivityManager();
            int mode = oplusActivityManager.getMirageDisplayCastMode(activity.getDisplayId());
            if (mode == 5) {
                return true;
            }
        } catch (RemoteException e) {
            Logger2.warnWithTag(TAG, e.getMessage());
        }
        return false;
    }

    private static WindowInsets dispatchInsets(Runnable runnable, View view, WindowInsets windowInsets) {
        if (runnable != null) {
            runnable.run();
        }
        return windowInsets;
    }

    /**
     * Does nothing before the decor view has root insets. Mode 3 sets bottom padding to the
     * navigation inset and applies a theme color. Mode 2 zeroes left, right and bottom padding and
     * makes the bar transparent. Modes 0 and 1 change nothing.
     */
    public static void applyNavigationBarPadding(Activity activity, View view) {
        Window window = activity.getWindow();
        View rootView = window.getDecorView();
        WindowInsets insets = rootView.getRootWindowInsets();
        if (insets == null) {
            return;
        }

        int navigationBarMode = getNavigationBarMode(activity, insets);
        int navigationBarsHeight = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom;

        if (navigationBarMode == 3) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), navigationBarsHeight);
            window.setNavigationBarColor(activity.getColor(R.color.theme_nav_bottom_bg));
        } else if (navigationBarMode == 2) {
            view.setPadding(0, view.getPaddingTop(), 0, 0);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    public static void applyStatusBarStyle(Activity activity) {
        applyStatusBarColor(activity, R.attr.couiColorBackgroundWithCard);
    }

    /**
     * navigationBarColor is passed through ThemeUtils.getAttrColor; it is not applied as a color
     * directly.
     */
    public static void applyStatusBarColor(Activity activity, int navigationBarColor) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // 顶部系统状态栏全透明
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        final int navigationBarColorInt = ThemeUtils.getAttrColor(activity, navigationBarColor);
        window.setNavigationBarColor(navigationBarColorInt);

        // Read after the fullscreen flag was set above, so that flag is kept in the final value.
        int systemUiVisibility = decorView.getSystemUiVisibility();
        int oSVersion = OsVersionUtil.getVersion();
        Resources resources = activity.getResources();
        boolean iconNavigationDarkColor =
                resources.getBoolean(R.bool.config_oplus_status_bar_icon_text_navigation_bar_dark_color);
        // The icon style is applied only when the OS version is 6 or higher, or 0. Dark mode
        // clears both light-icon flags. Otherwise a light status bar is set, unless the config
        // boolean is true, in which case only LAYOUT_STABLE is added.
        if (oSVersion >= 6 || oSVersion == 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (DarkModeUtils.isDarkMode(activity)) {
                int dark = ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                systemUiVisibility &= dark;
            } else if (!iconNavigationDarkColor) {
                int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                systemUiVisibility |= light;
            } else {
                int stable = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                systemUiVisibility |= stable;
            }
        }
        decorView.setSystemUiVisibility(systemUiVisibility);
        // AppBehaviorDetailActivity skips the gesture navigation setup; every other activity gets
        // it with no callback.
        if (!(activity instanceof AppBehaviorDetailActivity)) {
            adjustGestureNavigation(activity, null);
        }
    }

    /**
     * Sizes a full-page view to the activity window's current height, so it fills the window
     * after the window size changes. Before the first layout the view just matches its parent.
     */
    public static void fitToWindow(Activity activity, View view) {
        if (activity == null || view == null || view.getLayoutParams() == null) {
            return;
        }
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = windowHeight > 0 ? windowHeight : android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    /**
     * Runs the callback on the main thread each time the activity window changes size.
     */
    public static void registerWindowChangeCallback(Activity activity, Runnable callback) {
        activity.getWindow().getDecorView().addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Fires only when the width or height changed, so a move without a size change
                    // is ignored. The listener is not removed anywhere in this class.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                        callback.run();
                    }
                });
    }
}

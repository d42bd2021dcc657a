package websearch;

import android.app.role.RoleManager;
import android.content.Context;

import app.defaults2.DefaultAppChecker;
import app.defaults3.DefaultAppUtils;
import app.log.Logger2;
import app.util.UserStateUtil;

/**
 * Makes Chrome the default browser once per device on devices under a Google revenue-share
 * agreement, like DefaultWebSearchApp does for web search.
 */
public class DefaultBrowserApp {
    private static final String CHROME = "com.android.chrome";

    private final Context context;

    public DefaultBrowserApp(Context context) {
        this.context = context;
    }

    public void applyDefaultBrowser() {
        DefaultAppChecker checker = DefaultAppChecker.getInstance(context);
        if (!(checker.isAnyOfGroupTwo() || checker.isAnyOfGroupOne() || checker.isClientIdMatch()
                || checker.isRsa3Supported())) {
            Logger2.debug("DefaultBrowser", "RSA is not working, return");
            return;
        }
        if (!UserStateUtil.isUserUnlocked(context)) {
            Logger2.debug("DefaultBrowser", "not user unlocked, return");
            return;
        }
        if (DefaultAppChecker.getWebSearchFlag(context, "set_browser_on_boot", false)) {
            return;
        }
        // Only a first boot may set the browser; afterwards the user's choice stays.
        if (checker.isFirstBoot() && DefaultAppUtils.isPackageInstalled(context, CHROME)) {
            DefaultAppUtils.addRoleHolder(RoleManager.ROLE_BROWSER, CHROME, context);
        }
        DefaultAppChecker.setWebSearchFlag(context, "set_browser_on_boot", true);
    }
}

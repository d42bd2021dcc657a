/*
 * Base for one kind of default app, answering two questions from intents the subclass supplies:
 * which package handles them by default, and which installed packages can handle them at all.
 * getDefaultPackage asks the role service first when a role name is given, and otherwise lets the
 * package manager resolve each intent in turn. getDefaultPackages queries every matching activity
 * through buildResolveInfos and keeps the distinct packages whose priority is not negative. Each
 * call recomputes its result from the system services.
 */
package app.defaults3;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.text.TextUtils;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import permission.activity.ActivityRecords;

public abstract class DefaultAppProvider {

    protected Context context;

    private CopyOnWriteArrayList<ActivityRecords> intentResults;

    private String appType;

    private List<String> defaultPackages;

    /**
     * getAppType runs from this constructor, before any subclass field is assigned, so an
     * implementation must not depend on its own instance state.
     */
    public DefaultAppProvider(Context context) {
        this.context = context;
        this.appType = getAppType();
    }

    /**
     * The first role holder for the current user wins when the subclass names a role that has a
     * holder. Otherwise the package of the activity the package manager would launch by default is
     * returned, or an empty string when none resolves.
     */
    private String resolveDefaultPackage(Intent intent) {
        if (getRoleName() != null) {
            RoleManager roleManager = this.context.getSystemService(RoleManager.class);
            if (roleManager != null) {
                List<String> roleHolders = roleManager.getRoleHoldersAsUser(getRoleName(), Process.myUserHandle());
                if (roleHolders != null && roleHolders.size() > 0) {
                    return roleHolders.get(0);
                }
            }
        }
        PackageManager packageManager = this.context.getPackageManager();
        ResolveInfo resolveInfo = null;
        try {
            // A failure is logged and treated as no match.
            resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolveInfo == null ? "" : resolveInfo.activityInfo.packageName;
    }

    public abstract String getAppType();

    public abstract String getCategory();

    protected abstract List<IntentFilter> getIntentFilters();

    protected abstract List<Intent> getIntents();

    protected String getRoleName() {
        return null;
    }

    protected List<ResolveInfo> queryIntentActivities(Intent intent, PackageManager packageManager) {
        List<ResolveInfo> resolveInfos;
        try {
            // On failure an empty list is returned.
            resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        } catch (Exception e) {
            resolveInfos = new ArrayList<>();
            e.printStackTrace();
        }
        return resolveInfos;
    }

    /**
     * Rebuilds intentResults with one ActivityRecords per intent, in getIntents order. Each
     * matching activity is added together with its priority, so getDefaultPackages can read the
     * two back by index.
     */
    public List<ActivityRecords> buildResolveInfos() {
        this.intentResults = new CopyOnWriteArrayList<>();
        PackageManager packageManager = this.context.getPackageManager();
        for (Intent intent : getIntents()) {
            ActivityRecords activityRecords = new ActivityRecords();
            for (ResolveInfo resolveInfo : queryIntentActivities(intent, packageManager)) {
                activityRecords.addActivity(resolveInfo.activityInfo);
                activityRecords.addId(resolveInfo.priority);
            }
            this.intentResults.add(activityRecords);
        }
        return this.intentResults;
    }

    /**
     * Keeps packages of activities with priority zero or higher, each once, in first-seen order
     * across all intents. For priorities -1 and 0 on packages p and q, only q is kept.
     */
    public List<String> getDefaultPackages() {
        buildResolveInfos();
        this.defaultPackages = new ArrayList();
        for (ActivityRecords activityRecords : this.intentResults) {
            List<ActivityInfo> activities = activityRecords.getActivities();
            List<Integer> ids = activityRecords.getIds();
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i).intValue() >= 0) {
                    ActivityInfo activityInfo = activities.get(i);
                    if (!DefaultAppUtils.containsPackage(this.defaultPackages, activityInfo.packageName)) {
                        List<String> list = this.defaultPackages;
                        if (list != null) {
                            list.add(activityInfo.packageName);
                        }
                    }
                }
            }
        }
        return this.defaultPackages;
    }

    /**
     * Returns the first resolved package that is neither empty nor "android", the name the
     * platform reports when its own chooser would handle the intent. If none qualifies, the last
     * result, possibly empty, is returned. getIntentFilters must have at least as many entries as
     * getIntents, since both are indexed together.
     */
    public String getDefaultPackage() {
        String defaultPackage = "";
        List<Intent> intents = getIntents();
        List<IntentFilter> intentFilters = getIntentFilters();
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            intentFilters.get(i);
            defaultPackage = resolveDefaultPackage(intent);
            Logger2.debug("DefaultApp", "apptype=" + this.appType + ", realDefaultPackageDCS=" + defaultPackage);
            if (!TextUtils.isEmpty(defaultPackage) && !"android".equalsIgnoreCase(defaultPackage)) {
                return defaultPackage;
            }
        }
        return defaultPackage;
    }

    protected static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        return filter;
    }

    protected static IntentFilter scheme(IntentFilter filter, String scheme) {
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Wraps the checked MalformedMimeTypeException in an IllegalArgumentException carrying the bad
     * type, so subclasses can build filters inline.
     */
    protected static IntentFilter type(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(mimeType, e);
        }
        return filter;
    }

    protected static Intent typed(String action, String mimeType) {
        Intent intent = new Intent(action);
        intent.setType(mimeType);
        return intent;
    }
}

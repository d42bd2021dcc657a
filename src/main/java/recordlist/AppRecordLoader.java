/*
 * Loads the list of apps that have permission records. refresh runs on a new thread: it resets
 * items, counts each package's records from getMillisAfterDays(-30) to now, reads package names
 * from the permission content provider, builds and sorts an item per package and hands the list to
 * the AppListListener. startIconLoading, on another thread, replaces each item's default icon with
 * the cached one and reports it to the IconCallback. setResultCallback must come before refresh,
 * and icon loading walks whatever items holds at that moment.
 */
package recordlist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.list.AppInfoItem;
import app.list.AppListListener;
import app.list.IconCallback;
import app.jaltalor.PermissionConstants;
import app.util.AppIconUtils;
import app.util.CalendarUtils;
import app.util.IconCache;
import permission.control.AppLabelUtil;
import permission2.PermissionContract;
import permissionrecord2.RecordManager;
import app.log.Logger2;
import sort.PermissionComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import com.oplus.securitypermission.R;

public class AppRecordLoader {

    private Context context;
    private AppListListener resultCallback;
    private IconCallback listener;
    private ArrayList<AppInfoItem> items = new ArrayList();
    /**
     * Placeholder icon, resized once in the constructor and given to every new item.
     */
    private Drawable defaultIcon;
    /**
     * Record count per package, replaced on each refresh; packages missing from it count as 0.
     */
    private Map<String, Integer> countMap = new HashMap<>();

    private PackageManager packageManager;

    public AppRecordLoader(Context context){
        this.context = context;
        packageManager = context.getPackageManager();
        defaultIcon = AppIconUtils.resizeIcon(this.context, this.context.getDrawable(R.drawable.permission_list_ic_appicon_default));
    }

    private void loadIcons(){
        // Without an IconCallback there is no one to report to, so loading is skipped.
        if (listener == null){
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            // A failure for one item is logged and the loop moves on.
            try {
                AppInfoItem item = items.get(i);
                item.icon = IconCache.getInstance().getIcon(context, item.getPackageName());
                listener.onIconLoaded(item);
            }catch (Exception e){
                Logger2.error(e.getMessage());
            }
        }
    }

    /**
     * Returns null when the package is not found or is neither enabled nor frozen. The label falls
     * back to the package name and is trimmed; app.enabled holds whether FLAG_SYSTEM is set; the
     * summary shows the count from countMap, e.g. 3 gives the plural label for 3.
     */
    private AppInfoItem createItem(String pkg){
        ApplicationInfo appInfo = null;
        CharSequence appName = null;
        AppInfoItem app = null;
        ArrayList<String> permissions = null;
        try {
            appInfo = packageManager.getApplicationInfo(pkg, 0);
            appName = packageManager.getApplicationLabel(appInfo);
            // The package installer gets a fixed label from this app's resources.
            if ("com.android.packageinstaller".equals(pkg)){
                appName = context.getResources().getString(R.string.package_installer_label);
            }
            permissions = PermissionConstants.getPermissionList(context, pkg);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error(e.getMessage());
        }
        if (appInfo != null && (appInfo.enabled || AppLabelUtil.isFrozenApp(appInfo, context))){
            app = new AppInfoItem(TextUtils.isEmpty(appName) ? pkg : appName.toString().trim(), pkg);
            app.icon = defaultIcon;
            app.enabled = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            PermissionConstants.releasePermissionList(permissions);
            int count = countMap.get(pkg) != null ? countMap.get(pkg) : 0;
            app.summary = getCountLabel(count);
        }
        return app;
    }

    private void loadItems(){
        Cursor cursor = null;
        try {
            // Selects only pkg_name and skips the row whose pkg_name is all_app_count.
            cursor = context.getContentResolver().query(PermissionContract.CONTENT_URI, new String[]{
                    "pkg_name"
            }, "pkg_name!='all_app_count'", null, null);
            if (cursor != null){
                while(cursor.moveToNext()){
                    String pkg = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    AppInfoItem item = createItem(pkg);
                    // Only items whose isEnabled() is false are listed; the count is also set when
                    // countMap has the package.
                    if(item != null && !item.isEnabled()){
                        if (countMap.containsKey(pkg)){
                            item.setCount(countMap.get(pkg));
                        }
                        items.add(item);
                    }
                }
            }
        }catch (Exception e){
            Logger2.error(e.getMessage());
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        // Sorting runs even after a query failure, so items gathered before the error are still
        // ordered and returned.
        PermissionComparator comparator = new PermissionComparator();
        Collections.sort(items, comparator);
    }

    public String getCountLabel(int size){
        Resources res = context.getResources();
        // size both picks the plural form and fills in the number.
        return res.getQuantityString(R.plurals.record_app_count, size, size);
    }

    public void startIconLoading(){
        new Thread(()-> loadIcons()).start();
    }

    public void refresh(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh list per run keeps this run from appending to the list handed
                    // earlier to onAppsLoaded.
                    items = new ArrayList<>();
                    resultCallback.onLoadStart();
                    countMap = RecordManager.countPackagesInRange(context, CalendarUtils.getMillisAfterDays(-30), System.currentTimeMillis());
                    loadItems();
                    // Both callbacks run on this worker thread; any exception, including a missing
                    // resultCallback, is only logged.
                    resultCallback.onAppsLoaded(items);
                } catch (Exception e) {
                    Logger2.error(e.getMessage());
                }
            }
        }).start();
    }

    public void setListener(IconCallback callback){
        this.listener = callback;
    }

    public void setResultCallback(AppListListener callback){
        this.resultCallback = callback;
    }
}

/*
 * Hosts the per-app permission group screen and turns the launching intent's extras into the
 * fragment's arguments. buildFragmentArgs reads the package name, label, a permission list and a
 * jump flag. For listed permissions the package does not yet hold, it works out their groups and
 * posts an analytics event naming all of them. When those groups are all the same, or all storage
 * groups, it also stores them in the intent under a fragment-args key for highlighting. Back and
 * the toolbar item both end through the fragment's finishWithResult.
 */
package com.valberen.securitypermission.permission;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.valberen.securitypermission.common.base.BaseActivity;
import com.valberen.securitypermission.permission.ui.handheld.AppPermissionGroupsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import analytics.Analytics;

import app.log.Logger2;

import permission.control.AppNameUtils;
import permission.control.PackageNameFilter;

import tracker.ActivityTracker;
import com.oplus.securitypermission.R;

public class PermissionGroupsActivity extends BaseActivity {
    private AppPermissionGroupsFragment fragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_groups_activity);
        this.fragment = new AppPermissionGroupsFragment();
        this.fragment.setArguments(buildFragmentArgs());
        setupToolbar(this);
        ActivityTracker.getInstance().register(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.fragment).commit();
    }

    public void onBackPressed() {
        // The result is set before super finishes the activity; a result set after finish never
        // reaches the caller.
        this.fragment.finishWithResult();
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item gets the default handling; this one id ends the screen through the
        // fragment instead.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        this.fragment.finishWithResult();
        return true;
    }

    private Bundle buildFragmentArgs() {
        String packageName = null;
        Bundle result = new Bundle();
        Bundle intentArgs = getIntent().getExtras();
        // Stays "0" when the extra is absent.
        String _isIntelligentJump = "0";
        String _title = null;
        ArrayList<String> _permList = null;
        if (intentArgs != null) {
            packageName = intentArgs.getString("packageName");
            // packageName wins; mPackageName is read only when packageName is missing or empty.
            if (TextUtils.isEmpty(packageName)) {
                packageName = intentArgs.getString("mPackageName");
            }
            if (intentArgs.containsKey("packageLabel")) {
                _title = intentArgs.getString("packageLabel");
            }
            if (intentArgs.containsKey("permissionList")) {
                _permList = intentArgs.getStringArrayList("permissionList");
            }
            if (intentArgs.containsKey("isIntelligentJump")) {
                _isIntelligentJump = intentArgs.getString("isIntelligentJump");
            }
        }
        result.putString("fragment_title", _title);
        result.putString("packageName", packageName);
        result.putString("isIntelligentJump", _isIntelligentJump);
        if (!(_permList == null || _permList.isEmpty())) {
            Logger2.d("PermissionGroupsActivity", "perms_navigation_highlight start");
            Iterator<String> iterator = _permList.iterator();
            while (iterator.hasNext()) {
                // Permissions for which checkPermission returns 0 are dropped, so only the
                // remaining ones are grouped and highlighted.
                if (getPackageManager().checkPermission(iterator.next(), packageName) == 0) {
                    iterator.remove();
                }
            }
            HashSet<String> hashSet = new HashSet();
            // isMergeable stays true while each group equals the first one found, or both it and
            // the first are storage groups; hashSet gathers those groups. Example: [A, A] gives
            // {A}; two different storage groups give both; A then B, not both storage, sets
            // isMergeable false and later groups are no longer added.
            boolean isMergeable = true;
            String _last = "";
            final HashSet<String> allSet = new HashSet();
            for (String permission : _permList) {
                String _current = AppNameUtils.getGroupForPermission(permission);
                // Permissions with no group are skipped and count neither for highlighting nor for
                // analytics.
                if (!TextUtils.isEmpty(_current)) {
                    allSet.add(_current);
                    if (isMergeable) {
                        if (TextUtils.isEmpty(_last)) {
                            hashSet.add(_current);
                            _last = _current;
                        } else if (!_last.equals(_current)) {
                            if (AppNameUtils.storageGroups.contains(_current) && AppNameUtils.storageGroups.contains(_last)) {
                                hashSet.add(_current);
                            } else {
                                isMergeable = false;
                            }
                        }
                    }
                }
            }
            if (!allSet.isEmpty()) {
                final String pkgName = packageName;
                final String intelligentJump = _isIntelligentJump;
                // The event runs 500 ms later on the main thread, so building the arguments never
                // waits for it; allSet is not changed after this point.
                getMainThreadHandler().postDelayed(new Runnable() {
                    public void run() {
                        StringBuilder stringBuilder = new StringBuilder();
                        Iterator it = allSet.iterator();
                        while (it.hasNext()) {
                            stringBuilder.append((String) it.next()).append(";");
                        }
                        String result = stringBuilder.toString();
                        if (!TextUtils.isEmpty(result)) {
                            HashMap<String, String> dataMap = new HashMap();
                            dataMap.put("perm_group", result);
                            dataMap.put("pkg_name", PackageNameFilter.filter(pkgName));
                            dataMap.put("isIntelligentJump", intelligentJump);
                            Analytics.track(PermissionGroupsActivity.this.getApplicationContext(), "2009204", "perms_navigation_highlight", dataMap);
                        }
                    }
                }, 500);
            }
            if (!hashSet.isEmpty()) {
                StringBuilder result2 = new StringBuilder();
                for (String group : hashSet) {
                    result2.append(group).append(";");
                }
                // Drops the trailing separator, so "A;B;" becomes "A;B"; hashSet is non-empty
                // here, so the builder is never empty.
                result2.deleteCharAt(result2.length() - 1);
                String groups = result2.toString();
                if (isMergeable && !TextUtils.isEmpty(groups)) {
                    // The groups go into the activity's own intent, not into result, and are set
                    // only while isMergeable still holds.
                    getIntent().putExtra(":settings:fragment_args_key", groups);
                }
            }
            Logger2.d("PermissionGroupsActivity", "perms_navigation_highlight end");
        }
        return result;
    }
}

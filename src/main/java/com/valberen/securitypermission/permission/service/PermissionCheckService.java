/*
 * Grants the READ_MEDIA_VISUAL permission group to packages in user 999 that already hold
 * READ_EXTERNAL_STORAGE. onHandleIntent takes a package list from OplusMultiAppManager and
 * candidate packages with target SDK ranges from JaltaLorXMLUtil. It keeps only candidates found
 * in both lists whose target SDK lies in range. For each, it builds the storage and media groups.
 * When storage is effectively granted but some media permission is not, it grants the media group
 * once and records an analytics event.
 */
package com.valberen.securitypermission.permission.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import com.oplus.multiapp.OplusMultiAppManager;

import permission.PermissionGroup;
import permission.PermissionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import analytics.Analytics;

import permission.control.PackageInfoUtils;
import permission.control.PackageNameFilter;

import app.jaltalor.JaltaLorXMLUtil;

import app.log.Logger2;

public class PermissionCheckService extends IntentService {

    /**
     * A candidate package with an inclusive target SDK range. onHandleIntent reads its private
     * fields directly from the enclosing class.
     */
    public static class AppEntry {
        private final String packageName;
        private final int minTargetSdk;
        private final int maxTargetSdk;

        public AppEntry(String packageName, int minTargetSdk, int maxTargetSdk) {
            this.packageName = packageName;
            this.minTargetSdk = minTargetSdk;
            this.maxTargetSdk = maxTargetSdk;
        }
    }

    public PermissionCheckService() {
        super(PermissionCheckService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called with 0. A null or empty list ends the run before any other work, since only
        // packages in this list are ever processed.
        List<String> multiAppList = OplusMultiAppManager.getInstance().getMultiAppList(0);
        if (multiAppList == null || multiAppList.isEmpty()) {
            return;
        }

        // All package lookups, group creation and grants below go through this context for user
        // 999.
        Context userContext = createContextAsUser(UserHandle.of(999), 0);
        ArrayList<AppEntry> configList = JaltaLorXMLUtil.getPackagesForPermissionCheck(this);
        // When the configuration yields nothing, one built-in entry with the range 30..30 is used,
        // so only a target SDK of exactly 30 qualifies.
        if (configList.isEmpty()) {
            Logger2.debug("PermissionCheckService", "no package for permission check from rus");
            configList.add(new AppEntry("com.tencent.mm", 30, 30));
        }

        for (AppEntry entry : configList) {
            if (!multiAppList.contains(entry.packageName)) {
                continue;
            }
            PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(userContext, entry.packageName, 999);
            // The range is inclusive: with min 30 and max 30, a targetSdkVersion of 30 passes,
            // while 29 or 33 is skipped. Missing package data also skips the entry.
            if (packageInfo == null || packageInfo.applicationInfo == null || packageInfo.requestedPermissions == null
                    || packageInfo.applicationInfo.targetSdkVersion < entry.minTargetSdk
                    || packageInfo.applicationInfo.targetSdkVersion > entry.maxTargetSdk) {
                Logger2.warn("PermissionCheckService", "get packageInfo error or targetSdk is dissatisfied");
                continue;
            }

            // The storage group is built from the requested permissions, while the media group
            // below uses PackageInfoUtils.getPermissionNames. A null group skips the package.
            PermissionGroup storageGroup = PermissionGroup.create(userContext, "android.permission-group.STORAGE", packageInfo, Arrays.asList(packageInfo.requestedPermissions));
            if (storageGroup == null) {
                continue;
            }
            ArrayList<PermissionEntry> storagePermissionList = storageGroup.getPermissions();

            PermissionGroup mediaGroup = PermissionGroup.create(userContext, "android.permission-group.READ_MEDIA_VISUAL", packageInfo,
                    PackageInfoUtils.getPermissionNames(userContext, packageInfo));
            if (mediaGroup == null) {
                continue;
            }
            ArrayList<PermissionEntry> mediaPermissionList = mediaGroup.getPermissions();

            boolean hasStorage = false;
            // Only the READ_EXTERNAL_STORAGE entry decides. If it is absent, hasStorage stays
            // false and the package is skipped.
            for (PermissionEntry permissionEntry : storagePermissionList) {
                if (permissionEntry != null
                        && "android.permission.READ_EXTERNAL_STORAGE".equals(permissionEntry.getName())) {
                    hasStorage = permissionEntry.isEffectivelyGranted();
                    break;
                }
            }

            if (!hasStorage) {
                continue;
            }

            // The first media permission that is not effectively granted triggers a grant of the
            // whole group. The break then limits the grant and the analytics event to at most once
            // per package.
            for (PermissionEntry permissionEntry : mediaPermissionList) {
                if (permissionEntry != null && !permissionEntry.isEffectivelyGranted()) {
                    PackageInfoUtils.grantPermissions(userContext, entry.packageName, false, mediaGroup);
                    Logger2.info("PermissionCheckService", "grant permission group READ_MEDIA_VISUAL for package " + entry.packageName);

                    HashMap<String, String> mapStatistics = new HashMap<>();
                    // The package name passes through PackageNameFilter before it is recorded
                    // together with the target SDK.
                    mapStatistics.put("package", PackageNameFilter.filter(entry.packageName));
                    mapStatistics.put("target_sdk", String.valueOf(packageInfo.applicationInfo.targetSdkVersion));
                    Analytics.onEvent(this, "2009204", "storage_permission_check", mapStatistics);
                    break;
                }
            }
        }
    }
}

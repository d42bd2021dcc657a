/*
 * Keeps, behind a binder, a three-valued default state and two maps from package name to signature
 * string, and tells a caller which map a package falls in. Callers push a map with
 * updateShortcutABMap and later ask getABAppsValue. The answer is 0 for a primary-map match, 2 for
 * a secondary-map match, 1 for a listed package whose signature differs, and -1 for an unlisted
 * one. Every binder from onBind shares this state, and the lists and the state each have their own
 * lock.
 */
package com.valberen.securitypermission.permission;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import app.shortcut.ShortcutPermissionManager;

import java.util.HashMap;
import java.util.Map;

public class PermissionCacheService extends Service {
    private Map<String, String> primaryList = new ArrayMap<>();
    private Map<String, String> secondaryList = new ArrayMap<>();
    private Object listLock = new Object();
    private Object stateLock = new Object();
    /**
     * Starts at 1 and only ever holds 0, 1 or 2: setDefaultAppsValue stores any other input, such
     * as 5 or -1, as 1.
     */
    private int state = 1;

    private class CacheBinder extends PermissionCache.Stub {
        CacheBinder() {
        }

        public int getDefaultAppsValue() {
            synchronized (PermissionCacheService.this.stateLock) {
                int i = PermissionCacheService.this.state;
                return i;
            }
        }

        public void setDefaultAppsValue(int state) {
            synchronized (PermissionCacheService.this.stateLock) {
                if (state == 0) {
                    PermissionCacheService.this.state = 0;
                } else if (state == 2) {
                    PermissionCacheService.this.state = 2;
                } else {
                    PermissionCacheService.this.state = 1;
                }
            }
        }

        public int getABAppsValue(String packageName, String signatures) {
            synchronized (PermissionCacheService.this.listLock) {
                // The primary map is checked first, so a package in both maps is judged only
                // against its primary signature: a mismatch there returns 1 even if the secondary
                // entry would match.
                if (PermissionCacheService.this.primaryList.containsKey(packageName)) {
                    String signs = PermissionCacheService.this.primaryList.get(packageName);
                    // An empty or null stored signature never matches, so such an entry always
                    // gives 1.
                    boolean match = !TextUtils.isEmpty(signs) ? signs.equals(signatures) : false;
                    if (ShortcutPermissionManager.DEBUG) {
                        Log.d("ShortcutManager", "package: " + packageName + " is in RUS A list and sigs match: " + match);
                    }
                    return match ? 0 : 1;
                } else if (PermissionCacheService.this.secondaryList == null || !PermissionCacheService.this.secondaryList.containsKey(packageName)) {
                    if (ShortcutPermissionManager.DEBUG) {
                        Log.d("ShortcutManager", "package: " + packageName + " is not in RUS AB list");
                    }
                    return -1;
                } else {
                    String signs2 = PermissionCacheService.this.secondaryList.get(packageName);
                    boolean match2 = !TextUtils.isEmpty(signs2) ? signs2.equals(signatures) : false;
                    if (ShortcutPermissionManager.DEBUG) {
                        Log.d("ShortcutManager", "package: " + packageName + " is in RUS B list and sigs match: " + match2);
                    }
                    return match2 ? 2 : 1;
                }
            }
        }

        public void updateShortcutABMap(Map<String, String> list, boolean flag) {
            // A null or empty map leaves the current list in place rather than clearing it.
            boolean exist = list != null && list.size() > 0;
            synchronized (PermissionCacheService.this.listLock) {
                if (exist) {
                    // Only the list named by flag is replaced, with a copy of the caller's map.
                    if (flag) {
                        PermissionCacheService.this.primaryList = new HashMap<>(list);
                    } else {
                        PermissionCacheService.this.secondaryList = new HashMap<>(list);
                    }
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return new CacheBinder();
    }
}

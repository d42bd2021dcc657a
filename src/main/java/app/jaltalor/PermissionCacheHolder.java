package app.jaltalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;

import com.valberen.securitypermission.PermissionApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger2;
import permission2.PermissionContract;

/**
 * The process's cache of permission state that other parts push into: the accept/reject/prompt
 * masks of each package's pp_permission row, the screen-capture-sensitive apps and the
 * activity-start white list, per user. The recommendation white list (permissions the user told
 * the recommendation to leave alone, per package and user) is kept in the preferences
 * "recommend_white_list" under "package:userId" keys.
 */
public final class PermissionCacheHolder {
    private static final String RECOMMEND_WHITE_PREFS = "recommend_white_list";

    private static PermissionCacheHolder instance;

    private final Map<String, long[]> packageMasks = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> sensitiveApps = new ConcurrentHashMap<>();
    private Bundle activityStartWhiteList;

    private PermissionCacheHolder() {
    }

    public static synchronized PermissionCacheHolder getInstance() {
        if (instance == null) {
            instance = new PermissionCacheHolder();
        }
        return instance;
    }

    private static String key(String packageName, int userId) {
        return packageName + ":" + userId;
    }

    /** Reloads the package's row of pp_permission, or drops it when the row was deleted. */
    public void refreshPackage(String packageName, int userId, boolean removed) {
        if (packageName == null) {
            return;
        }
        String key = key(packageName, userId);
        if (removed) {
            packageMasks.remove(key);
            return;
        }
        Context context = PermissionApplication.getInstance();
        if (context == null) {
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(PermissionContract.CONTENT_URI,
                new String[]{"accept", "reject", "prompt"}, "pkg_name=?", new String[]{packageName}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                packageMasks.put(key, new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
            } else {
                packageMasks.remove(key);
            }
        } catch (Exception e) {
            Logger2.error("PermissionCacheHolder", "refreshPackage failed: " + e.getMessage());
        }
    }

    public void putSensitiveApp(String packageName, boolean available, int userId) {
        Set<String> apps = sensitiveApps.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
        if (available) {
            apps.add(packageName);
        } else {
            apps.remove(packageName);
        }
    }

    public synchronized void updateActivityStartWhiteList(Bundle whiteList) {
        activityStartWhiteList = new Bundle(whiteList);
    }

    /** The white list of one user, or of all users for -1. */
    public Map<Pair<String, Integer>, Set<String>> getRecommendWhiteList(int userId) {
        Map<Pair<String, Integer>, Set<String>> result = new HashMap<>();
        Context context = PermissionApplication.getInstance();
        if (context == null) {
            return result;
        }
        SharedPreferences prefs = context.getSharedPreferences(RECOMMEND_WHITE_PREFS, 0);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            int split = entry.getKey().lastIndexOf(':');
            if (split < 0 || !(entry.getValue() instanceof Set)) {
                continue;
            }
            int user;
            try {
                user = Integer.parseInt(entry.getKey().substring(split + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            if (userId != -1 && user != userId) {
                continue;
            }
            Set<String> permissions = new HashSet<>();
            for (Object permission : (Set<?>) entry.getValue()) {
                permissions.add(String.valueOf(permission));
            }
            result.put(new Pair<>(entry.getKey().substring(0, split), user), permissions);
        }
        return result;
    }
}

/*
 * Decides whether a package may pin shortcuts, as an int code: 0 accept, 1 reject, 2 prompt. A
 * stored decision is read first from the per-user permission content provider, where the
 * PIN_SHORTCUT mask bit in the accept, reject or prompt column picks the code. When getPermission
 * finds no stored decision, or a batch row holds none, resolvePermission derives one from the
 * package's system status, its first signing certificate hash and two fixed package-to-hash
 * tables. updatePermission writes a decision back by setting the mask bit in one column and
 * clearing it in the other two. Each public method first checks a feature flag.
 */
package app.shortcut;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;

import com.valberen.securitypermission.permission.ShortcutManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritenix.FeatureFlags;
import permission2.PermissionContract;
import permission.control.EventRecorder;
import permission.control.PackageNameFilter;
import app.jaltalor.PermissionConstants;
import app.log.Logger2;

public class ShortcutPermissionManager {
    private Context mContext;
    private static ShortcutPermissionManager mInstance;
    /**
     * Read once at class load from a system property and false when unset; here it gates the
     * signature-match debug logs.
     */
    public static final boolean DEBUG = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    /**
     * Package name to expected signature hash: a matching hash resolves to accept (0), a differing
     * one to reject (1).
     */
    private static final Map<String, String> acceptSigShashMap;
    /**
     * Package name to expected signature hash: a matching hash resolves to prompt (2), a differing
     * one to reject (1).
     */
    private static final Map<String, String> promptSigShashMap;

    static {
        Map<String, String> temp1 = new ArrayMap<String, String>();
        temp1.put("com.nearme.instant.platform", "4c9ed5d7625c5cd0333e05225b4e6a8c330e62e90d83ec8b12811c8033bb63d4");
        temp1.put("com.heytap.xgame", "4c9ed5d7625c5cd0333e05225b4e6a8c330e62e90d83ec8b12811c8033bb63d4");
        temp1.put("com.heytap.themestore", "0304f13913b138f1dec6fa3b1f9b56fe476295a6d5d4332e0b2ed6159dd79a84");
        temp1.put("com.nearme.gamecenter", "0892fb2e8f65ccc1ac70eb671cae2e92c54f79e0866bd9ce8c734e026f9700bc");
        temp1.put("com.heytap.yoli", "41bba453328fd02196af1031fa595bb1781a367212d73faf0dc42cfb5d47bc65");
        // Wrapped unmodifiable so neither table can change after class initialisation.
        acceptSigShashMap = Collections.unmodifiableMap(temp1);
        Map<String, String> temp2 = new ArrayMap<String, String>();
        temp2.put("com.tencent.mm", "c7798d6888c0f6371793f0a0bbb88a57ef17d8fe74ff5f1b3e46382235259ce4");
        temp2.put("com.eg.android.AlipayGphone", "0df76d964697e04a63201777462a6cccc06c946db334a415e38dcec38c11fa93");
        promptSigShashMap = Collections.unmodifiableMap(temp2);
    }

    private ShortcutPermissionManager(Context context) {
        this.mContext = context;
    }

    /**
     * Lazily creates one shared instance; the context from the first call is kept and contexts
     * passed later are ignored.
     */
    public static ShortcutPermissionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ShortcutPermissionManager(context);
        }
        return mInstance;
    }

    // Returns 0 (accept), 1 (reject), 2 (prompt) or -1 when the row holds no decision
    private static int readPermissionFromCursor(Cursor cursor) {
        if (cursor == null) {
            return -1;
        }
        // The column index comes from EventRecorder rather than from this cursor's own lookup; -1
        // means no index is known, so no decision can be read.
        int permIndex = EventRecorder.getPermissionIndex("oplus.permission.PIN_SHORTCUT");
        if (permIndex == -1) {
            return -1;
        }
        int acceptIndex = cursor.getColumnIndex("accept");
        int rejectIndex = cursor.getColumnIndex("reject");
        int promptIndex = cursor.getColumnIndex("prompt");
        // Only a value of 1 in that column makes the accept, reject and prompt bits count; any
        // other value means no decision.
        int isCollected = cursor.getInt(permIndex);
        if(isCollected != 1) {
            return -1;
        }
        long acceptValue = cursor.getLong(acceptIndex);
        long rejectValue = cursor.getLong(rejectIndex);
        long promptValue = cursor.getLong(promptIndex);
        // The columns are tested in the order accept, reject, prompt, so when several hold the
        // mask bit the first wins; for example, with the bit set in both reject and prompt the
        // result is 1.
        if (0 != (acceptValue & PermissionConstants.getPermissionMask("oplus.permission.PIN_SHORTCUT"))) {
            return 0;
        } else if (0 != (rejectValue & PermissionConstants.getPermissionMask("oplus.permission.PIN_SHORTCUT"))) {
            return 1;
        } else if (0 != (promptValue & PermissionConstants.getPermissionMask("oplus.permission.PIN_SHORTCUT"))) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Derives a decision when none is stored. Any failure to load the package or its signing data
     * gives reject (1), and system or updated system apps get accept (0) before signatures are
     * examined.
     */
    private static int resolvePermission(Context context, String pkg) {
        ShortcutManager manager = ShortcutManager.getInstance(context);
        PackageManager pm = context.getPackageManager();
        boolean pass = false;

        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        } catch (Exception e) {
            Log.e("ShortcutManager", "getShortcutPermission: " + e.getMessage());
            return 1;
        }
        if (pkgInfo == null || pkgInfo.signingInfo == null) {
            Logger2.warn("ShortcutManager", "getShortcutPermission: signing info not found");
            return 1;
        }
        Signature[] signatures = null;
        SigningInfo signingInfo = pkgInfo.signingInfo;
        if (pkgInfo.applicationInfo != null && (pkgInfo.applicationInfo.isSystemApp() || pkgInfo.applicationInfo.isUpdatedSystemApp())) {
            return 0;
        }
        // With a rotation history the history array is used, otherwise the current signers; only
        // the first entry is hashed.
        if (signingInfo.hasPastSigningCertificates()) {
            signatures = signingInfo.getSigningCertificateHistory();
        } else {
            signatures = signingInfo.getApkContentsSigners();
        }
        if (signatures != null && signatures.length > 0) {
            String signatureHash = PackageNameFilter.getSignatureHash(signatures[0].toString());
            // Any value other than -1 from getABAppsValue overrides both local tables.
            int abVal = manager.getABAppsValue(pkg, signatureHash);
            if (abVal != -1) {
                return abVal;
            }
            if (acceptSigShashMap.containsKey(pkg)) {
                // A null hash leaves pass false, so a listed package without a hash resolves to
                // reject.
                if (signatureHash != null) {
                    pass = signatureHash.equals(acceptSigShashMap.get(pkg));
                }
                if (DEBUG) {
                    Log.d("ShortcutManager", "package: " + pkg + " is in local A list and sigs match: " + pass);
                }
                int final_ret = pass ? 0 : 1;
                return final_ret;
            } else if (promptSigShashMap.containsKey(pkg)) {
                if (signatureHash != null) {
                    pass = signatureHash.equals(promptSigShashMap.get(pkg));
                }
                if (DEBUG) {
                    Log.d("ShortcutManager", "package: " + pkg + " is in local B list and sigs match: " + pass);
                }
                int final_ret = pass ? 2 : 1;
                return final_ret;
            } else {
                // Packages in neither table get the manager's default value.
                return manager.getDefaultAppsValue();
            }
        }
        Logger2.warn("ShortcutManager", "getShortcutPermission: Signatures not found");
        return 1;
    }

    /**
     * Builds one IN query with a placeholder per package, so three packages give "pkg_name IN
     * (?,?,?)" bound to the names in list order. Each returned row maps its package to the stored
     * decision, or to resolvePermission's result when the row holds none; packages with no row are
     * absent from the map.
     */
    private Map<String, Integer> queryPermissions(List<String> pkgs, UserHandle userHandle) {
        Map<String, Integer> map = new ArrayMap<>();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pkgs.size(); i++) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);

        String selection = "pkg_name IN (" + sb + ")";
        String[] selectionArgs = pkgs.toArray(new String[0]);

        // The query runs as the given user, while resolvePermission is called with the base
        // context.
        Context userContext = mContext.createContextAsUser(userHandle, 0);
        try (Cursor cursor = userContext.getContentResolver().query(PermissionContract.CONTENT_URI, null,
                selection, selectionArgs, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    if (pkgName == null) {
                        continue;
                    }
                    int permission = readPermissionFromCursor(cursor);
                    if(permission != -1) {
                        map.put(pkgName, permission);
                    } else {
                        map.put(pkgName, resolvePermission(mContext, pkgName));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns -1 when the provider gives no cursor, no row, or a row without a decision; the
     * cursor is closed on every path once it is opened.
     */
    private int queryPermission(String pkgname, UserHandle userHandle) {
        Context userContext = mContext.createContextAsUser(userHandle, 0);
        Cursor cursor = userContext.getContentResolver().query(PermissionContract.CONTENT_URI, null, "pkg_name= ?", new String[]{pkgname}, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
                    int permission = readPermissionFromCursor(cursor);
                    return permission;
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    public Map<String, Integer> getPermissions(List<String> pkgs, UserHandle userHandle) {
        Map<String, Integer> map = new HashMap();
        // When the feature flag is off, the result is an empty map with no entry for any package.
        if (!FeatureFlags.isShortcutEnabled(mContext)) {
            Logger2.info("ShortcutManager", "oplus shortcut was not enabled, so return accept by default.");
            return map;
        }

        map = queryPermissions(pkgs, userHandle);
        return map;
    }

    public int getPermission(String pkg, UserHandle userHandle) {
        // When the feature is off every package gets accept (0); otherwise a stored decision wins
        // and resolvePermission runs only when none is stored.
        if (!FeatureFlags.isShortcutEnabled(mContext)) {
            Logger2.info("ShortcutManager", "oplus shortcut was not enabled, so return accept by default.");
            return 0;
        }

        int permFromDb = queryPermission(pkg, userHandle);
        if (permFromDb != -1) {
            return permFromDb;
        }

        return resolvePermission(mContext, pkg);
    }

    /**
     * Reads the existing bit columns, then moves the PIN_SHORTCUT mask bit into the column chosen
     * by status, leaving every other bit in each column as it was.
     */
    public void updatePermission(String permission, String pkg, UserHandle userHandle, int status) {
        if (!FeatureFlags.isShortcutEnabled(mContext)) {
            Logger2.info("ShortcutManager", "oplus shortcut was not enabled, so return.");
            return;
        }

        // Only the PIN_SHORTCUT permission is handled; any other name returns without writing.
        if (!"oplus.permission.PIN_SHORTCUT".equals(permission)) {
            return;
        }
        Context userContext = mContext.createContextAsUser(userHandle, 0);

        long permissionFlag = PermissionConstants.getPermissionMask("oplus.permission.PIN_SHORTCUT");
        long acceptValue = 0;
        long rejectValue = 0;
        long promptValue = 0;

        Uri uri;
        String selection;
        String[] selectionArgs = new String[]{pkg};

        boolean insertNewRow = false;

        try {
            uri = PermissionContract.CONTENT_URI;
            selection = "pkg_name=?";
            try (Cursor cur = userContext.getContentResolver().query(uri, null, selection, selectionArgs, null)) {
                // A null or empty cursor is treated as no row and leads to an insert.
                if (cur == null || cur.getCount() == 0) {
                    insertNewRow = true;
                } else if (cur.getCount() == 1 && cur.moveToNext()) {
                    // Columns are read by fixed positions 2 to 4, so the provider's column order
                    // must place accept, reject and prompt there. With more than one matching row
                    // the values stay 0, and the update below writes to every row matching the
                    // package.
                    acceptValue = cur.getLong(2);
                    rejectValue = cur.getLong(3);
                    promptValue = cur.getLong(4);
                }
            }
        } catch (Exception e) {
            Log.e("ShortcutManager", "updateShortcutPermission: " + e.getMessage());
            return;
        }

        // For example, status 1 clears the bit in accept and prompt and sets it in reject. Any
        // other status leaves the values as read, so they are written back unchanged, or as zeros
        // on insert.
        if (status == 0) {
            acceptValue |= permissionFlag;
            rejectValue &= ~permissionFlag;
            promptValue &= ~permissionFlag;
        } else if (1 == status) {
            acceptValue &= ~permissionFlag;
            rejectValue |= permissionFlag;
            promptValue &= ~permissionFlag;
        } else if (2 == status) {
            acceptValue &= ~permissionFlag;
            rejectValue &= ~permissionFlag;
            promptValue |= permissionFlag;
        }

        ContentValues args = new ContentValues();
        args.put("accept", acceptValue);
        args.put("reject", rejectValue);
        args.put("prompt", promptValue);
        // The shortcut column is set to 1 on every write, for inserts and updates alike.
        args.put("shortcut", 1);

        // An insert also needs pkg_name; an update matches rows with the same selection used for
        // the read.
        if (insertNewRow) {
            args.put("pkg_name", pkg);
            userContext.getContentResolver().insert(uri, args);
        } else {
            userContext.getContentResolver().update(uri, args, selection, selectionArgs);
        }
    }
}

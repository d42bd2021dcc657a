/*
 * Runs as an IntentService that, whatever intent it receives, rewrites permission rows through a
 * content provider. Every row marked trusted has its rejected permissions merged into its accepted
 * ones and its trust flag cleared. The work runs in onHandleIntent on the service's worker thread,
 * and any exception is logged by its message rather than thrown.
 */
package com.valberen.securitypermission.permission;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.log.Logger2;
import permission2.PermissionContract;

public class PermissionTrustStateResetService extends IntentService {
    private final String logTag = PermissionTrustStateResetService.class.getSimpleName();

    public PermissionTrustStateResetService() {
        this(PermissionTrustStateResetService.class.getSimpleName());
    }

    public PermissionTrustStateResetService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            resetTrustStates();
        } catch (Exception e) {
            Logger2.error(this.logTag, e.getMessage());
        }
    }

    // For every trusted package, folds the rejected permissions into the accepted ones and clears the trust flag.
    private void resetTrustStates() {
        Cursor cursor = null;
        try {
            try {
                String[] proj = {"pkg_name", "accept", "reject"};
                // Only rows whose trust equals 1 are read; the selection argument is the string
                // "1" because content provider arguments are strings.
                cursor = getContentResolver().query(PermissionContract.CONTENT_URI, proj, "trust=?", new String[]{"1"}, null);
                // A null or empty result means there is nothing to reset, so the cursor is only
                // closed if it exists.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    while (cursor.moveToNext()) {
                        long accept = cursor.getLong(cursor.getColumnIndex("accept"));
                        long reject = cursor.getLong(cursor.getColumnIndex("reject"));
                        String pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                        Log.d("pp", "up_all_tr" + pkgName);
                        ContentValues values = new ContentValues();
                        // accept and reject are combined with bitwise OR, so a bit set in either
                        // one ends up set in accept. For example, accept 5 (binary 101) and reject
                        // 2 (binary 010) give 7 (binary 111), and reject becomes 0.
                        values.put("accept", Long.valueOf(accept | reject));
                        values.put("reject", (Long) 0L);
                        values.put("trust", (Integer) 0);
                        // The update matches by package name, so it changes every row with that
                        // name, not only the row under the cursor.
                        getContentResolver().update(PermissionContract.CONTENT_URI, values, "pkg_name=?", new String[]{pkgName});
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // An exception stops the remaining rows from being processed, while rows already
                // updated keep their new values.
                Logger2.error(this.logTag, e.getMessage());
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }
}

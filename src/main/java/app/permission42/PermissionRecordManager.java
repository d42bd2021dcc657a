/*
 * Keeps per-package counters in the permission record provider table, one column per permission
 * type. recordEvent and recordBlock share a read-then-write pattern: they look up the package's
 * row, insert it with the counter at 1 if absent, or else increment the stored value. deleteRecord
 * and deleteAllRecords remove rows for one package or for all packages. Provider errors are logged
 * and never thrown to callers.
 */
package app.permission42;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.permission4.PermissionTables;

import permission2.PermissionContract;

import app.log.Logger2;

import java.util.HashSet;
import java.util.Set;

public class PermissionRecordManager {
    /**
     * Shared across all callers and guarded by its own monitor; the shown code only clears it.
     */
    private static final Set<String> pendingPackages = new HashSet<>();
    public static void deleteAllRecords(Context context) {
        try {
            // Null selection and arguments delete every row in the record table.
            context.getContentResolver().delete(PermissionContract.RECORD_URI, null, null);
        } catch (Exception e) {
            Logger2.error("PRManager", e.getMessage());
        }
    }
    public static void clearPendingPackages() {
        synchronized (pendingPackages) { pendingPackages.clear(); }
    }
    /**
     * Class-level synchronization keeps concurrent recordEvent calls from interleaving the read
     * and write of the same counter.
     */
    public static synchronized void recordEvent(Context context, String callerPkg, String permission) {
        if (context == null) { return; }
        String recordType = PermissionTables.getShortNameForPermission(permission);
        // Permissions with no short-name mapping are logged and not counted.
        if (recordType == null) { Logger2.error("PRManager", "record type error : " + callerPkg + " , " + permission); return; }

        String[] selection = {callerPkg};
        ContentValues values = new ContentValues();
        values.put("pkg_name", callerPkg);

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri recordUri = PermissionContract.RECORD_URI;
            cursor = contentResolver.query(recordUri, null, "pkg_name=?", selection, null);
            // No row yet for the package: a new row starts this counter at 1, and other counter
            // columns are left to the provider's defaults.
            if (cursor == null || cursor.getCount() == 0) {
                values.put(recordType, 1);
                context.getContentResolver().insert(recordUri, values);
                Logger2.debug("PRManager", "record " + callerPkg + " , " + recordType + " , 1");
            } else if (cursor.moveToFirst()) {
                // Example: a stored value of 4 is written back as 5. If the column is absent,
                // getColumnIndex gives -1, getLong throws, and the catch below logs it.
                long count = cursor.getLong(cursor.getColumnIndex(recordType));
                count++;
                values.put(recordType, count);
                Logger2.debug("PRManager", "record " + callerPkg + " , " + recordType + " , " + count);
                context.getContentResolver().update(recordUri, values, "pkg_name=?", selection);
            }
        } catch (Exception exception) {
            Logger2.error("PRManager", "record error.");
        } finally {
            // Closing runs in its own try so a close failure is logged rather than thrown out of
            // the method.
            try {
                if (cursor != null) { cursor.close(); }
            } catch (Exception e) {
                Logger2.error("PRManager", e.getMessage());
            }
        }
    }
    /**
     * Same insert-or-increment flow as recordEvent, but against the deny column of the permission,
     * and without class-level locking.
     */
    public static void recordBlock(Context context, String callerPkg, String permission) {
        if (context == null) { return; }
        String denyKey = PermissionTables.toDenyKey(permission);
        // A permission with no deny key is ignored silently.
        if (denyKey == null) { return; }

        String[] selection = {callerPkg};
        ContentValues values = new ContentValues();
        values.put("pkg_name", callerPkg);
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri recordUri = PermissionContract.RECORD_URI;
            cursor = contentResolver.query(recordUri, null, "pkg_name=?", selection, null);
            if (cursor == null || cursor.getCount() == 0) {
                values.put(denyKey, 1);
                context.getContentResolver().insert(recordUri, values);
                Logger2.debug("PRManager", "block " + callerPkg + " , " + permission + " , 1");
            } else if (cursor.moveToFirst()) {
                // Example: a stored deny count of 2 becomes 3.
                long blockCount = cursor.getLong(cursor.getColumnIndex(denyKey)) + 1;
                values.put(denyKey, blockCount);
                context.getContentResolver().update(recordUri, values, "pkg_name=?", selection);
                Logger2.debug("PRManager", "block " + callerPkg + " , " + permission + " , " + blockCount);
            }
        } catch (Exception exception) {
            Logger2.error("PRManager", "record block error.");
        } finally {
            try {
                if (cursor != null) { cursor.close(); }
            } catch (Exception e) {
                Logger2.error("PRManager", e.getMessage());
            }
        }
    }
    /**
     * Removes every row for the given package; a failed delete is only logged.
     */
    public static void deleteRecord(Context context, String pkgName) {
        String[] selection = {pkgName};
        try {
            context.getContentResolver().delete(PermissionContract.RECORD_URI, "pkg_name=?", selection);
        } catch (Exception e) {
            Logger2.error("PRManager", e.getMessage());
        }
    }
}

/*
 * Serves one SQLite table, "record", through the content provider interface, mapping the single
 * recognised URI to that table and passing selections straight to SQLiteDatabase. Each operation
 * gets its database from the helper created in onCreate. Insert, update and delete send change
 * notifications, and cursors from query register on their URI so they hear those notifications.
 * applyBatch and the "clear_table" call run inside a transaction, and call also routes
 * single-record inserts to RecordManager.
 */
package com.valberen.securitypermission.permissionrecord.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import app.log.Logger2;

import permissionrecord2.RecordDatabaseHelper;
import permissionrecord2.RecordManager;
import permissionrecord2.RecordProviderContract;

public class PermissionRecordProvider extends ContentProvider {

    private static final String TAG = "RecordProvider";
    private static final int MATCH_RECORD = 101;
    /**
     * Only the "record" path under this provider's authority is registered, so any other URI gives
     * NO_MATCH, including one with an appended row id such as "record/7".
     */
    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate, with the two fields below; every data method uses these without a null
     * check on the helper.
     */
    private RecordDatabaseHelper mRecordDatabaseHelper;
    private Context mContext = null;
    private ContentResolver mResolver;

    static {
        sMatcher.addURI("com.valberen.securitypermission.record.provider", "record",
                MATCH_RECORD);
    }

    /**
     * Returns "record" or throws IllegalArgumentException, because only MATCH_RECORD is
     * registered; callers call it before touching data, so an unknown URI fails before any SQL
     * runs.
     */
    private String getTable(Uri uri) {
        int match = sMatcher.match(uri);
        String table;
        switch (match) {
            case MATCH_RECORD:
                table = "record";
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }
        return table;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Operations run by super.applyBatch call back into insert, update and delete, which take
        // their database from the same helper; if any of them throws, setTransactionSuccessful is
        // skipped and endTransaction rolls this transaction back.
        SQLiteDatabase db = mRecordDatabaseHelper.getWritableDatabase();
        ContentProviderResult[] result;
        try {
            db.beginTransaction();
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        Bundle result = new Bundle();
        // update_item inserts only when extras carry all four keys; null extras or any missing key
        // returns the empty Bundle, as does an unrecognised method name.
        if ("update_item".equals(method)) {
            if (extras == null) {
                return result;
            }
            if (extras.containsKey("caller_pkg")
                    && extras.containsKey("permission")
                    && extras.containsKey("time")
                    && extras.containsKey("result")) {
                // arg is passed on unchanged, and the Bundle from RecordManager replaces the empty
                // result.
                result = RecordManager.insertRecord(getContext(), arg, extras);
            }
        } else if ("clear_table".equals(method)) {
            SQLiteDatabase sqLiteDatabase = mRecordDatabaseHelper.getWritableDatabase();
            try {
                sqLiteDatabase.beginTransaction();
                String sql = "DELETE FROM record";
                sqLiteDatabase.execSQL(sql);

                // Observers of RECORD_URI are told inside the transaction; if execSQL throws, this
                // is skipped, the catch only logs, and endTransaction then rolls the delete back.
                if (mResolver != null) {
                    mResolver.notifyChange(RecordProviderContract.RECORD_URI, null);
                }

                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                Logger2.error(TAG, "Exception happens in clearing record table");
            } finally {
                sqLiteDatabase.endTransaction();
            }

            // Runs whether or not the delete committed, because the exception above is swallowed.
            RecordManager.refreshRecordService(mContext);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        SQLiteDatabase sqLiteDatabase = mRecordDatabaseHelper.getWritableDatabase();
        String table = getTable(uri);
        // Only errors from the delete itself are caught; getTable above still throws for an
        // unknown URI. A failed delete leaves rows at 0, yet observers are still notified.
        try {
            rows = sqLiteDatabase.delete(table, selection, selectionArgs);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
        if (mResolver != null) {
            mResolver.notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqLiteDatabase = mRecordDatabaseHelper.getWritableDatabase();
        String table = getTable(uri);
        long id = sqLiteDatabase
                .insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a negative id is
        // turned into an exception here.
        if (id < 0) {
            throw new SQLiteException("Unable to insert " + values
                    + " for " + uri);
        }
        // For example, row id 7 gives the incoming URI with "/7" appended, and observers are
        // notified on that longer URI.
        Uri newUri = ContentUris.withAppendedId(uri, id);
        if (mResolver != null && newUri != null) {
            mResolver.notifyChange(newUri, null);
        }
        return newUri;
    }

    @Override
    public boolean onCreate() {
        // Only the helper and resolver are created here; each data method asks the helper for the
        // database when it runs.
        mContext = getContext();
        mRecordDatabaseHelper = new RecordDatabaseHelper(mContext);
        mResolver = mContext.getContentResolver();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A writable handle is used even for reads. Registering the cursor on uri lets a later
        // notifyChange on that same URI reach it.
        SQLiteDatabase sqLiteDatabase = mRecordDatabaseHelper.getWritableDatabase();
        String table = getTable(uri);
        Cursor cursor = sqLiteDatabase
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(mResolver, uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = mRecordDatabaseHelper.getWritableDatabase();
        String table = getTable(uri);
        int count = sqLiteDatabase.update(table, values, selection, selectionArgs);
        // Observers are notified even when no row changed.
        mResolver.notifyChange(uri, null);
        return count;
    }
}

/*
 * Reads and edits a package allowlist held by a separate content provider, where each entry
 * carries an allowed time. Each method acquires an unstable client on the allowlist URI, performs
 * one bulk insert, query or delete, and closes the client in finally. The static listener is
 * shared by all calls. It runs on the calling thread after an insert or delete call returns
 * without a RemoteException; reads never trigger it.
 */
package app.blockrecord;

import android.annotation.NonNull;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.album.AlbumItem;

import app.util.AppIconUtils;

import app.util.PackageUtils;

import app.log.Logger2;

public class WhiteListDao {
    private static final String TAG = "WhiteListDao";
    private static final Uri allowlistUri = Uri.parse("content://com.oplus.phonemanager.GrayProductProvider/allowlist");
    /**
     * Single static slot: setChangeListener replaces any previous listener, and null turns
     * notification off.
     */
    private static Runnable listener;

    /**
     * 将指定应用列表的应用添加至白名单
     *
     * @param context 上下文
     * @param pkgNames 需要加入白名单的应用包名列表
     * @param timeMillis 白名单有效期
     * @return 被加入白名单应用的数量
     */
    public static int addToWhiteList(@NonNull Context context, @NonNull List<String> pkgNames
            , Long timeMillis) {
        // A null or empty list, or a null context, returns 0 before any provider access, even
        // though the parameters are annotated NonNull.
        if (pkgNames == null || pkgNames.isEmpty()) {
            Logger2.d(TAG, "add packages to whitelist but package list is null or empty");
            return 0;
        }
        if (context == null) {
            Logger2.d(TAG, "add packages to whitelist but context is null");
            return 0;
        }
        ContentProviderClient providerClient = context.getContentResolver()
                .acquireUnstableContentProviderClient(allowlistUri);
        if (providerClient == null) {
            Logger2.error(TAG, "add whitelist fail: get ContentProviderClient fail.");
            return 0;
        }
        int size = pkgNames.size();
        // Builds one ContentValues per package, all sharing the same allowed_time. A null
        // timeMillis is stored as a null value, and duplicate names become duplicate rows for the
        // provider to handle.
        ContentValues[] contentValues = new ContentValues[size];
        int i = 0;
        for (String pkg : pkgNames) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("pkg_name", pkg);
            contentValue.put("allowed_time", timeMillis);
            contentValues[i++] = contentValue;
        }
        int res = 0;
        try {
            // The count comes from the provider. It stays 0 when the call throws, and in that case
            // the listener does not run.
            res = providerClient.bulkInsert(allowlistUri, contentValues);
            if (listener != null) {
                listener.run();
            }
        } catch (RemoteException e) {
            Logger2.d(TAG, "add whitelist fail: " + e.getMessage());
        } finally {
            providerClient.close();
        }
        return res;
    }

    /**
     * 读取白名单列表
     *
     * @param context 上下文
     * @return 白名单列表
     */
    @NonNull
    public static List<AlbumItem> getWhiteList(@NonNull Context context) {
        List<AlbumItem> list = new ArrayList<>();
        if (context == null) {
            Logger2.d(TAG, "read whitelist but context is null");
            return list;
        }
        ContentProviderClient providerClient = context.getContentResolver()
                .acquireUnstableContentProviderClient(allowlistUri);
        if (providerClient == null) {
            Logger2.error(TAG, "read whitelist fail: get ContentProviderClient fail.");
            return list;
        }
        Cursor cursor = null;
        try {
            // Reads all rows; a null cursor leaves the list empty.
            cursor = providerClient.query(allowlistUri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Indices are looked up on every row. Rows are skipped silently when either
                    // column is missing, so an unexpected schema yields an empty list instead of
                    // an error.
                    int pkgNameIndex = cursor.getColumnIndex("pkg_name");
                    int timeIndex = cursor.getColumnIndex("allowed_time");
                    if (pkgNameIndex >= 0 && timeIndex >= 0) {
                        String packageName = cursor.getString(pkgNameIndex);
                        long allowedTime = cursor.getLong(timeIndex);
                        // Label and icon are loaded for each row on the calling thread, so cost
                        // grows with the size of the allowlist.
                        String appLabel = PackageUtils.getAppLabel(context, packageName);
                        Drawable appIcon = AppIconUtils.getAppIcon(context, packageName);
                        list.add(new AlbumItem(packageName, appLabel, appIcon, allowedTime));
                    }
                }
            }
        } catch (Exception e) {
            Logger2.d(TAG, "read whitelist fail: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            providerClient.close();
        }
        return list;
    }

    public static void setChangeListener(Runnable listener) {
        WhiteListDao.listener = listener;
    }

    /**
     * 从白名单列表中删除指定应用
     *
     * @param context 上下文
     * @param pkgNames 需要移除白名单的应用包名列表
     * @return 被移除白名单应用的数量
     */
    public static int removeFromWhiteList(@NonNull Context context, @NonNull ArrayList<String> pkgNames) {
        if (pkgNames == null || pkgNames.isEmpty()) {
            Logger2.d(TAG, "remove packages from whitelist but package list is null or empty");
            return 0;
        }
        if (context == null) {
            Logger2.d(TAG, "remove packages from whitelist but context is null");
            return 0;
        }
        ContentProviderClient providerClient = context.getContentResolver()
                .acquireUnstableContentProviderClient(allowlistUri);
        if (providerClient == null) {
            Logger2.error(TAG, "remove whitelist fail: get ContentProviderClient fail.");
            return 0;
        }
        int result = 0;
        // Packages are sent as Bundle extras tagged delete_list rather than as a selection string;
        // the provider's delete interprets these extras.
        Bundle params = new Bundle();
        params.putString("type", "delete_list");
        params.putStringArrayList("pkg_list", pkgNames);
        try {
            // The removed count comes from the provider and stays 0 if the call throws, in which
            // case the listener is skipped.
            result = providerClient.delete(allowlistUri, params);
            if (listener != null) {
                listener.run();
            }
        } catch (RemoteException e) {
            Logger2.d(TAG, "remove whitelist fail: " + e.getMessage());
        } finally {
            providerClient.close();
        }
        return result;
    }
}

/*
 * Queries a content URI, given as a string and tagged with a user id, for file rows and returns a
 * map from each row's data path to its owner package name. Selection arguments arrive as one
 * string, are split on "|", and are logged before the query. Any exception is logged and
 * swallowed, so callers get the rows read so far or an empty map, and an opened cursor is always
 * closed.
 */
package app.recycler;

import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.log.Logger2;

import java.util.HashMap;
import java.util.Map;

public class MediaProviderUtils {
    public static Map<String, String> queryFileOwners(Context context, String relativePath, String selection,
            String selectionArgs, int asUser) {
        final Map<String, String> result = new HashMap<String, String>();
        final String[] columns = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME
        };

        Cursor cursor = null;
        String[] selectArgs = null;
        if (selectionArgs != null) {
            // Several selection arguments are joined with "|"
            if (selectionArgs.contains("|")) {
                selectArgs = selectionArgs.split("\\|");
            } else {
                selectArgs = new String[] { selectionArgs };
            }
            Logger2.d("DP.MediaProviderUtils", "selectionArgs length " + selectArgs.length);
            for (String arg : selectArgs) {
                Logger2.d("DP.MediaProviderUtils", "selectionArgs arg " + arg);
            }
        }

        // A null URI string skips the query entirely and the empty map is returned.
        if (relativePath != null) {
            try {
                // maybeAddUserId tags the parsed URI with asUser so the resolver queries that
                // user's data.
                final Uri queryUri = ContentProvider.maybeAddUserId(Uri.parse(relativePath), asUser);
                cursor = context.getContentResolver().query(queryUri, columns, selection, selectArgs, null);
                Logger2.d("DP.MediaProviderUtils", "queryFileList asUser " + asUser);

                if (cursor != null && cursor.getCount() > 0) {
                    final int dataColumnIndex = cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.DATA);
                    final int ownerPackageNameColumnIndex = cursor.getColumnIndex(
                            MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME);

                    while (cursor.moveToNext()) {
                        final String filePath = cursor.getString(dataColumnIndex);
                        final String pkgName = cursor.getString(ownerPackageNameColumnIndex);

                        // A row whose path repeats overwrites the earlier owner, and null paths or
                        // owners are stored as they are.
                        result.put(filePath, pkgName);
                        Logger2.d("DP.MediaProviderUtils", "queryFileList add " + filePath + ", " + pkgName);
                    }
                } else {
                    Logger2.d("DP.MediaProviderUtils", "queryFileList cursor = null");
                }
            } catch (Exception e) {
                Logger2.f("DP.MediaProviderUtils", e.getMessage());
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    Logger2.f("DP.MediaProviderUtils", e.getMessage());
                }
            }
        }
        return result;
    }
}

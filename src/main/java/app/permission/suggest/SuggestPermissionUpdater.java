/*
 * Replaces the stored suggestion table with records read from an XML document served by another
 * content provider. syncRecords gets the list from loadRecords, which reads the XML through
 * readSuggestXml and parses it with parseRecords. An empty list clears the table; otherwise all
 * rows are deleted and the new ones are inserted in one batch. A parse failure leaves the table
 * untouched, but a missing or unreadable document counts as empty and clears it.
 */
package app.permission.suggest;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.log.Logger2;
import permission2.PermissionContract;
import permission2.PermissionDatabaseHelper;

public class SuggestPermissionUpdater {
    private Context context;
    private static final Uri suggestUri = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");

    public SuggestPermissionUpdater(Context context) {
        this.context  = context;
    }

    /**
     * Returns the xml column of the row matching the filter name. Returns null when the query
     * throws, when there is no cursor, or when no row matches.
     */
    private String readSuggestXml() {
        String xml = null;
        Cursor cursor = null;
        try {
            String whereClause = "filtername=\"safe_suggest_permission_list\"";
            String columns[] = new String[1];
            columns[0] = "xml";
            try {
                cursor = this.context.getContentResolver().query(suggestUri, columns, whereClause, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    return xml;
                }
                int xmlIndex = cursor.getColumnIndex("xml");
                // Only the first matching row is read; any further rows are ignored.
                cursor.moveToNext();
                xml = cursor.getString(xmlIndex);
                return xml;
            } catch (Exception e) {
                Logger2.e(e.getMessage());
                return xml;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An empty or missing document yields an empty list; a parse failure yields null.
     */
    private List<SuggestPermission> loadRecords() {
        List<SuggestPermission> permissions = new ArrayList<>();
        String xmlRecords = readSuggestXml();
        if (TextUtils.isEmpty(xmlRecords)) {
            return permissions;
        }

        try {
            permissions = parseRecords(xmlRecords);
        } catch (Exception e) {
            Logger2.e(e.getMessage());
            return null;
        }
        return permissions;
    }

    /**
     * Collects a record for each suggest_permission start tag after the root. Malformed XML or a
     * non-numeric mask throws to the caller.
     */
    private List<SuggestPermission> parseRecords(String xmlRecords) throws IOException, XmlPullParserException {
        List<SuggestPermission> permissions = new ArrayList<>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xmlRecords));
        for (parser.nextTag();; ) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && "suggest_permission".equalsIgnoreCase(parser.getName())) {
                String pkg = parser.getAttributeValue(null, "pkg_name");
                String accept = parser.getAttributeValue(null, "accept");
                String reject = parser.getAttributeValue(null, "reject");
                String suggestPrompt = parser.getAttributeValue(null, "prompt");

                // A tag missing any of the four attributes is skipped, so it does not fail the
                // whole parse.
                if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(accept) && !TextUtils.isEmpty(reject) && !TextUtils.isEmpty(suggestPrompt)) {
                    SuggestPermission suggestPermission = new SuggestPermission();
                    suggestPermission.pkgName = pkg;
                    suggestPermission.accept = Long.parseLong(accept);
                    suggestPermission.reject = Long.parseLong(reject);
                    suggestPermission.prompt = Long.parseLong(suggestPrompt);
                    permissions.add(suggestPermission);
                }
            }
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return permissions;
            }
        }
    }

    public void syncRecords() {
        List<SuggestPermission> records = loadRecords();
        // A null list means the parse failed, so the current table is kept as it is.
        if (records == null) {
            return;
        }
        // For an empty list, rows are deleted directly through the database helper rather than
        // through the provider, which the non-empty path uses.
        if (records == null || records.size() == 0) {
            SQLiteDatabase database = PermissionDatabaseHelper.getInstance(this.context).getWritableDatabase();
            if (database != null) {
                database.delete("pp_suggest_permission", null, null);
            }
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        try {
            // The delete and the batch insert are separate calls, so if applyBatch throws, the old
            // rows are already gone when the error is logged.
            this.context.getContentResolver().delete(PermissionContract.SUGGEST_PERMISSION_URI, null, null);
            for (SuggestPermission record : records) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("pkg_name", record.pkgName);
                contentValues.put("suggest_accept", record.accept);
                contentValues.put("suggest_reject", record.reject);
                contentValues.put("suggest_prompt", record.prompt);
                operations.add(ContentProviderOperation.newInsert(PermissionContract.SUGGEST_PERMISSION_URI).withValues(contentValues).build());
            }
            this.context.getContentResolver().applyBatch("com.valberen.provider.PermissionProvider", operations);
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        }
    }
}

/*
 * Fills recordCache with per-package suggestion masks from two sources: a bundled XML asset, then
 * the permission content provider. load runs them in that order, and both put records under the
 * package name, so a provider row replaces the asset record for the same package. Each source
 * catches and logs its own failures, so a broken asset still lets the provider rows load.
 */
package app.permission.suggest;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.log.Logger2;
import permission2.PermissionContract;

public class SuggestCacheLoader extends BaseSuggestCache {
    public SuggestCacheLoader(Context context) {
        super(context);
    }

    /**
     * Copies each row's three mask columns into a new record. A null cursor adds nothing. An
     * exception mid-loop keeps the rows already read, and the finally block closes the cursor
     * either way.
     */
    private void loadFromProvider() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PermissionContract.SUGGEST_PERMISSION_URI,
                    new String[]{"pkg_name", "suggest_accept", "suggest_reject", "suggest_prompt"}, null, null, null);
            if (cursor != null) {
                int indexSuggestAccept = cursor.getColumnIndex("suggest_accept");
                int indexSuggestReject = cursor.getColumnIndex("suggest_reject");
                int indexSuggestPrompt = cursor.getColumnIndex("suggest_prompt");
                int indexPkgName = cursor.getColumnIndex("pkg_name");
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(indexPkgName);
                    long suggestAccept = cursor.getLong(indexSuggestAccept);
                    long suggestReject = cursor.getLong(indexSuggestReject);
                    long suggestPrompt = cursor.getLong(indexSuggestPrompt);

                    SuggestPermission record = new SuggestPermission();
                    record.pkgName = pkgName;
                    record.accept = suggestAccept;
                    record.reject = suggestReject;
                    record.prompt = suggestPrompt;

                    recordCache.put(pkgName, record);
                }
            }
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns each suggest_permission start tag in the asset into a record built from its pkg_name,
     * accept, reject and prompt attributes.
     */
    private void loadFromAssets() {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("permission/smart_suggest_record");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(inputStream));
            // Moves to the first start tag; the loop starts after it, so that tag itself is never
            // read as a record.
            parser.nextTag();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "suggest_permission".equalsIgnoreCase(parser.getName())) {
                    String pkg = parser.getAttributeValue(null, "pkg_name");
                    String accept = parser.getAttributeValue(null, "accept");
                    String reject = parser.getAttributeValue(null, "reject");
                    String suggestPrompt = parser.getAttributeValue(null, "prompt");

                    SuggestPermission record = new SuggestPermission();
                    record.pkgName = pkg;
                    // A missing or non-numeric attribute makes parseLong throw, which ends
                    // parsing; records already put stay in the cache.
                    record.accept = Long.parseLong(accept);
                    record.reject = Long.parseLong(reject);
                    record.prompt = Long.parseLong(suggestPrompt);

                    recordCache.put(pkg, record);
                }
                // Reaching END_DOCUMENT is the only normal way out of the loop.
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return;
                }
            }
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger2.e(e.getMessage());
                }
            }
        }
    }

    @Override
    protected void load() {
        try {
            loadFromAssets();
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        }
        try {
            loadFromProvider();
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        }
    }
}

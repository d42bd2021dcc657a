/*
 * Reads the high-risk permission list from a content provider row that holds XML, parses the
 * permission names out of it, and hands them to
 * PermissionRejectPromptManager.updateHighRiskPermissions. Each stage returns an empty result
 * instead of throwing. Any failure therefore ends in a false return and the manager's defaults.
 */
package app.rejectpolicy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.log.Logger2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RejectListUpdater {
    private Context context;
    private static final Uri UPDATE_LIST_URI = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");

    public RejectListUpdater(Context context) {
        this.context = context;
    }

    private String queryRejectXml(){
        String updateXml = null;
        String[] projection = new String[] {"xml"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(UPDATE_LIST_URI, projection,
                            "filtername=\"safe_permission_list\"", null, null);

            // Only the first row's xml column is read and any extra rows are ignored. A missing
            // column makes getString throw, which is logged and yields null.
            if (cursor != null && cursor.getCount() > 0) {
                int index = cursor.getColumnIndex("xml");
                cursor.moveToNext();
                updateXml = cursor.getString(index);
            }
        } catch (Exception e) {
            Logger2.error( e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return updateXml;
    }

    private List<PermissionEntry> loadRejectList() {
        List<PermissionEntry> rejectList = new ArrayList<PermissionEntry>();
        String updateXml = queryRejectXml();
        RejectLog.log("update xml " + updateXml);
        if (TextUtils.isEmpty(updateXml)) {
            return rejectList;
        }
        try{
            rejectList = parseRejectXml(updateXml);
        } catch (Exception e){
            Logger2.error( e.getMessage());
        }
        return rejectList;
    }

    private List<PermissionEntry> parseRejectXml(String updatePermissionsContent){
        List<PermissionEntry> rejectList = new ArrayList<PermissionEntry>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(updatePermissionsContent));
            // Skips to the root start tag; the loop then reads every later event until
            // END_DOCUMENT.
            xmlPullParser.nextTag();
            while (true) {
                int type = xmlPullParser.next();
                // The tag name is matched case-insensitively, nextText reads the element's text,
                // and blank elements are dropped. Example: two matching elements, one of them
                // empty, give a one-entry list.
                if (type == XmlPullParser.START_TAG && "rejectdialog_permission".equalsIgnoreCase(xmlPullParser.getName())) {
                    String permName = xmlPullParser.nextText();
                    if (!TextUtils.isEmpty(permName)) {
                        PermissionEntry br = new PermissionEntry();
                        br.permission = permName;
                        rejectList.add(br);
                    }
                }
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            // A parse error returns the entries collected before it, so a truncated document can
            // still replace the set.
            Logger2.error( e.getMessage());
        }
        return rejectList;
    }

    public boolean updateSuggestPermissions() {
        RejectLog.log("updateSuggestPermissionDB");
        // True only when at least one name was parsed and the set was replaced.
        return PermissionRejectPromptManager.updateHighRiskPermissions(loadRejectList());
    }
}

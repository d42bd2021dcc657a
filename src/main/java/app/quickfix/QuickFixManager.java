/*
 * On a background thread, reads the same update XML, builds a QuickFixEntity for each
 * quick_fix_permission element and applies the entities one after another. For each installed
 * package, every listed permission that is still in the default state 2 is set to its target state
 * through EventRecorder, and the change is recorded. Packages that are not installed are skipped.
 * Permissions the user has already changed are left alone. Failures are logged per entity or per
 * permission, and the run continues.
 */
package app.quickfix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import permission.control.EventRecorder;
import app.log.Logger2;

public class QuickFixManager {

    public QuickFixManager(Context context) {
        this.context = context;
    }


    private Context context;

    private static final Uri UPDATE_LIST_URI = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");

    private String queryXml(Context context) {
        Cursor cursor = null;
        // Stays null when there is no row or the query throws; loadEntries then returns an empty
        // list.
        String result = null;
        try {
            String[] projection = new String[]{"xml"};
            String selection = "filtername=\"safe_suggest_permission_list\"";
            cursor = context.getContentResolver().query(UPDATE_LIST_URI, projection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int xmlColumn = cursor.getColumnIndex("xml");
                // The first row is read without checking moveToNext's result; the getCount() check
                // above is what makes a row present.
                cursor.moveToNext();
                result = cursor.getString(xmlColumn);
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private List<QuickFixEntity> loadEntries(Context context) {
        List<QuickFixEntity> rs = new ArrayList<>();
        String xml = queryXml(context);
        if (TextUtils.isEmpty(xml)) {
            return rs;
        }

        try {
            rs = parseXml(xml);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }

        return rs;
    }


    private List<QuickFixEntity> parseXml(String xml) {
        List<QuickFixEntity> rs = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            // Moves to the root element before the loop, so the root start tag is consumed here
            // and is never compared with quick_fix_permission.
            xmlPullParser.nextTag();
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    // The element name is matched ignoring case.
                    if ("quick_fix_permission".equalsIgnoreCase(xmlPullParser.getName())) {
                        String pkgName = xmlPullParser.getAttributeValue(null, "pkg_name");
                        String accept = xmlPullParser.getAttributeValue(null, "accept");
                        String reject = xmlPullParser.getAttributeValue(null, "reject");
                        // Elements missing any of the three attributes are skipped. A non-numeric
                        // accept or reject throws, which ends the parse with the entities built so
                        // far.
                        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(accept) && !TextUtils.isEmpty(reject)) {
                            rs.add(new QuickFixEntity(pkgName, Long.parseLong(accept), Long.parseLong(reject)));
                        }
                    }
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }

        return rs;
    }

    private void fixPermissions(Context context, QuickFixEntity entity) {
        if (context == null || entity == null) {
            return;
        }
        if (entity.getPkgName() == null || entity.getPermissionStates() == null) {
            return;
        }

        PackageInfo packageInfo = null;
        try {
            // Flags 0 are enough here, because the PackageInfo is only passed on to EventRecorder.
            packageInfo = context.getPackageManager().getPackageInfo(entity.getPkgName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error(TAG, "ignore : " + entity.getPkgName());
        }

        // Only reached as null when the package is not installed, after the exception above has
        // been logged.
        if (packageInfo == null) {
            return;
        }

        // Raw Map.Entry, hence the casts to String and Integer. Each permission has its own try,
        // so one failure does not stop the rest.
        for (Map.Entry entry : entity.getPermissionStates().entrySet()) {
            try {
                int defSate = EventRecorder.getPermissionState(context, packageInfo, (String) entry.getKey());
                // only permissions still in the default state (2) are changed
                if (defSate != 2) {
                    Logger2.info(TAG, "skip : not default state " + entity.getPkgName() + " , " + entry.getKey() + " , "+defSate);
                    continue;
                }
                // The state is set before the change is recorded; if setting throws, no record is
                // written.
                EventRecorder.setPermissionState(context, packageInfo, (String) entry.getKey(),
                        (Integer) entry.getValue());
                EventRecorder.recordPermissionChange(context, entity.getPkgName(), (String) entry.getKey(), (Integer) entry.getValue());
                Logger2.info(TAG, "fix OP " + entity.getPkgName() + " , " + entry.getKey() + " , " + entry.getValue());
            } catch (Exception e) {
                Logger2.error(TAG, "fix permission error. " + e.getMessage());
            }
        }

    }

    /**
     * Every call starts a new thread using the context held since construction, and entities are
     * fixed in the order they appeared in the XML.
     */
    public void startFix() {
        new Thread(() -> {
            List<QuickFixEntity> entries = loadEntries(context);
            if (entries == null || entries.isEmpty()) {
                return;
            }
            for (QuickFixEntity entry : entries) {
                fixPermissions(context, entry);
            }
        }).start();
    }


    private static final String TAG = "QFPManager";
}

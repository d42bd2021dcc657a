/*
 * Builds a map from package name to suggested accept, reject and prompt values by parsing XML
 * records. loadFactoryRecords feeds the bundled asset first and then each customization config
 * file through parseRecords into one shared map. Every source writes into that map in turn, so a
 * later source replaces an earlier entry for the same package. A failure in one source is logged
 * and does not stop the others.
 */
package app.permission3;

import android.content.Context;
import android.content.res.AssetManager;

import com.oplus.cust.OplusCfgFilePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.permission.suggest.SuggestPermission;

import app.log.Logger2;

public class FactoryPermissionReader {
    private final int version = -1;

    /**
     * Adds one record to allRecords for each suggest_permission element in the stream, matching
     * the tag name case-insensitively.
     */
    private void parseRecords(InputStream inputStream, HashMap<String, SuggestPermission> allRecords) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // nextTag consumes the root start tag, so the loop only examines the elements after it and
        // never checks the root itself.
        parser.nextTag();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("suggest_permission".equalsIgnoreCase(parser.getName())) {
                    String pkgName = parser.getAttributeValue(null, "pkg_name");
                    String accept = parser.getAttributeValue(null, "accept");
                    String reject = parser.getAttributeValue(null, "reject");
                    String prompt = parser.getAttributeValue(null, "prompt");

                    SuggestPermission permissionRecord = new SuggestPermission();
                    permissionRecord.pkgName = pkgName;
                    // A missing or non-numeric accept, reject or prompt attribute makes parseLong
                    // throw, which ends this stream's parse; records already put in the map stay
                    // there.
                    permissionRecord.accept = Long.parseLong(accept);
                    permissionRecord.reject = Long.parseLong(reject);
                    permissionRecord.prompt = Long.parseLong(prompt);

                    Logger2.info("PresetPermissionFactoryLocalReader", "permission record item " + "pkgname: " + permissionRecord.pkgName + " accept: " + permissionRecord.accept + " reject: " + permissionRecord.reject +  " prompt: " + permissionRecord.prompt);
                    // A repeated package name overwrites the earlier record, both within one
                    // stream and across streams.
                    allRecords.put(pkgName, permissionRecord);
                }
            }
            // The loop's only exit is END_DOCUMENT, or an exception thrown by the parser.
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Returns an empty map when no source can be read or parsed, never null.
     */
    public HashMap<String, SuggestPermission> loadFactoryRecords(Context context) {
        HashMap<String, SuggestPermission> allRecords = new HashMap<>();

        // Records bundled in the app's assets
        AssetManager assetManager = context.getAssets();
        try (InputStream inputSystemPermission = assetManager.open("permission/factory_permission_record")) {
            parseRecords(inputSystemPermission, allRecords);
        } catch (Exception e) {
            // An unreadable or malformed asset is logged only, so the config files below are still
            // read.
            Logger2.logError(e.getMessage());
        }

        // Records from customization config files
        List<File> xmlList = OplusCfgFilePolicy.getCfgFileList("factory_permission_record", "etc/permissions/", -1);
        // A null or empty list means no config files, and the asset records are returned alone.
        if (xmlList != null && !xmlList.isEmpty()) {
            for (File xmlFile : xmlList) {
                // Each file gets its own try, so one bad file does not skip the files after it.
                try (FileInputStream inputVendorPermission = new FileInputStream(xmlFile)) {
                    parseRecords(inputVendorPermission, allRecords);
                } catch (Exception e) {
                    Logger2.logError(e.getMessage());
                }
            }
        }

        return allRecords;
    }
}

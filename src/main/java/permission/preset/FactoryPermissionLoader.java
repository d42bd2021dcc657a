/*
 * Builds a map from package name to PermissionRecord by parsing suggest_permission elements out of
 * XML: first the built-in asset, then each file returned by the config-file policy lookup for
 * etc/permissions/. Every source feeds the same map through parseRecords, so a package listed
 * again in a later source replaces the earlier record. A source that fails to open or parse is
 * logged and skipped, keeping any records it stored before the failure.
 */
package permission.preset;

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

import app.log.Logger2;

/**
 * Loads factory-preset permission records declared in XML.
 *
 * <p>Records from the built-in asset and any config files found under
 * {@code etc/permissions/} are merged into a single map.</p>
 */
public class FactoryPermissionLoader {

    private final int sentinel = -1;

    /**
     * Pull-parses the stream until END_DOCUMENT, turning each suggest_permission start tag
     * (matched case-insensitively) into a record keyed by pkg_name. A missing or non-numeric
     * accept, reject or prompt attribute makes Long.parseLong throw, which ends this stream's
     * parse while entries already put stay in store.
     */
    private void parseRecords(InputStream in, HashMap<String, PermissionRecord> store) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Consumes the root element's start tag, so the loop begins inside it and the root itself
        // is never checked against suggest_permission.
        parser.nextTag();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "suggest_permission".equalsIgnoreCase(parser.getName())) {
                String pkg = parser.getAttributeValue(null, "pkg_name");
                String acc = parser.getAttributeValue(null, "accept");
                String rej = parser.getAttributeValue(null, "reject");
                String pmt = parser.getAttributeValue(null, "prompt");
                PermissionRecord record = new PermissionRecord();
                record.packageName = pkg;
                record.accept = Long.parseLong(acc);
                record.reject = Long.parseLong(rej);
                record.prompt = Long.parseLong(pmt);
                Logger2.info("PresetFactoryLoader", "permission record item pkgname: " + record.packageName + " accept: " + record.accept + " reject: " + record.reject + " prompt: " + record.prompt);
                // put replaces any record already stored under the same package name, including a
                // null key when pkg_name is absent.
                store.put(record.packageName, record);
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    /**
     * Reads the built-in asset plus any config files under
     * {@code etc/permissions/}, and returns the combined map.
     */
    public HashMap<String, PermissionRecord> loadFactoryRecords(Context ctx) {
        HashMap<String, PermissionRecord> records = new HashMap<>();
        AssetManager am = ctx.getAssets();
        // The asset is parsed first, so a config-file record for the same package overrides it.
        try (InputStream asInputStream = am.open("permission/factory_permission_record")) {
            parseRecords(asInputStream, records);
        } catch (Exception ex) {
            Logger2.error(ex.getMessage());
        }
        // A null or empty list leaves the map holding only the asset's records.
        List<File> cfgFiles = OplusCfgFilePolicy.getCfgFileList("factory_permission_record", "etc/permissions/", -1);
        if (cfgFiles != null && !cfgFiles.isEmpty()) {
            for (File f : cfgFiles) {
                try (FileInputStream in = new FileInputStream(f)) {
                    parseRecords(in, records);
                } catch (Exception ex) {
                    Logger2.error(ex.getMessage());
                }
            }
        }
        return records;
    }
}

/*
 * Resolves the preset permission states as a map from permission name to 0, 1 or 2.
 * loadPermissionMap reads the accept, reject and prompt masks from the preset_permission
 * preferences, the same keys PresetPermissionManager reads into its preset record. When all three
 * masks are zero, it falls back to the smart_suggest_record asset, parsed by parseConfigXml, and
 * persists the resulting masks through savePersistence. It then expands the masks into permission
 * names.
 */
package permission.preset;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.jaltalor.PermissionConstants;
import app.log.Logger2;

public class PresetPermissionStore {
    private static final Uri ROM_UPDATE_URI = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");
    private Context context;

    public PresetPermissionStore(Context context) {
        this.context = context;
    }

    /**
     * Maps permission_name to status for each preset_premission_config element. An element lacking
     * either attribute is skipped, and a repeated name keeps its last status. A non-integer status
     * throws NumberFormatException, so the caller gets no map at all.
     */
    private HashMap<String, Integer> parseConfigXml(String content) throws IOException, XmlPullParserException {
        HashMap<String, Integer> result = new HashMap<>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(content));
        // Content that is not well-formed XML fails here with XmlPullParserException, which
        // loadPermissionMap catches and logs.
        parser.nextTag();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "preset_premission_config".equalsIgnoreCase(parser.getName())) {
                String permName = parser.getAttributeValue(null, "permission_name");
                String stateVal = parser.getAttributeValue(null, "status");
                if (!TextUtils.isEmpty(permName) && !TextUtils.isEmpty(stateVal)) {
                    result.put(permName, Integer.parseInt(stateVal));
                }
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                return result;
            }
        }
    }

    /**
     * Writes nothing for a null or empty set, or when buildMask yields null or an empty mask, so
     * any previously stored values remain and the next load repeats the asset fallback.
     */
    private void savePersistence(HashMap<String, Integer> permissionSet) {
        if (permissionSet != null && permissionSet.size() != 0) {
            PermissionMask mask = SuggestPermissionUtils.buildMask(permissionSet);
            if (mask != null && !mask.isEmpty()) {
                try {
                    SharedPreferences.Editor editor = this.context.getSharedPreferences("preset_permission", 0).edit();
                    editor.putLong("accept", mask.accept);
                    editor.putLong("reject", mask.reject);
                    editor.putLong("prompt", mask.prompt);
                    // apply() writes to disk asynchronously, but the in-memory preferences see the
                    // new values at once.
                    editor.apply();
                } catch (Exception ex) {
                    Logger2.error("savePersistence:" + ex.getMessage());
                }
            }
        }
    }

    public HashMap<String, Integer> loadPermissionMap() {
        HashMap<String, Integer> output = new HashMap<>();
        long accept = 0L;
        long reject = 0L;
        long prompt = 0L;
        try {
            SharedPreferences prefs = this.context.getSharedPreferences("preset_permission", 0);
            accept = prefs.getLong("accept", 0L);
            reject = prefs.getLong("reject", 0L);
            prompt = prefs.getLong("prompt", 0L);
        } catch (Exception ex) {
            Logger2.error(ex.getMessage());
            // If the preferences cannot be read, an empty map is returned without trying the
            // asset.
            return output;
        }
        // getLong defaults to 0, so missing keys and stored zero masks alike count as no preset
        // and trigger the asset fallback.
        if (accept == 0L && reject == 0L && prompt == 0L) {
            HashMap<String, Integer> fromAsset = new HashMap<>();
            try {
                String rawXml = readSuggestAsset();
                fromAsset = parseConfigXml(rawXml);
            } catch (Exception ex2) {
                Logger2.error(ex2.getMessage());
            }
            // An unreadable, unparsable or empty asset leaves nothing to persist or expand, so the
            // empty map is returned.
            if (fromAsset.size() == 0) {
                return output;
            }
            savePersistence(fromAsset);
            // The masks come straight from the parsed map, so the result does not depend on
            // whether savePersistence wrote anything.
            PermissionMask mask = SuggestPermissionUtils.buildMask(fromAsset);
            accept = mask.accept;
            reject = mask.reject;
            prompt = mask.prompt;
        }
        // Each set bit index is mapped to a permission name through permissionList. The values
        // are 0 for accept, 1 for reject and 2 for prompt. A name found in several masks keeps the
        // value from the mask processed last, with prompt taking priority over reject, and reject
        // over accept.
        if (accept != 0L) {
            for (Integer bit : SuggestPermissionUtils.bitIndices(accept)) {
                output.put(PermissionConstants.permissionList.get(bit), 0);
            }
        }
        if (reject != 0L) {
            for (Integer bit : SuggestPermissionUtils.bitIndices(reject)) {
                output.put(PermissionConstants.permissionList.get(bit), 1);
            }
        }
        if (prompt != 0L) {
            for (Integer bit : SuggestPermissionUtils.bitIndices(prompt)) {
                output.put(PermissionConstants.permissionList.get(bit), 2);
            }
        }
        return output;
    }

    /**
     * Returns the asset's lines concatenated without line separators, decoded with the platform
     * default charset. If opening or reading fails, the error is logged and the initial empty
     * string is returned. Only an IOException from close in the finally block reaches the caller.
     */
    public String readSuggestAsset() throws IOException {
        String output = new String();
        AssetManager am = this.context.getAssets();
        InputStream in = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = am.open("permission/smart_suggest_record");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            output = sb.toString();

        } catch (Exception ex) {
            Logger2.error(ex.getMessage());
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return output;
    }
}

/*
 * Loads, parses and stores the floating-window whitelist and a per-package user config as XML
 * strings. The whitelist text can come from a bundled asset, a content provider row or a settings
 * config file. FeatureFlags.isPermissionInterceptEnabled() picks which of two file names is used,
 * for both the asset and the config file. parseWhitelistXml turns that text into a name-to-sign
 * map and, as side effects, pushes the version and local entries into the SystemAlertManager
 * singleton. readUserConfig and removePkgFromUserConfig share one config file of user_config
 * elements; the latter rewrites the whole file from what the former returned.
 */
package app.systemalert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.ArrayMap;
import android.util.Xml;

import com.oplus.settings.OplusSettings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import pritenix.FeatureFlags;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SystemAlertConfig {
    /**
     * Table of the provider queried by queryWhitelistXml; rows are matched on their filtername
     * column.
     */
    private static final Uri updateListUri;

    static {
        updateListUri = Uri.parse("content://com.oplus.jaltalor.provider.db/update_list");
    }

    /**
     * Returns the bundled asset's whole text, or null if opening or reading fails. readLine drops
     * line breaks and the lines are joined with nothing between them, so any newlines in the asset
     * are lost from the returned string.
     */
    public static String readLocalWhitelist(Context context) {
        InputStream inputStream = null;
        String jsonData = null;
        try {
            // read from local
            inputStream = context.getAssets().open(
                    FeatureFlags.isPermissionInterceptEnabled()
                            ? "permission/safe_floatwindow_whitelist.xml"
                            : "permission/safe_floatwindow_whitelist_exp.xml");
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                        StandardCharsets.UTF_8));
                StringBuffer buffer = new StringBuffer();
                String read = null;
                while ((read = reader.readLine()) != null) {
                    buffer.append(read);
                }
                jsonData = buffer.toString();
            }
        } catch (Exception e) {
            android.util.Log.e("SystemAlertManager", "getDataFromLocal error, e" + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                android.util.Log.e("SystemAlertManager", "getDataFromLocal error, e" + e.getMessage());
            }
        }

        return jsonData;
    }

    /**
     * Returns the xml column of the first provider row whose filtername equals fileName, or null
     * when there is no row, the cursor is null, or anything throws. The lint suppression covers
     * getColumnIndex possibly returning -1.
     */
    @SuppressLint("Range")
    public static String queryWhitelistXml(Context context, String fileName) {
        String[] projection = new String[]{"xml"};
        Cursor cursor = null;
        try {
            String where = "filtername=?";
            String[] whereArgs = new String[]{fileName};
            cursor = context.getContentResolver().query(updateListUri, projection, where, whereArgs, null);
            String xml = null;
            if (cursor != null && cursor.moveToNext()) {
                xml = cursor.getString(cursor.getColumnIndex("xml"));
            }
            return xml;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Parses whitelist XML into a map from each default_open or local_open element's name
     * attribute to its sign attribute. The sign may be null, and elements without a name are
     * skipped. Null or empty input gives an empty map, and a parse error returns the entries read
     * so far rather than null. A later duplicate name overwrites the earlier value.
     */
    public static ArrayMap<String, String> parseWhitelistXml(String str) {
        XmlPullParser xmlPullParser = null;
        StringReader reader = null;
        ArrayMap<String, String> configList = new ArrayMap<>();
        if (str == null || str.isEmpty()) {
            return configList;
        }
        try {
            reader = new StringReader(str);

            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(reader);
            // Moves to the root start tag so that the loop's first next() steps past it; the root
            // element itself is never treated as an entry.
            xmlPullParser.nextTag();
            String key = null;
            String value = null;
            while (true) {
                int evtType = xmlPullParser.next();
                if (evtType == XmlPullParser.START_TAG) {
                    String tagName = xmlPullParser.getName();
                    // The version element is compared with the manager's stored update time.
                    // Trace: a stored -1 or 5 with version 3 stores 3 and parsing goes on; a
                    // stored 3 with version 3 returns null at once instead of a map; a stored 2
                    // with version 3 changes nothing and parsing goes on. A non-numeric version
                    // throws NumberFormatException, which ends parsing through the catch below.
                    if ("version".equals(tagName)) {
                        String version = xmlPullParser.nextText();
                        android.util.Log.d("SystemAlertManager", "version: " + version);
                        if (version != null) {
                            long versionInt = Long.parseLong(version);
                            if (SystemAlertManager.getInstance().getUpdateTime() == -1 ||
                                    SystemAlertManager.getInstance().getUpdateTime() > versionInt) {
                                SystemAlertManager.getInstance().setUpdateTime(versionInt);
                            } else if (SystemAlertManager.getInstance().getUpdateTime() ==
                                    versionInt) {
                                return null;
                            }
                        }
                    }
                    if ("default_open".equals(tagName) || "local_open".equals(tagName)) {
                        key = xmlPullParser.getAttributeValue(null, "name");
                        value = xmlPullParser.getAttributeValue(null, "sign");
                        if (key != null) {
                            configList.put(key, value);
                            // Only local_open entries are also registered with the manager as
                            // custom entries; default_open ones go only into the returned map.
                            if ("local_open".equals(tagName)) {
                                SystemAlertManager.getInstance().addCustomEntry(key, value);
                            }
                        }
                    }
                }
                // END_DOCUMENT is the only normal way out of the loop.
                if (evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return configList;
        } catch (Exception e) {
            android.util.Log.e("SystemAlertManager", "parserXmlStr err! " + e.getMessage());
            return configList;
        } finally {
            try {
                // Closes the parser if its implementation is Closeable, otherwise the
                // StringReader; this also runs after the early null return.
                if (xmlPullParser instanceof Closeable) {
                    ((Closeable) xmlPullParser).close();
                } else if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                android.util.Log.e("SystemAlertManager", "parserXmlStr err! " + e.getMessage());
            }
        }
    }

    /**
     * Reads the whitelist stored by saveWhitelistFile under the same flag-chosen name. Returns
     * null when readConfigString throws, otherwise whatever it returned.
     */
    public static String readWhitelistConfig(Context context) {
        String name = FeatureFlags.isPermissionInterceptEnabled()
                ? "safe_floatwindow_whitelist.xml"
                : "safe_floatwindow_whitelist_exp.xml";
        String FilePath = "systemalert/" + name;
        String fileCtx = null;
        try {
            fileCtx = OplusSettings.readConfigString(context, FilePath, 0);
            return fileCtx;
        } catch (Exception e) {
            android.util.Log.i("SystemAlertManager", "readConfigString fail, no file in systemalert");
        }
        return fileCtx;
    }

    /**
     * Returns a map from package name to integer value for every user_config element in the stored
     * user config. It returns null only when reading the file throws. A parse error, or a value
     * attribute that is missing or not an integer, stops parsing and returns the entries collected
     * up to that point. A null string from the read makes the StringReader constructor throw, so
     * that case yields an empty map.
     */
    public static Map<String, Integer> readUserConfig(Context context) {
        String xmlCtx;
        try {
            xmlCtx = OplusSettings.readConfigString(context,"systemalert/system_alert_user_config.xml", 0);
        } catch (Exception e) {
            android.util.Log.i("SystemAlertManager", "readUserConfig fail, no file in systemalert");
            return null;
        }
        Map<String, Integer> list = new HashMap<>();
        StringReader reader = null;
        XmlPullParser parser = null;
        try {
            reader = new StringReader(xmlCtx);
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            // Starts from the START_DOCUMENT event, unlike parseWhitelistXml, so an element at any
            // depth, the root included, is matched by its name.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG
                        && parser.getName().equals("user_config")) {
                    String pkg = parser.getAttributeValue(null, "name");
                    String valueStr = parser.getAttributeValue(null, "value");
                    // The value is parsed before the name is checked, so a bad value aborts the
                    // whole read even on an element without a name.
                    int value = Integer.parseInt(valueStr);
                    if (pkg != null) {
                        list.put(pkg, value);
                    }
                }
                eventType = parser.next();
            }
            return list;
        } catch (Exception e) {
            android.util.Log.e("SystemAlertManager", "parserXmlStr err! " + e.getMessage());
            return list;
        } finally {
            try {
                if (parser instanceof Closeable) {
                    ((Closeable) parser).close();
                } else if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                android.util.Log.e("SystemAlertManager", "parserXmlStr err! " + e.getMessage());
            }
        }
    }

    /**
     * Removes pkgName and rewrites the whole user config file from the remaining entries, in the
     * map's iteration order. Nothing is written when the config can't be read or doesn't contain
     * the package.
     */
    public static void removePkgFromUserConfig(Context ctx, String pkgName) {
        OutputStream output = null;
        Map<String, Integer> userConfig = readUserConfig(ctx);
        if (userConfig != null) {
            try {
                if (userConfig.containsKey(pkgName)) {
                    userConfig.remove(pkgName);
                    // The file is opened for writing only after the package is found; the finally
                    // below closes the stream whatever happens.
                    output = OplusSettings.writeConfig(ctx, "systemalert/" + "system_alert_user_config.xml", 0);
                    if (output != null) {
                        XmlSerializer xmlSerializer = Xml.newSerializer();
                        xmlSerializer.setOutput(output, "utf-8");
                        xmlSerializer.startDocument("utf-8", Boolean.TRUE);
                        if (!userConfig.isEmpty()) {
                            for (Map.Entry<String, Integer> entry : userConfig.entrySet()) {
                                xmlSerializer.startTag(null, "user_config");
                                xmlSerializer.attribute(null, "name", entry.getKey());
                                xmlSerializer.attribute(null, "value", String.valueOf(entry.getValue()));
                                // Each entry becomes a top-level user_config element with name and
                                // value attributes, the shape readUserConfig matches by tag name.
                                xmlSerializer.text("\r\n");
                                xmlSerializer.endTag(null, "user_config");
                            }
                        }
                        xmlSerializer.endDocument();
                    }
                    android.util.Log.d("SystemAlertManager", "pkg remove from user config, pkg:" + pkgName);
                }
            } catch (Exception e) {
                android.util.Log.e("SystemAlertManager", "removePkgFromUserCfgFile err! " + e);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        android.util.Log.e("SystemAlertManager", "Got execption close permReader.", e);
                    }
                }
            }
        }
    }

    /**
     * Stores fileStr as the whitelist config under the same flag-chosen name that
     * readWhitelistConfig reads; a write failure is logged and otherwise ignored.
     */
    public static void saveWhitelistFile(String fileStr, Context context) {
        String name = FeatureFlags.isPermissionInterceptEnabled()
                ? "safe_floatwindow_whitelist.xml"
                : "safe_floatwindow_whitelist_exp.xml";
        String fileName = "systemalert/" + name;
        try {
            android.util.Log.d("SystemAlertManager", "saveFile writeConfigString:" + fileName);
            OplusSettings.writeConfigString(context, fileName, 0, fileStr);
        } catch (Exception e) {
            android.util.Log.e("SystemAlertManager", "writeConfigString", e);
        }
    }
}

// Stand-in for the vendor framework's com.oplus.settings.OplusSettings: per-user config files, kept as on a device in
// the data folder's oplus/os (the system user's at its top, another user's in a folder named by the user id).
package com.oplus.settings;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OplusSettings {

    private static File configFile(Context context, String path, int userId) {
        return new File(Environment.getDataDirectory(), "oplus/os/" + (userId == 0 ? "" : userId + "/") + path);
    }

    /** type picks the vendor's storage area; this stand-in keeps one area. */
    public static InputStream readConfigAsUser(Context context, String path, int userId, int type)
            throws IOException {
        return new FileInputStream(configFile(context, path, userId));
    }

    public static InputStream readConfig(Context context, String path, int type) throws IOException {
        return readConfigAsUser(context, path, context.getUserId(), type);
    }

    public static String readConfigString(Context context, String path, int type) throws IOException {
        return new String(Files.readAllBytes(configFile(context, path, context.getUserId()).toPath()),
                StandardCharsets.UTF_8);
    }

    public static OutputStream writeConfig(Context context, String path, int type) throws IOException {
        File file = configFile(context, path, context.getUserId());
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new FileOutputStream(file);
    }

    public static void writeConfigString(Context context, String path, int type, String content)
            throws IOException {
        try (OutputStream out = writeConfig(context, path, type)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}

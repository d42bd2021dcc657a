package app.util;

import java.io.File;

import app.log.Logger2;

/**
 * File helpers for the config files the app shares with the system under /data/oplus/os/.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Lets the owner read and write the file and everyone else read it; a directory can also be
     * entered by everyone.
     */
    public static void setFilePermission(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        file.setReadable(true, false);
        file.setWritable(true, true);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
        }
    }

    /** Deletes a file or an empty directory; a failure is logged. */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.delete()) {
            Logger2.warn("FileUtils", "delete failed: " + file.getPath());
        }
    }
}

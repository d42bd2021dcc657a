/*
 * Static helpers for files on shared storage: classifying a path by its extension against the
 * MediaExtensions lists, mapping a user-relative path to its /storage location, and removing a
 * file or directory. deleteOrRename deletes files and empty directories outright, but moves a
 * non-empty directory to a free numbered name in its parent instead of deleting its contents.
 */
package app.recycler;

import android.util.Log;

import app.log.Logger2;

import java.io.File;
import java.util.Locale;

public class FileSystemUtils {

    public static boolean isImageExtension(String extension) {
        // The lists hold upper-case entries, so case is folded with a fixed locale; a null
        // argument throws NullPointerException here.
        final String checkString = extension.toUpperCase(Locale.US);

        return MediaExtensions.IMAGE_EXTENSIONS.contains(checkString);
    }

    public static boolean isVideoExtension(String extension) {
        final String checkString = extension.toUpperCase(Locale.US);

        return MediaExtensions.VIDEO_EXTENSIONS.contains(checkString);
    }
    private static String getExtension(String path) {
        if (path == null) {
            return null;
        }

        // Empty or dot-ended paths have no extension. Example: "a/photo.JPG" gives "jpg", and
        // "archive.tar.gz" gives "gz" because only the last dot counts.
        if (path.equals("") || path.endsWith(".")) {
            return null;
        }

        int index = path.lastIndexOf(".");
        if (index == -1) {
            return null;
        } else {
            return path.substring(index + 1).toLowerCase(Locale.US);
        }
    }

    public static int getMimeType(String fullPath) {
        /*
         * MIME Types
         * 1: IMAGE
         * 2: VIDEO
         * 3: OTHER EXTENSION
         * 4: NO EXTENSION
         */
        int mime = 0;
        // Example: "x.heic" gives 1, "x.mp4" gives 2, "x.txt" gives 3, and "README" or "x." gives
        // 4. Image is checked before video, and the initial 0 is always replaced.
        String ext = getExtension(fullPath);
        if (ext != null) {
            if (isImageExtension(ext)) {
                mime = 1;
            } else if (isVideoExtension(ext)) {
                mime = 2;
            } else {
                mime = 3;
            }
        } else {
            mime = 4;
        }
        Logger2.d("DP.FileSystemUtils", "getMIMETypeByExtension " + mime);
        return mime;
    }

    public static boolean deleteOrRename(File needDelete) {
        boolean success = false;
        if (needDelete != null && needDelete.exists()) {
            if (needDelete.isDirectory()) {
                File[] files = needDelete.listFiles();
                // A non-empty directory is renamed, not deleted, because File.delete fails on a
                // directory that has entries; a null from listFiles is treated as empty.
                if (files != null && files.length > 0) {
                    File parentFolderFile = needDelete.getParentFile();
                    String renameName = findFreeNomediaName(parentFolderFile);
                    if (renameName != null) {
                        // The new name is an absolute path in the same parent folder; success
                        // reflects renameTo alone.
                        success = needDelete.renameTo(new File(renameName));
                    } else {
                        Log.e("DP.FileSystemUtils",
                                "delOrRenameNomedia: fail to find a rename name");
                        return false;
                    }
                } else {
                    success = needDelete.delete();
                }
            } else if (needDelete.isFile()) {
                success =  needDelete.delete();
            }
        }
        return success;
    }

    private static String findFreeNomediaName(File parentFolderFile) {
        if (parentFolderFile == null) {
            return null;
        }
        final int MAX_TEST = 500;
        // Tries nomedia_auto_rename_0 through _499 and takes the first name not in use; if all 500
        // exist, or there is no parent, the null makes deleteOrRename return false.
        for (int i = 0; i < MAX_TEST; i++) {
            File testFile = new File(parentFolderFile, "nomedia_auto_rename_" + i);
            if (!testFile.exists()) {
                return testFile.getAbsolutePath();
            }
        }
        return null;
    }

    public static String toStoragePath(String fullPath) {
        if (MediaExtensions.enabled && isUser999Path(fullPath)) {
            // Example: "/999/DCIM/a.jpg" drops its first five characters and becomes
            // "/storage/ace-999/DCIM/a.jpg"; "/0/DCIM/a.jpg" becomes
            // "/storage/emulated/0/DCIM/a.jpg".
            return "/storage/ace-999/" + fullPath.substring(5, fullPath.length());
        } else {
            return "/storage/emulated" + fullPath;
        }
    }

    private static boolean isUser999Path(String fullPath) {
        return fullPath != null && fullPath.startsWith("/999/");
    }
}

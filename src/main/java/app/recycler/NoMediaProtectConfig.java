/*
 * Singleton that deletes ".nomedia" markers from well-known shared-storage folders so media there
 * is no longer hidden. updateNoMediaProtectSetting builds activePaths from the built-in folders
 * plus extra paths minus excluded ones and marks the object ready; a clear request made before
 * that is remembered and run at the end of the update. clearNoMediaInAllPaths removes the marker
 * from the storage root and each active folder for the calling user. For user 0 it also schedules,
 * five seconds later on the main looper, a background thread that does the same under the user-999
 * storage root.
 */
package app.recycler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArraySet;

import app.log.Logger2;

import java.io.File;
import java.util.Set;

public class NoMediaProtectConfig {
    public static final Set<String> DEFAULT_NOMEDIA_FILES = new ArraySet<String>();
    /**
     * Storage-relative folders checked for a .nomedia marker on every clear; extraPaths and
     * excludedPaths adjust this list into activePaths.
     */
    private static final Set<String> DEFAULT_NOMEDIA_DIRS = new ArraySet<String>();
    private static NoMediaProtectConfig instance = null;

    /**
     * Rebuilt only by updateNoMediaProtectSetting and empty until then, which is why clears wait
     * for inited.
     */
    private Set<String> activePaths = new ArraySet<String>();
    private Set<String> extraPaths = new ArraySet<String>();
    private Set<String> excludedPaths = new ArraySet<String>();

    private boolean enabled = true;
    private boolean clearEnabled = true;
    private boolean logEnabled = true;
    private boolean inited = false;
    /**
     * Set when a clear arrives before the first update; the update then runs that clear once and
     * resets the flag.
     */
    private boolean pendingClear = false;

    static {
        DEFAULT_NOMEDIA_FILES.add("DCIM/.nomedia");
        DEFAULT_NOMEDIA_FILES.add("Download/.nomedia");
        DEFAULT_NOMEDIA_FILES.add("DCIM/Camera/.nomedia");

        DEFAULT_NOMEDIA_DIRS.add("Alarms");
        DEFAULT_NOMEDIA_DIRS.add("Audiobooks");
        DEFAULT_NOMEDIA_DIRS.add("DCIM");
        DEFAULT_NOMEDIA_DIRS.add("DCIM/Camera");
        DEFAULT_NOMEDIA_DIRS.add("DCIM/Collage");
        DEFAULT_NOMEDIA_DIRS.add("DCIM/Facebook");
        DEFAULT_NOMEDIA_DIRS.add("DCIM/Pictures");
        DEFAULT_NOMEDIA_DIRS.add("DCIM/Screenshots");
        DEFAULT_NOMEDIA_DIRS.add("Documents");
        DEFAULT_NOMEDIA_DIRS.add("Download");
        DEFAULT_NOMEDIA_DIRS.add("immomo");
        DEFAULT_NOMEDIA_DIRS.add("Movies");
        DEFAULT_NOMEDIA_DIRS.add("Movies/Instagram");
        DEFAULT_NOMEDIA_DIRS.add("Music");
        DEFAULT_NOMEDIA_DIRS.add("Notifications");
        DEFAULT_NOMEDIA_DIRS.add("Pictures");
        DEFAULT_NOMEDIA_DIRS.add("Pictures/Facebook");
        DEFAULT_NOMEDIA_DIRS.add("Pictures/Instagram");
        DEFAULT_NOMEDIA_DIRS.add("Pictures/Telegram");
        DEFAULT_NOMEDIA_DIRS.add("Pictures/WeChat");
        DEFAULT_NOMEDIA_DIRS.add("Pictures/WeiXin");
        DEFAULT_NOMEDIA_DIRS.add("Podcasts");
        DEFAULT_NOMEDIA_DIRS.add("QQ_Screenshot");
        DEFAULT_NOMEDIA_DIRS.add("Ringtones");
        DEFAULT_NOMEDIA_DIRS.add("sina/weibo/storage/photoalbum_save/weibo");
        DEFAULT_NOMEDIA_DIRS.add("sina/weibo/weibo");
        DEFAULT_NOMEDIA_DIRS.add("Snapseed");
        DEFAULT_NOMEDIA_DIRS.add("tencent/MicroMsg/WeiXin");
        DEFAULT_NOMEDIA_DIRS.add("Tencent/QQ_Collection");
        DEFAULT_NOMEDIA_DIRS.add("tencent/QQ_Images");
        DEFAULT_NOMEDIA_DIRS.add("Tencent/QQfile_recv");
        DEFAULT_NOMEDIA_DIRS.add("Tencent/QQi_Images");
        DEFAULT_NOMEDIA_DIRS.add("Whatapps/Media/WhatApps Audio");
        DEFAULT_NOMEDIA_DIRS.add("Whatapps/Media/WhatApps Documents");
        DEFAULT_NOMEDIA_DIRS.add("Whatapps/Media/WhatApps Images");
        DEFAULT_NOMEDIA_DIRS.add("Whatapps/Media/WhatApps Video");
        DEFAULT_NOMEDIA_DIRS.add("Whatapps/Media/WhatApps Voice Notes");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp/Media");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp/Media/Whatsapp Audio");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp/Media/Whatsapp Documents");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp/Media/Whatsapp Images");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp/Media/Whatsapp Video");
        DEFAULT_NOMEDIA_DIRS.add("Whatsapp/Media/Whatsapp Voice Notes");
        DEFAULT_NOMEDIA_DIRS.add("Music/Recordings/Call Recordings");
    }

    private NoMediaProtectConfig() {
    }

    public static synchronized NoMediaProtectConfig getInstance() {
        if (instance == null) {
            instance = new NoMediaProtectConfig();
        }
        return instance;
    }

    private void deleteNoMediaFile(Context context, String relativePath, int userId) {
        String noMediaPath = "";
        // Example: user 10 with "DCIM" gives "/storage/emulated/10/DCIM/.nomedia", while user 999
        // with "DCIM" gives "/storage/ace-999/DCIM/.nomedia".
        if (MediaExtensions.enabled && userId == 999) {
            noMediaPath = "/storage/ace-999/" + relativePath + File.separator + ".nomedia";
        } else {
            String separator = File.separator;
            noMediaPath = "/storage/emulated" + separator + userId + separator + relativePath
                    + separator + ".nomedia";
        }
        File f = new File(noMediaPath);
        // A missing marker is a no-op; a marker that is a non-empty directory is renamed by
        // deleteOrRename rather than deleted.
        if (!f.exists()) {
            return;
        }
        try {
            boolean deleted = FileSystemUtils.deleteOrRename(f);
            if (logEnabled) Logger2.d("OplusNoMediaProtectConfig", "delete file: " + noMediaPath
                    + ", ret: " + deleted);
        } catch (Exception e) {
            Logger2.f("OplusNoMediaProtectConfig", "clearNoMediaInAllPaths " +
                    "exception: " + e.getMessage());
        }
    }

    public synchronized void clearNoMediaInAllPaths(Context context) {
        Logger2.d("OplusNoMediaProtectConfig", "try to clearNoMediaInAllPaths");
        // Before any update activePaths is empty, so the request is parked for
        // updateNoMediaProtectSetting instead of clearing only the root.
        if (!inited) {
            Logger2.d("OplusNoMediaProtectConfig", "clearNoMediaInAllPaths not inited, record and wait");
            pendingClear = true;
            return;
        }
        if (!enabled || !clearEnabled) {
            Logger2.d("OplusNoMediaProtectConfig", "clearNoMediaInAllPaths: not enable");
            return;
        }
        if (context == null) {
            Logger2.f("OplusNoMediaProtectConfig", "clearNoMediaInAllPaths context is null");
            return;
        }
        int userId = context.getUserId();
        // The empty relative path targets the marker at the user's storage root.
        deleteNoMediaFile(context, "", userId);
        for (String relativePath : activePaths) {
            deleteNoMediaFile(context, relativePath, userId);
        }
        if (userId == 0) {
            // The delayed task gets a copy, so a later update that clears and refills activePaths
            // cannot change the set it walks.
            Set<String> paths = new ArraySet<>();
            paths.addAll(activePaths);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ClearTask(this, context, paths), 5000);
        }
    }

    public synchronized boolean isInited() {
        return inited;
    }

    public void setExtraPaths(Set<String> extraPaths) {
        this.extraPaths = extraPaths;
    }

    public void setExcludedPaths(Set<String> excludedPaths) {
        this.excludedPaths = excludedPaths;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setClearEnabled(boolean clearEnabled) {
        this.clearEnabled = clearEnabled;
    }

    public synchronized void updateNoMediaProtectSetting(Context context) {
        Logger2.d("OplusNoMediaProtectConfig", "start updateNoMediaProtectSetting");
        activePaths.clear();
        activePaths.addAll(DEFAULT_NOMEDIA_DIRS);
        // Excludes are removed after both additions, so an excluded folder is dropped even when it
        // is built in.
        activePaths.addAll(extraPaths);
        activePaths.removeAll(excludedPaths);
        // inited is set before the pending clear is replayed, otherwise clearNoMediaInAllPaths
        // would just park it again; the nested call re-enters the same object lock.
        inited = true;
        if (pendingClear) {
            Logger2.d("OplusNoMediaProtectConfig", "updateNoMediaProtectSetting -> clearNoMedia");
            clearNoMediaInAllPaths(context);
            pendingClear = false;
        }
    }


    private static class ClearTask implements Runnable {
        final NoMediaProtectConfig owner;
        final Context context;
        final Set paths;

        ClearTask(NoMediaProtectConfig owner, Context context, Set paths) {
            this.owner = owner;
            this.context = context;
            this.paths = paths;
        }

        public void run() {
            // run executes on the main looper, so the file deletions are moved to a new thread.
            new Thread(new ClearWork(this)).start();
        }
    }

    private static class ClearWork implements Runnable {
        final ClearTask task;

        ClearWork(ClearTask task) {
            this.task = task;
        }

        public void run() {
            // The fixed user 999 sends every path, the root included, to the /storage/ace-999
            // location.
            task.owner.deleteNoMediaFile(task.context, "", 999);
            for (String relativePath : (Set<String>) task.paths) {
                task.owner.deleteNoMediaFile(task.context, relativePath, 999);
            }
        }
    }
}

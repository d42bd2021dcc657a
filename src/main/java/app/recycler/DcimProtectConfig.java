/*
 * Process-wide singleton that merges a built-in table of storage-relative media folders with
 * cloud-supplied additions and removals into a set of protected paths. Callers push cloud data
 * through the setters, then refreshPaths rebuilds the maps: defaults first, cloud entries on top,
 * then removals. getProtectedPaths runs that rebuild and an XML update on first use only, and
 * returns the same set object every time, so later refreshes show up in it. parseCloudValue turns
 * cloud strings into the path and flag pairs these maps hold.
 */
package app.recycler;

import android.content.Context;
import android.util.ArraySet;
import android.util.Pair;
import android.util.Slog;

import app.jaltalor.JaltaLorXMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DcimProtectConfig {
    /**
     * Keys are relative to the storage root with no leading or trailing slash; refreshPaths copies
     * them into protectedPaths on every rebuild.
     */
    private static final HashMap<String, Long> DEFAULT_PROTECTED_PATHS = new HashMap<>();
    /**
     * Nothing puts entries here, so excludedPaths ends up holding only cloud entries.
     */
    private static final HashMap<String, Long> DEFAULT_EXCLUDED_PATHS = new HashMap<>();
    private static DcimProtectConfig instance = null;
    /**
     * Slash-wrapped form of the protectedPaths keys; the same object is cleared and refilled on
     * each refresh rather than replaced.
     */
    private Set<String> protectedPathSet;

    private HashMap<String, Long> protectedPaths = new HashMap<>();
    private HashMap<String, Long> excludedPaths = new HashMap<>();

    private HashMap<String, Long> cloudProtectedPaths = new HashMap<>();
    private List<String> cloudRemovedPaths = new ArrayList<>();

    private HashMap<String, Long> cloudExcludedPaths = new HashMap<>();
    private List<String> cloudRemovedExcludes = new ArrayList<>();

    private boolean enabled = true;
    /**
     * Guards the one-time setup in getProtectedPaths; refreshPaths also sets it, so an explicit
     * refresh before first use means that setup, including the XML step, never runs.
     */
    private boolean initialized = false;

    static {
        DEFAULT_PROTECTED_PATHS.put("DCIM/Camera", 1L);
        DEFAULT_PROTECTED_PATHS.put("DCIM/Screenshots", 1L);
        DEFAULT_PROTECTED_PATHS.put("DCIM/Facebook", 1L);
        DEFAULT_PROTECTED_PATHS.put("Pictures", 1L);
        DEFAULT_PROTECTED_PATHS.put("Movies", 1L);
        DEFAULT_PROTECTED_PATHS.put("Facebook", 2L);
        DEFAULT_PROTECTED_PATHS.put("sina/weibo/weibo", 4L);
        DEFAULT_PROTECTED_PATHS.put("Tencent/QQ_Images", 8L);
        DEFAULT_PROTECTED_PATHS.put("tencent/QQ_Images", 8L);
    }

    private DcimProtectConfig() {
        protectedPathSet = new ArraySet<>();
    }

    /**
     * Parses a "path###flag" value into a pair; returns null on bad input.
     */
    public static Pair<String, Long> parseCloudValue(String cloudValueWithFlag) {
        if (cloudValueWithFlag != null) {
            // Example: "DCIM/Foo###4" splits to two parts and yields (DCIM/Foo, 4); "DCIM/Foo"
            // alone or "a###b###c" fails the length check and gives null, and a non-numeric flag
            // is logged and gives null.
            String[] arr = cloudValueWithFlag.split("###");
            if (arr != null && arr.length == 2) {
                try {
                    return new Pair<>(arr[0], Long.valueOf(arr[1]));
                } catch (NumberFormatException nfe) {
                    Slog.e("OplusDCIMProtectConfig", "parseCloudValueWithFlag bad flag: " + cloudValueWithFlag);
                }
            }
        }
        return null;
    }

    public static synchronized DcimProtectConfig getInstance() {
        if (instance == null) {
            instance = new DcimProtectConfig();
        }
        return instance;
    }

    public synchronized Set<String> getProtectedPaths(Context context) {
        if (!initialized) {
            Slog.d("OplusDCIMProtectConfig", "get paths before init, init here");
            refreshPaths();
            // Setup runs inside this synchronized method, so concurrent first callers do it once;
            // a null context skips only the XML step and still marks setup done.
            if (context != null) {
                JaltaLorXMLUtil.updateDcimProtectFromXml(context);
            }
            initialized = true;
        }
        return this.protectedPathSet;
    }

    public void setCloudProtectedPaths(HashMap<String, Long> cloudProtectedPaths) {
        // The setters only store the reference; the path maps and set do not change until
        // refreshPaths runs.
        this.cloudProtectedPaths = cloudProtectedPaths;
    }

    public void setCloudExcludedPaths(HashMap<String, Long> cloudExcludedPaths) {
        this.cloudExcludedPaths = cloudExcludedPaths;
    }

    public void setCloudRemovedPaths(List<String> cloudRemovedPaths) {
        this.cloudRemovedPaths = cloudRemovedPaths;
    }

    public void setCloudRemovedExcludes(List<String> cloudRemovedExcludes) {
        this.cloudRemovedExcludes = cloudRemovedExcludes;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void refreshPaths() {
        initialized = true;
        // A fresh map each time, so entries dropped from cloud data since the last refresh do not
        // linger. Cloud puts override a default with the same key, and removals run last so they
        // can drop built-in paths too, e.g. removing "Movies".
        protectedPaths = new HashMap<>();
        protectedPaths.putAll(DEFAULT_PROTECTED_PATHS);
        protectedPaths.putAll(cloudProtectedPaths);
        for (String removedPath : cloudRemovedPaths) {
            protectedPaths.remove(removedPath);
        }
        protectedPathSet.clear();
        // Each path is stored wrapped in slashes: "/path/"
        for (String path : protectedPaths.keySet()) {
            // Example: "DCIM/Camera" is stored as "/DCIM/Camera/"; the flag values are not carried
            // into the set.
            protectedPathSet.add("/" + path + "/");
        }
        // Excludes are rebuilt the same way: defaults, then cloud additions, then cloud removals.
        excludedPaths = new HashMap<>();
        excludedPaths.putAll(DEFAULT_EXCLUDED_PATHS);
        excludedPaths.putAll(cloudExcludedPaths);
        for (String removedExclude : cloudRemovedExcludes) {
            excludedPaths.remove(removedExclude);
        }
    }
}

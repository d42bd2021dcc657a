/*
 * Holds the context and per-instance maps for a suggestion cache; a subclass's load fills
 * recordCache, keyed by package name.
 */
package app.permission.suggest;

import android.content.Context;

import java.util.HashMap;

import permission.preset.PermissionMask;

public abstract class BaseSuggestCache {
    protected Context context;
    protected HashMap<String, Object> objectCache = new HashMap<>();
    protected HashMap<String, SuggestPermission> recordCache = new HashMap<>();
    protected PermissionMask permissionBits = new PermissionMask();
    HashMap<String, Integer> suggestModes = new HashMap<>();
    HashMap<String, SuggestPermission> recordIndex = new HashMap<>();

    public BaseSuggestCache(Context context) {
        this.context = context;
    }

    /**
     * Callers must run this before reading recordCache.
     */
    protected abstract void load();
}

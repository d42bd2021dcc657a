/*
 * Each getRecord call builds a fresh loader and rereads both sources, returning null when the
 * package has no record.
 */
package app.permission.suggest;

import android.content.Context;

public class SuggestQuery {
    private Context context;
    private BaseSuggestCache loader;

    public SuggestQuery(Context context) {
        this.context = context;
    }

    public SuggestPermission getRecord(String pkg) {
        loader = new SuggestCacheLoader(context);
        loader.load();
        return loader.recordCache.get(pkg);
    }
}

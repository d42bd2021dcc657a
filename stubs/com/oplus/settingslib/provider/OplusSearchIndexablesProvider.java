// Stand-in for the vendor settings library's com.oplus.settingslib.provider.OplusSearchIndexablesProvider: the platform SearchIndexablesProvider with its queries under the library's short names.
package com.oplus.settingslib.provider;

import android.database.Cursor;
import android.provider.SearchIndexablesProvider;

public abstract class OplusSearchIndexablesProvider extends SearchIndexablesProvider {

    /** Raw data rows. */
    public abstract Cursor c(String[] projection);

    /** XML resource rows. */
    public abstract Cursor f(String[] projection);

    /** Keys to leave out of search. */
    public abstract Cursor b(String[] projection);

    @Override
    public Cursor queryRawData(String[] projection) {
        return c(projection);
    }

    @Override
    public Cursor queryXmlResources(String[] projection) {
        return f(projection);
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        return b(projection);
    }
}

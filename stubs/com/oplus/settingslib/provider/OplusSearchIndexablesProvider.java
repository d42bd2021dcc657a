// Stand-in for the vendor settings library's com.oplus.settingslib.provider.OplusSearchIndexablesProvider: the platform SearchIndexablesProvider, whose queries subclasses implement.
package com.oplus.settingslib.provider;

import android.provider.SearchIndexablesProvider;

public abstract class OplusSearchIndexablesProvider extends SearchIndexablesProvider {
}

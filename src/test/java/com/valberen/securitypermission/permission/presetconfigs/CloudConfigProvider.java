package com.valberen.securitypermission.permission.presetconfigs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.oplus.securitypermission.OtherAppProvider;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The cloud-config app's update list (content://com.oplus.jaltalor.provider.db/update_list) for a test: one xml per filter name. */
public class CloudConfigProvider extends OtherAppProvider {
    static final Map<String, String> XML = new HashMap<>();

    /** Registers the provider holding one document for the filter name. */
    public static void install(String filterName, String xml) {
        XML.clear();
        XML.put(filterName, xml);
        Robolectric.setupContentProvider(CloudConfigProvider.class, "com.oplus.jaltalor.provider.db");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"xml"});
        String filter = selection.replaceAll("^filtername=\"(.*)\"$", "$1");
        if (XML.containsKey(filter)) {
            cursor.addRow(new Object[]{XML.get(filter)});
        }
        return cursor;
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.securitypermission.OtherAppProvider;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone manager's risk data for a test: risk apps (risky at level 3) and the allowlist (package to allowed time). */
public class PhoneManagerProvider extends OtherAppProvider {
    static final Map<String, Long> ALLOWED = new LinkedHashMap<>();
    private static List<String> riskApps;

    public static void install(List<String> risky, Map<String, Long> allowed) {
        riskApps = risky;
        ALLOWED.clear();
        ALLOWED.putAll(allowed);
        Robolectric.setupContentProvider(PhoneManagerProvider.class, "com.oplus.phonemanager.GrayProductProvider");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().equals("/riskApps")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"pkg_name", "risk_name", "risk_level", "risk_desc"});
            riskApps.forEach(pkg -> cursor.addRow(new Object[]{pkg, "Risky", 3, "Collects data"}));
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"pkg_name", "allowed_time"});
        ALLOWED.forEach((pkg, time) -> cursor.addRow(new Object[]{pkg, time}));
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        for (ContentValues v : values) ALLOWED.put(v.getAsString("pkg_name"), v.getAsLong("allowed_time"));
        return values.length;
    }

    @Override
    public int delete(Uri uri, Bundle extras) {
        List<String> packages = extras.getStringArrayList("pkg_list");
        packages.forEach(ALLOWED::remove);
        return packages.size();
    }
}

package com.oplus.securitypermission;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** Another app's provider for a test: a subclass answers what the app asks of it; the rest does nothing. */
public abstract class OtherAppProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

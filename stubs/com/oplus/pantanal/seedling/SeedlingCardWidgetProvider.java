// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.SeedlingCardWidgetProvider: the provider the seedling host calls for this app's cards; it serves no rows, and call() hands the host's card calls (method, card id, data) to the card's callbacks.
package com.oplus.pantanal.seedling;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.observer.ISeedlingCardObserver;

public abstract class SeedlingCardWidgetProvider extends ContentProvider implements ISeedlingCardObserver {

    public abstract void onCardCreate(Context context, SeedlingCard card);

    public abstract void onDestroy(Context context, SeedlingCard card);

    public abstract void onShow(Context context, SeedlingCard card);

    public abstract void onHide(Context context, SeedlingCard card);

    public abstract void onSubscribed(Context context, SeedlingCard card);

    public abstract void onUnSubscribed(Context context, SeedlingCard card);

    public abstract void onUpdateData(Context context, SeedlingCard card, Bundle data);

    public void onSizeChanged(Context context, SeedlingCard card, int oldSize, int newSize) {
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SeedlingCard card = new SeedlingCard(arg);
        switch (method) {
            case "onCardCreate" -> onCardCreate(getContext(), card);
            case "onShow" -> onShow(getContext(), card);
            case "onUpdateData" -> onUpdateData(getContext(), card, extras);
            default -> { }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

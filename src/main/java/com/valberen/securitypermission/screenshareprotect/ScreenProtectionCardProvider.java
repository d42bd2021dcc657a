/*
 * Publishes package details to a seedling card and handles a permission-gated call that removes
 * screen-share privacy protection for a package. onUpdateData stores the package it receives and
 * sends the package name, uid and description to the card as JSON. It chooses the remind type by
 * whether that package is already in the protected set of ScreenProtectionTips. onSizeChanged
 * later adds that same stored package to the set when the card reaches size 9 and the package was
 * not already present, so later updates for it use the other remind type. The onUnhidden call
 * reverses protection for a given package and uid.
 */
package com.valberen.securitypermission.screenshareprotect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.pantanal.seedling.SeedlingCardWidgetProvider;
import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.update.SeedlingCardOptions;
import com.oplus.pantanal.seedling.util.SeedlingTool;

import java.util.List;

import app.log.Logger2;
import app.screenshare.ScreenProtectionTips;
import app.screenshare.ScreenShareProtectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenProtectionCardProvider extends SeedlingCardWidgetProvider {
    /**
     * Callers of call() must hold this permission. checkCallingPermission checks the incoming IPC
     * caller and denies when no IPC is in progress.
     */
    private static final String ASSISTANT_PERMISSION_NAME = "com.oplus.permission.safe.ASSISTANT";
    private static final String CARD_DATA_OF_PACKAGE_NAME = "pkgName";
    private static final String CARD_DATA_OF_PACKAGE_UID = "uid";
    private static final String METHOD_OF_ON_UNHIDDEN = "onUnhidden";
    private static final String TAG = "ScreenProtectionProvider";

    /**
     * Written by onUpdateData and read by onSizeChanged; it holds the last package sent to the
     * card.
     */
    private String mCurrentPkg;
    /**
     * True when the last updated package was already protected. This stops onSizeChanged from
     * adding it again.
     */
    private boolean mIsCurrentPkgDisplayed = false;

    private boolean hasPermission() {
        // With no Context attached yet, every caller is treated as lacking the permission.
        if (getContext() == null) {
            return false;
        }
        return getContext().checkCallingPermission(ASSISTANT_PERMISSION_NAME)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!hasPermission()) {
            Logger2.error(TAG, "uid: " + Binder.getCallingUid()
                    + " has no permission to call ScreenProtectionCardProvider");
            // Callers without the permission still get the superclass result, but none of the
            // unhide steps run.
            return super.call(method, arg, extras);
        }
        if (TextUtils.equals(method, METHOD_OF_ON_UNHIDDEN)) {
            if (extras == null) {
                Logger2.error(TAG, "call: extras is null");
                return super.call(method, arg, extras);
            }
            String pkgName = extras.getString(CARD_DATA_OF_PACKAGE_NAME, "");
            // The uid arrives as a string. A missing value defaults to "-1", which parses to -1,
            // while non-numeric text throws before any of the steps below run.
            String uid = extras.getString(CARD_DATA_OF_PACKAGE_UID, "-1");
            try {
                // Protection is removed first. The fluid notification is then stopped, and the
                // unblock is reported together with the current foreground package.
                ScreenShareProtectUtils.removePrivacyProtection(pkgName, Integer.parseInt(uid));
                ScreenProtectionTips.getInstance().stopFluidNotify(getContext());
                ScreenShareProtectUtils.reportUnblockApp(getContext(),
                        ScreenProtectionTips.getInstance().getForegroundPackage(), pkgName, 1);
            } catch (NumberFormatException e) {
                Logger2.error(TAG, "call: conversion of uid to int failed! message = " + e.getMessage());
            }
        }
        // Every path ends with the superclass call, so the framework's own handling still runs
        // after onUnhidden.
        return super.call(method, arg, extras);
    }

    @Override
    public void onCardCreate(Context context, SeedlingCard seedlingCard) {
        Logger2.debug(TAG, "onCardCreate: seedlingCard = " + seedlingCard);
    }

    @Override
    public void onCardObserve(Context context, String seedlingCardPkgName,
                              List<SeedlingCard> seedlingCards) {
        Logger2.debug(TAG, "onCardObserve");
    }

    @Override
    public void onDestroy(Context context, SeedlingCard seedlingCard) {
        Logger2.debug(TAG, "onDestroy: seedlingCard = " + seedlingCard);
    }

    @Override
    public void onHide(Context context, SeedlingCard seedlingCard) {
        Logger2.debug(TAG, "onHide: seedlingCard = " + seedlingCard);
    }

    @Override
    public void onShow(Context context, SeedlingCard seedlingCard) {
        Logger2.debug(TAG, "onShow: seedlingCard = " + seedlingCard);
    }

    @Override
    public void onSizeChanged(Context context, SeedlingCard seedlingCard, int oldSize, int newSize) {
        super.onSizeChanged(context, seedlingCard, oldSize, newSize);
        Logger2.info(TAG, "onSizeChanged: oldSize = " + oldSize + ", newSize = " + newSize);
        // Only a change to size 9 for a package that was not already protected adds it.
        // mCurrentPkg is whatever onUpdateData stored last, so this relies on onUpdateData having
        // run first.
        if (!mIsCurrentPkgDisplayed && newSize == 9) {
            ScreenProtectionTips.getInstance().addProtectedPackage(mCurrentPkg);
        }
    }

    @Override
    public void onSubscribed(Context context, SeedlingCard seedlingCard) {
        Logger2.debug(TAG, "onSubscribed: seedlingCard = " + seedlingCard);
    }

    @Override
    public void onUnSubscribed(Context context, SeedlingCard seedlingCard) {
        Logger2.debug(TAG, "onUnSubscribed: seedlingCard = " + seedlingCard);
    }

    @Override
    public void onUpdateData(Context context, SeedlingCard seedlingCard, Bundle bundle) {
        // Missing keys default to empty strings and a uid of "-1", and these defaults are
        // published as they are.
        String pkgName = bundle.getString("pkgName", "");
        String uid = bundle.getString("uid", "-1");
        String description = bundle.getString("description", "");
        Logger2.debug(TAG, "onUpdateData: pkgName = " + pkgName + ", uid = " + uid);
        mCurrentPkg = pkgName;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(CARD_DATA_OF_PACKAGE_NAME, pkgName);
            jsonObj.put(CARD_DATA_OF_PACKAGE_UID, uid);
            jsonObj.put("description", description);
            int remindType;
            // This is checked before any size change adds the package. The first update for a new
            // package therefore uses remind type 12, and updates after onSizeChanged has added it
            // use 0.
            mIsCurrentPkgDisplayed = ScreenProtectionTips.getInstance()
                    .isProtectedPackage(pkgName);
            if (mIsCurrentPkgDisplayed) {
                remindType = 0;
            } else {
                remindType = 12;
            }
            Logger2.info(TAG, "onUpdateData: remindType = " + remindType);
            SeedlingCardOptions options = new SeedlingCardOptions();
            options.setMilestone(true);
            options.setGrade(4);
            options.setRemindType(remindType);
            // The JSON is sent with milestone set, grade 4 and the chosen remind type. A
            // JSONException while building the object skips the update entirely.
            SeedlingTool.INSTANCE.updateData(seedlingCard, jsonObj, options);
        } catch (JSONException e) {
            Logger2.error(TAG, "onUpdateData: JSONException, message = " + e.getMessage());
        }
    }
}

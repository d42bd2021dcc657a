/*
 * Handles screen-share protection actions one intent at a time on the IntentService worker thread.
 * onHandleIntent drops intents that have no action, and all intents while the screen_share_protect
 * switch is off, then branches on the action using the pkgName and uid extras. Starting a share
 * clears the protected set, shows the share notification and registers for package changes.
 * Stopping a share can end the matching projection, clears the set, cancels notifications 102 and
 * 101, and unregisters. The other actions show or close the sensitive-app tip, or lift privacy
 * protection for one package, and report the unblock.
 */
package com.valberen.securitypermission.screenshareprotect.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.projection.MediaProjectionInfo;
import android.media.projection.MediaProjectionManager;
import android.text.TextUtils;

import app.screenshare.ScreenProtectionTips;
import app.screenshare.ScreenShareProtectUtils;

import pritenix.FeatureFlags;

import app.log.Logger2;

public class ScreenProtectActionService extends IntentService {

    /**
     * IntentService needs a name for its worker thread, so the class's simple name is passed.
     */
    public ScreenProtectActionService() {
        super(ScreenProtectActionService.class.getSimpleName());
    }

    /**
     * Cancelling 102 also cancels 101 through one recursive call and stops the fluid notification;
     * the recursion ends because 101 is not 102.
     */
    private void cancelNotification(int id) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            Logger2.error("ScreenProtectActionServ", "cancelNotify: get notificationManager is null");
            return;
        }
        notificationManager.cancel(id);
        if (id == 102) {
            cancelNotification(101);
            ScreenProtectionTips.getInstance().stopFluidNotify(this);
        }
    }

    /**
     * Stops the active projection only when it belongs to pkgName, so a projection started by
     * another package keeps running; TextUtils.equals counts two nulls as equal.
     */
    private void stopActiveProjection(String pkgName) {
        Logger2.info("ScreenProtectActionServ", "stopActiveProjection: pkgName = " + pkgName);
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager == null) {
            return;
        }
        MediaProjectionInfo projectionInfo = mediaProjectionManager.getActiveProjectionInfo();
        if (projectionInfo == null) {
            return;
        }
        if (TextUtils.equals(projectionInfo.getPackageName(), pkgName)) {
            mediaProjectionManager.stopActiveProjection();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A switch on a String throws NullPointerException on null, so an intent without an action
        // must stop here.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            Logger2.error("ScreenProtectActionServ", "onHandleIntent: intent is null");
            return;
        }
        if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("screen_share_protect")
                .isEnabled(this)) {
            return;
        }
        final String action = intent.getAction();
        String pkgName = intent.getStringExtra("pkgName");
        // uid falls back to -1 when the extra is missing; pkgName may be null and is passed on as
        // is.
        int uid = intent.getIntExtra("uid", -1);
        Logger2.debug("ScreenProtectActionServ", "onHandleIntent: uid = " + uid + ", pkgName = " + pkgName);
        switch (action) {
            case "oplus.intent.action.SCREEN_SHARE_NOTIFICATION":
                // The protected set is cleared before the new notification, so packages from an
                // earlier share don't carry over.
                ScreenProtectionTips.getInstance().clearProtectedPackages();
                ScreenProtectionTips.getInstance().showScreenShareNotify(this, pkgName, uid);
                ScreenShareProtectUtils.getSensitivePackageStates(this, getUserId());
                ScreenProtectionTips.getInstance().registerPackageChanged(this);
                break;
            case "oplus.intent.action.SENSITIVE_APP_TIPS":
                boolean shouldShow = intent.getBooleanExtra("shouldShow", false);
                if (shouldShow) {
                    ScreenProtectionTips.getInstance().showNotify(this, pkgName, uid);
                } else {
                    ScreenProtectionTips.getInstance().closeNotify(this);
                    // The last argument tells the two unblock paths apart: 0 when the tip closes
                    // here, 1 when protection is released below.
                    ScreenShareProtectUtils.reportUnblockApp(this, ScreenProtectionTips.getInstance().getForegroundPackage(), pkgName, 0);
                }
                break;
            case "oplus.intent.action.RELEASE_SCREEN_HIDE":
                ScreenShareProtectUtils.removePrivacyProtection(pkgName, uid);
                cancelNotification(101);
                ScreenShareProtectUtils.reportUnblockApp(this, ScreenProtectionTips.getInstance().getForegroundPackage(), pkgName, 1);
                break;
            case "oplus.intent.action.STOP_SCREEN_SHARE":
                // Defaults to true, so a sender that omits the extra ends the projection.
                boolean shouldStopProject = intent.getBooleanExtra("shouldStopProject", true);
                if (shouldStopProject) {
                    stopActiveProjection(pkgName);
                }
                ScreenProtectionTips.getInstance().clearProtectedPackages();
                cancelNotification(102);
                ScreenProtectionTips.getInstance().unregisterPackageChanged(this);
                break;
            default:
                break;
        }
    }
}

package app.screenshare;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;
import android.text.TextUtils;

import com.oplus.pantanal.seedling.bean.SeedlingIntent;
import com.oplus.pantanal.seedling.bean.SeedlingIntentFlagEnum;
import com.oplus.pantanal.seedling.update.SeedlingCardOptions;
import com.oplus.pantanal.seedling.util.SeedlingTool;
import com.valberen.securitypermission.screenshareprotect.service.ScreenProtectActionService;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger2;

import kotlin.Unit;

import app.util.PackageUtils;

/**
 * Process-wide singleton that shows the screen-protection prompt either as a fluid-cloud card or
 * as a plain notification, depending on fluidCloudSupported.
 */
public class ScreenProtectionTips {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ScreenProtectionTips instance = null;
    /**
     * Copy-on-write set, so contains() checks can run while packages are added or cleared without
     * locking.
     */
    private final CopyOnWriteArraySet<String> protectedPackages = new CopyOnWriteArraySet<>();
    /**
     * True between a START card being sent and its END; a new card first ends the old one.
     */
    private boolean cardShown = false;
    /**
     * Stays false until the async support query answers, so showNotify and closeNotify use plain
     * notifications before then.
     */
    private boolean fluidCloudSupported = false;
    private String foregroundPackage = null;
    private BroadcastReceiver packageReceiver = null;

    private ScreenProtectionTips() {
    }

    /**
     * Returns null if the context, action or package is missing; the notification action then has
     * no intent to fire.
     */
    private PendingIntent createServicePendingIntent(Context context, String str, String str2) {
        if (context != null && !TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
            Intent intent = new Intent(context, ScreenProtectActionService.class);
            intent.setAction(str);
            intent.putExtra("pkgName", str2);
            // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
            return PendingIntent.getService(context, 0, intent, 167772160);
        }
        return null;
    }

    private PendingIntent createContentPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("oplus.intent.action.SCREEN_SHARE_PROTECT");
        intent.setPackage("com.oplus.securitypermission");
        return PendingIntent.getActivity(context, 0, intent, 167772160);
    }

    public static ScreenProtectionTips getInstance() {
        if (instance == null) {
            synchronized (ScreenProtectionTips.class) {
                if (instance == null) {
                    instance = new ScreenProtectionTips();
                }
            }
        }
        return instance;
    }

    /**
     * Callback for the fluid-cloud support query; the result replaces any earlier value.
     */
    private Unit onFluidCloudSupportResult(Boolean bool) {
        Logger2.g("ScreenProtectionTips", "initSupportFluidCloudStatus: isSupport = " + bool);
        this.fluidCloudSupported = bool.booleanValue();
        return null;
    }

    /**
     * Sends a START card for the package; the remind type is 0 for packages in protectedPackages
     * and 12 for any other.
     */
    private void startFluidNotify(Context context, String str, int i) {
        int i2;
        if (this.protectedPackages.contains(str)) {
            i2 = 0;
        } else {
            i2 = 12;
        }
        String appLabel = PackageUtils.getAppLabel(context, str);
        String string = context.getString(2131821763);
        Object[] objArr = new Object[1];
        objArr[0] = appLabel;
        String format = String.format(string, objArr);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("pkgName", str);
            // uid is stored as a string, so -1 becomes "-1".
            jSONObject.put("uid", i + "");
            jSONObject.put("description", format);
        } catch (JSONException e) {
            // A JSON error is only logged; the card is still sent with whatever fields were put
            // before the failure.
            Logger2.f("ScreenProtectionTips", "startFluidNotify: JSONException, message = " + e.getMessage());
        }
        SeedlingCardOptions seedlingCardOptions = new SeedlingCardOptions();
        seedlingCardOptions.setMilestone(true);
        seedlingCardOptions.setRemindType(i2);
        // End the card already shown before starting a new one, so only one card is ever live.
        if (this.cardShown) {
            stopFluidNotify(context);
        }
        SeedlingIntent seedlingIntent = new SeedlingIntent(System.currentTimeMillis(), "pantanal.intent.business.app.system.SCREEN_PROTECTION", SeedlingIntentFlagEnum.START, jSONObject, null, seedlingCardOptions);
        SeedlingTool seedlingTool = SeedlingTool.INSTANCE;
        seedlingTool.sendSeedling(context, seedlingIntent, null);
        this.cardShown = true;
    }

    /**
     * Id 102 builds the screen-share prompt with a stop action; every other id builds the
     * protection prompt with a release action. The id doubles as the notification id, so a repeat
     * call replaces that prompt.
     */
    @SuppressLint({"NotificationPermission"})
    private void startNotification(Context context, String str, int i, int i2) {
        String str2;
        String str3;
        String str4;
        String str5;
        int i3;
        if (TextUtils.isEmpty(str)) {
            Logger2.f("ScreenProtectionTips", "startNotification: pkgName is null");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        // A uid of -1 means use the caller's own user; any other uid is mapped to its user id.
        String appLabelForUser = PackageUtils.getAppLabelForUser(context, str, i == -1 ? context.getUserId() : UserHandle.getUserId(i));
        if (i2 == 102) {
            str3 = context.getString(2131821768);
            str2 = String.format(context.getString(2131821766), appLabelForUser);
            str4 = "screen_share_channel";
            str5 = "oplus.intent.action.STOP_SCREEN_SHARE";
            i3 = 2131821767;
        } else {
            str3 = context.getString(2131821764);
            str2 = String.format(context.getString(2131821763), appLabelForUser);
            str4 = "screen_share_protection_channel";
            str5 = "oplus.intent.action.RELEASE_SCREEN_HIDE";
            i3 = 2131821765;
        }
        String string6 = context.getString(2131821782);
        NotificationChannel notificationChannel = new NotificationChannel(str4, string6, 4);
        // The channel is created only if it is missing, so a user's changes to an existing channel
        // are kept.
        if (notificationManager.getNotificationChannel(str4) == null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        PendingIntent createServicePendingIntent = createServicePendingIntent(context, str5, str);
        Notification.Action build = new Notification.Action.Builder(null, context.getString(i3), createServicePendingIntent).build();
        // Ongoing and auto-cancel together: the user cannot swipe it away, but tapping the content
        // closes it.
        Notification build2 = new Notification.Builder(context, str4).setSmallIcon(2131231285).setAutoCancel(true).addAction(build).setContentIntent(createContentPendingIntent(context)).setOngoing(true).setContentTitle(str3).setContentText(str2).setStyle(new Notification.BigTextStyle().bigText(str2)).build();
        notificationManager.notify(i2, build2);
    }

    public void addProtectedPackage(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        this.protectedPackages.add(str);
    }

    /**
     * Also forgets the foreground package set by showScreenShareNotify.
     */
    public void clearProtectedPackages() {
        this.protectedPackages.clear();
        this.foregroundPackage = null;
    }

    /**
     * Only cancels notification id 101; the screen-share notification (102) is left showing.
     */
    public void closeNotify(Context context) {
        if (context == null) {
            return;
        }
        Logger2.d("ScreenProtectionTips", "closeNotify: mIsSupportFluidCloud = " + this.fluidCloudSupported);
        if (this.fluidCloudSupported) {
            stopFluidNotify(context);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(101);
        }
    }

    public String getForegroundPackage() {
        return this.foregroundPackage;
    }

    public void initSupportFluidCloudStatus(Context context) {
        if (context == null) {
            Logger2.f("ScreenProtectionTips", "initSupportFluidCloudStatus: context is null");
            return;
        }
        Logger2.g("ScreenProtectionTips", "initSupportFluidCloudStatus");
        // The answer comes back through a callback, so fluidCloudSupported may still be false
        // right after this returns.
        SeedlingTool.isSupportFluidCloud(context, isSupport -> onFluidCloudSupportResult(isSupport));
    }

    public boolean isProtectedPackage(String str) {
        return this.protectedPackages.contains(str);
    }

    /**
     * Registers at most once; a second call while a receiver is held does nothing.
     */
    public void registerPackageChanged(Context context) {
        if (this.packageReceiver == null) {
            this.packageReceiver = ScreenShareProtectUtils.createPackageChangeReceiver();
            IntentFilter createPackageChangeFilter = ScreenShareProtectUtils.createPackageChangeFilter();
            // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so only this app's own broadcasts reach the
            // receiver.
            context.getApplicationContext().registerReceiver(this.packageReceiver, createPackageChangeFilter, 4);
            Logger2.g("ScreenProtectionTips", "registerPackageChanged");
        }
    }

    public void showNotify(Context context, String str, int i) {
        if (context != null && !TextUtils.isEmpty(str)) {
            Logger2.d("ScreenProtectionTips", "showNotify: mIsSupportFluidCloud = " + this.fluidCloudSupported);
            if (this.fluidCloudSupported) {
                startFluidNotify(context, str, i);
            } else {
                startNotification(context, str, i, 101);
            }
        }
    }

    public void showScreenShareNotify(Context context, String str, int i) {
        startNotification(context, str, i, 102);
        this.foregroundPackage = str;
    }

    /**
     * Failures during unregistering are only logged, and the field is always cleared so
     * registerPackageChanged can run again.
     */
    public void unregisterPackageChanged(Context context) {
        if (this.packageReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(this.packageReceiver);
                Logger2.g("ScreenProtectionTips", "unregisterPackageChanged");
            } catch (Exception e) {
                Logger2.f("ScreenProtectionTips", "unregisterPackageChanged error: " + e.getMessage());
            }
            this.packageReceiver = null;
        }
    }

    /**
     * Sends an END card even if none is shown, and always marks the card as gone.
     */
    public void stopFluidNotify(Context context) {
        if (context == null) {
            return;
        }
        SeedlingIntent seedlingIntent = new SeedlingIntent(System.currentTimeMillis(), "pantanal.intent.business.app.system.SCREEN_PROTECTION", SeedlingIntentFlagEnum.END, null, null, null);
        SeedlingTool seedlingTool = SeedlingTool.INSTANCE;
        seedlingTool.sendSeedling(context, seedlingIntent, null);
        this.cardShown = false;
    }
}

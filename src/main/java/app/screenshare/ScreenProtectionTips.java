/*
 * Keeps one process-wide object that tells the user about screen-share protection, either through
 * a card sent with SeedlingTool or through a system notification. initSupportFluidCloudStatus has
 * to run first: until its asynchronous callback sets fluidCloudSupported, showNotify and
 * closeNotify take the notification path. Callers fill and clear the shared state through the
 * public methods: the protected-package set, the card-shown flag and the foreground package. The
 * card path reads the set to pick its remind type. A package-change receiver can be registered
 * once and unregistered from the application context.
 */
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
import com.oplus.securitypermission.R;

public class ScreenProtectionTips {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile ScreenProtectionTips instance = null;
    /**
     * Copy-on-write set, so isProtectedPackage and startFluidNotify can read it without a lock
     * while additions or clearing happen alongside.
     */
    private final CopyOnWriteArraySet<String> protectedPackages = new CopyOnWriteArraySet<>();
    /**
     * True between a START card sent by startFluidNotify and the END sent by stopFluidNotify.
     */
    private boolean cardShown = false;
    private boolean fluidCloudSupported = false;
    private String foregroundPackage = null;
    private BroadcastReceiver packageReceiver = null;

    private ScreenProtectionTips() {
    }

    /**
     * Returns null when the context, action or package is missing. Request code 0 with
     * FLAG_UPDATE_CURRENT makes calls for the same action share one PendingIntent and replace its
     * pkgName extra, so the button acts on the package from the most recent call.
     */
    private PendingIntent createServicePendingIntent(Context context, String action, String pkgName) {
        if (context != null && !TextUtils.isEmpty(action) && !TextUtils.isEmpty(pkgName)) {
            Intent intent = new Intent(context, ScreenProtectActionService.class);
            intent.setAction(action);
            intent.putExtra("pkgName", pkgName);
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return null;
    }

    /**
     * Opens the protection screen through an implicit action limited to this app's package.
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent.
     */
    private PendingIntent createContentPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("oplus.intent.action.SCREEN_SHARE_PROTECT");
        intent.setPackage("com.oplus.securitypermission");
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The unsynchronized check skips the lock once the instance exists. The second check inside
     * the lock stops two threads that both saw null from each building an object.
     */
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
     * Callback handed to SeedlingTool.isSupportFluidCloud; the stored flag picks the card path in
     * showNotify and closeNotify.
     */
    private Unit onFluidCloudSupportResult(Boolean isSupport) {
        Logger2.g("ScreenProtectionTips", "initSupportFluidCloudStatus: isSupport = " + isSupport);
        this.fluidCloudSupported = isSupport.booleanValue();
        return null;
    }

    /**
     * Sends a START card whose data holds pkgName, the uid as a string and a localized description
     * built from the app label. Packages already in the protected set get remind type 0 and others
     * get 12. A card that is already showing is ended first, so this object keeps at most one card
     * live.
     */
    private void startFluidNotify(Context context, String pkgName, int uid) {
        int remindType;
        if (this.protectedPackages.contains(pkgName)) {
            remindType = 0;
        } else {
            remindType = 12;
        }
        String appLabel = PackageUtils.getAppLabel(context, pkgName);
        String template = context.getString(R.string.screen_share_protection_text);
        Object[] args = new Object[1];
        args[0] = appLabel;
        String description = String.format(template, args);
        JSONObject data = new JSONObject();
        try {
            data.put("pkgName", pkgName);
            data.put("uid", uid + "");
            data.put("description", description);
        } catch (JSONException e) {
            // A failing put skips the keys after it, but the card is still sent with whatever data
            // was added.
            Logger2.f("ScreenProtectionTips", "startFluidNotify: JSONException, message = " + e.getMessage());
        }
        SeedlingCardOptions seedlingCardOptions = new SeedlingCardOptions();
        seedlingCardOptions.setMilestone(true);
        seedlingCardOptions.setRemindType(remindType);
        if (this.cardShown) {
            stopFluidNotify(context);
        }
        SeedlingIntent seedlingIntent = new SeedlingIntent(System.currentTimeMillis(), "pantanal.intent.business.app.system.SCREEN_PROTECTION", SeedlingIntentFlagEnum.START, data, null, seedlingCardOptions);
        SeedlingTool seedlingTool = SeedlingTool.INSTANCE;
        seedlingTool.sendSeedling(context, seedlingIntent, null);
        this.cardShown = true;
    }

    /**
     * Builds and posts one of two notifications. Id 102 gives the screen-share title and text with
     * a stop action; any other id gives the protection text with a release action. Returns early
     * on an empty package or a missing NotificationManager.
     */
    @SuppressLint({"NotificationPermission"})
    private void startNotification(Context context, String pkgName, int uid, int notificationId) {
        String text;
        String title;
        String channelId;
        String intentAction;
        int actionLabelId;
        if (TextUtils.isEmpty(pkgName)) {
            Logger2.f("ScreenProtectionTips", "startNotification: pkgName is null");
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        // A uid of -1 means the context's own user. Otherwise the user comes from the uid: uid
        // 1010123 gives user 10, because each user spans 100000 uids.
        String appLabelForUser = PackageUtils.getAppLabelForUser(context, pkgName, uid == -1 ? context.getUserId() : UserHandle.getUserId(uid));
        if (notificationId == 102) {
            title = context.getString(R.string.screen_share_title);
            text = String.format(context.getString(R.string.screen_share_text), appLabelForUser);
            channelId = "screen_share_channel";
            intentAction = "oplus.intent.action.STOP_SCREEN_SHARE";
            actionLabelId = R.string.screen_share_action_stop;
        } else {
            title = context.getString(R.string.screen_share_protection_title);
            text = String.format(context.getString(R.string.screen_share_protection_text), appLabelForUser);
            channelId = "screen_share_protection_channel";
            intentAction = "oplus.intent.action.RELEASE_SCREEN_HIDE";
            actionLabelId = R.string.screen_share_protection_action;
        }
        String channelName = context.getString(R.string.screen_share_channel_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, 4);
        // The channel is created only the first time, so later calls keep the existing channel's
        // settings.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        PendingIntent actionIntent = createServicePendingIntent(context, intentAction, pkgName);
        Notification.Action action = new Notification.Action.Builder(null, context.getString(actionLabelId), actionIntent).build();
        // Ongoing keeps the notification from being swiped away, and auto-cancel removes it once
        // its content intent is tapped.
        Notification notification = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.common_ic_launcher_permission).setAutoCancel(true).addAction(action).setContentIntent(createContentPendingIntent(context)).setOngoing(true).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).build();
        // Posting under a fixed id replaces any earlier notification of the same kind instead of
        // stacking a new one.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Null or empty names are ignored, and duplicates collapse in the set.
     */
    public void addProtectedPackage(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        this.protectedPackages.add(pkgName);
    }

    /**
     * Also drops the foreground package recorded by showScreenShareNotify.
     */
    public void clearProtectedPackages() {
        this.protectedPackages.clear();
        this.foregroundPackage = null;
    }

    /**
     * Ends the card when the card path is active; otherwise it cancels notification 101 only and
     * leaves the screen-share notification 102 in place.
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
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(101);
        }
    }

    public String getForegroundPackage() {
        return this.foregroundPackage;
    }

    /**
     * The answer arrives later through onFluidCloudSupportResult, so the flag stays false until
     * that callback runs.
     */
    public void initSupportFluidCloudStatus(Context context) {
        if (context == null) {
            Logger2.f("ScreenProtectionTips", "initSupportFluidCloudStatus: context is null");
            return;
        }
        Logger2.g("ScreenProtectionTips", "initSupportFluidCloudStatus");
        SeedlingTool.isSupportFluidCloud(context, isSupport -> onFluidCloudSupportResult(isSupport));
    }

    public boolean isProtectedPackage(String pkgName) {
        return this.protectedPackages.contains(pkgName);
    }

    /**
     * Registers at most once: while a receiver is held, further calls do nothing. The application
     * context is used so that the registration matches the one unregisterPackageChanged removes.
     */
    public void registerPackageChanged(Context context) {
        if (this.packageReceiver == null) {
            this.packageReceiver = ScreenShareProtectUtils.createPackageChangeReceiver();
            IntentFilter filter = ScreenShareProtectUtils.createPackageChangeFilter();
            // Only this app's own broadcasts reach the receiver.
            context.getApplicationContext().registerReceiver(this.packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            Logger2.g("ScreenProtectionTips", "registerPackageChanged");
        }
    }

    /**
     * Does nothing for a null context or an empty package. When the card is not supported, it
     * posts notification id 101.
     */
    public void showNotify(Context context, String pkgName, int uid) {
        if (context != null && !TextUtils.isEmpty(pkgName)) {
            Logger2.d("ScreenProtectionTips", "showNotify: mIsSupportFluidCloud = " + this.fluidCloudSupported);
            if (this.fluidCloudSupported) {
                startFluidNotify(context, pkgName, uid);
            } else {
                startNotification(context, pkgName, uid, 101);
            }
        }
    }

    /**
     * Uses the system notification with id 102 whatever the card support, then records the package
     * as the foreground one.
     */
    public void showScreenShareNotify(Context context, String pkgName, int uid) {
        startNotification(context, pkgName, uid, 102);
        this.foregroundPackage = pkgName;
    }

    /**
     * The field is cleared even when unregistering throws, so a later registerPackageChanged
     * creates and registers a fresh receiver.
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
     * Sends END for the same business action the START card used, with no data or options, and
     * marks no card as shown. It is sent even when no card is showing.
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

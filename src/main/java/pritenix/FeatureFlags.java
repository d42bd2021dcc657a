/*
 * Static feature flags gathered from the feature-config manager, PackageManager system features, a
 * system property and region settings read through RegionFeatureUtils. Three caching styles
 * coexist. init fills the primitive flags, stealthSecurityMode and autoAllowedInstallSources once.
 * Boxed Boolean fields are queried on the first getter call and then kept. Region and SDK getters
 * read fresh on every call. Getters backed by init return their declared defaults until it runs.
 * PermissionSwitchRegistry exposes a few of these by string name as FeatureSwitch lambdas
 * evaluated on each call.
 */
package pritenix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;

import com.oplus.content.OplusFeatureConfigManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.PackageUtils;

import feature.RegionFeatureUtils;

public class FeatureFlags {
    /**
     * A null boxed Boolean means not yet queried; its getter fills it once and then keeps it.
     * stealthSecurityMode is the exception: only init sets it.
     */
    private static Boolean clipboardAiProtect = null;
    private static Boolean ecmManagerEnabled = null;
    public static boolean face3dSupported = false;
    public static boolean faceSupported = false;
    private static boolean voiceDenoiseSupportV2 = false;
    private static boolean voiceIsolationSupported = false;
    private static Boolean screenSharingProtection = null;
    private static boolean appFrozenEnabled = false;
    private static Boolean stealthSecurityMode = null;
    public static boolean fingerprintSupported = false;
    /**
     * Set by init from a region list and read through getAutoAllowedInstallSources.
     */
    private static List<String> autoAllowedInstallSources = null;
    private static Boolean alertSliderEnabled = null;
    public static boolean floatWindowEnabled = false;
    private static boolean recommendIgnoredEnabled = false;
    public static boolean motorSupported = false;
    private static boolean voiceDenoiseSupported = false;
    private static boolean voiceIsolationSupportV3 = false;
    private static boolean voiceIsolationSupportV2 = false;
    public static boolean permissionAccountDialogDisabled = false;
    private static Boolean instantAppStartManager = null;
    private static Boolean sellModeEnabled = null;
    private static Boolean clipboardNotifyEnabled = null;
    private static Boolean daydreamVideoSupported = null;
    /**
     * Defaults to true, so before init runs, or if init throws before reaching it, interception
     * counts as enabled.
     */
    private static boolean permissionInterceptEnabled = true;
    public static boolean gprsWifiSettingEnabled = false;
    private static boolean backgroundStartActivityEnabled = false;

    /**
     * Queried once and then cached, so later feature changes are not seen.
     */
    public static boolean isSellMode() {
        if (sellModeEnabled == null) {
            sellModeEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.pms_sellmode");
        }
        return sellModeEnabled;
    }

    /**
     * These list getters query RegionFeatureUtils on each call with no caching and return its list
     * as given.
     */
    public static List<String> getAccelerationPermissionFixedList(Context context) {
        List<String> list = RegionFeatureUtils.getStringList(context.getContentResolver(), "com.oplus.securityPermission.get_acceleration_permission_fixed_list");
        return list;
    }

    public static List<String> getFloatWindowAllowList(Context context) {
        List<String> list = RegionFeatureUtils.getStringList(context.getContentResolver(), "com.oplus.securityPermission.set_float_window.allow");
        return list;
    }

    public static List<String> getFloatWindowDisallowList(Context context) {
        List<String> list = RegionFeatureUtils.getStringList(context.getContentResolver(), "com.oplus.securityPermission.set_float_window.disallow");
        return list;
    }

    public static List<String> getShowOnLockscreenList(Context context) {
        List<String> list = RegionFeatureUtils.getStringList(context.getContentResolver(), "com.oplus.securitypermission.show_on_lockscreen_list");
        return list;
    }

    public static List<String> getPrivacyEntryDisabledList(Context context) {
        List<String> list = RegionFeatureUtils.getStringList(context.getContentResolver(), "oplus.software.privacy_enrty_disabled");
        return list;
    }

    /**
     * Returns the list init stored, or an immutable empty list when init has not run or stored
     * null; the context is not used.
     */
    public static List<String> getAutoAllowedInstallSources(Context context) {
        List<String> emptyList;
        List<String> list = autoAllowedInstallSources;
        if (list == null) {
            emptyList = Collections.emptyList();
            return emptyList;
        }
        return list;
    }

    /**
     * All lookups share one try block. An exception prints its stack trace and leaves every later
     * flag at its previous value, while flags already assigned keep their new values.
     */
    public static void init(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Order matters on failure. For example, if the permission_account_dialog_disabled
            // query throws, gprsWifiSettingEnabled and permissionInterceptEnabled are already
            // updated, but that flag and everything after it are not.
            gprsWifiSettingEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.gprs_wifi_setting_enabled");
            permissionInterceptEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.permission_intercept_enabled");
            permissionAccountDialogDisabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.permission_account_dialog_disabled");
            appFrozenEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.pms_app_frozen");
            voiceDenoiseSupported = OplusFeatureConfigManager.getInstance().hasFeature("oplus.hardware.audio.voice_denoise_support");
            voiceDenoiseSupportV2 = OplusFeatureConfigManager.getInstance().hasFeature("oplus.hardware.audio.voice_denoise_support_v2");
            voiceIsolationSupported = OplusFeatureConfigManager.getInstance().hasFeature("oplus.hardware.audio.voice_isolation_support");
            voiceIsolationSupportV2 = OplusFeatureConfigManager.getInstance().hasFeature("oplus.hardware.audio.voice_isolation_support_v2");
            voiceIsolationSupportV3 = OplusFeatureConfigManager.getInstance().hasFeature("oplus.hardware.audio.voice_isolation_support_v3");
            // These standard and vendor system features come from PackageManager rather than the
            // feature-config manager.
            fingerprintSupported = packageManager.hasSystemFeature("android.hardware.fingerprint");
            faceSupported = packageManager.hasSystemFeature("android.hardware.biometrics.face");
            face3dSupported = packageManager.hasSystemFeature("oplus.hardware.face.3d.support");
            motorSupported = packageManager.hasSystemFeature("oplus.software.motor_support");
            autoAllowedInstallSources = RegionFeatureUtils.getStringList(context.getContentResolver(), "com.oplus.securitypermission.auto_allowed_installation_sources");
            stealthSecurityMode = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.stealth_security_mode");
            backgroundStartActivityEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.background_start_activity_permission");
            // recommendIgnoredEnabled is a snapshot taken here; the registry's recommend_ignored
            // switch reads the same key live.
            recommendIgnoredEnabled = RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.recommend_ignored_enable", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAlertSliderSupported() {
        if (alertSliderEnabled == null) {
            alertSliderEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.audio.alert_slider");
        }
        return alertSliderEnabled.booleanValue();
    }

    public static boolean isStealthAlertSlider() {
        // True only when the slider is supported and stealth mode is set. Because of
        // short-circuiting, stealthSecurityMode is read only when the slider is supported, and by
        // then init must have run to set it.
        if (!isAlertSliderSupported() || !stealthSecurityMode.booleanValue()) {
            return false;
        }
        return true;
    }

    public static boolean isClipboardNotifyEnabled() {
        if (clipboardNotifyEnabled == null) {
            clipboardNotifyEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.clipboard_notify_enabled");
        }
        return clipboardNotifyEnabled.booleanValue();
    }

    /**
     * Region-backed booleans like this one are re-read on every call, with false passed as the
     * default.
     */
    public static boolean isPersonalInfoProtectionEnabled(Context context) {
        return RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.enable_personal_info_protection", false);
    }

    public static boolean isEcmManagerEnabled() {
        if (ecmManagerEnabled == null) {
            ecmManagerEnabled = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.ecm_manager");
        }
        return ecmManagerEnabled.booleanValue();
    }

    /**
     * True when any of the three system apps is not enabled. For example, messaging and contacts
     * enabled but the in-call UI disabled gives !(true && false && true) = true. Each check runs
     * whatever the others return.
     */
    public static boolean hasMissingDefaultApps(Context ctx) {
        boolean mms = PackageUtils.isSystemAppEnabled(ctx, "com.android.mms");
        boolean incalluiEnabled = PackageUtils.isSystemAppEnabled(ctx, "com.android.incallui");
        boolean contactsEnabled = PackageUtils.isSystemAppEnabled(ctx, "com.android.contacts");

        return !(mms && incalluiEnabled && contactsEnabled);
    }
    public static boolean isLiteOsPreload(Context context) {
        return RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.lite_os_preload", false);
    }

    public static boolean isInstantAppStartManager() {
        if (instantAppStartManager == null) {
            instantAppStartManager = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.instantapp_start_manager");
        }
        return instantAppStartManager.booleanValue();
    }

    /**
     * Returns init's value, which is true before init runs.
     */
    public static boolean isPermissionInterceptEnabled() {
        return permissionInterceptEnabled;
    }

    /**
     * Unlike isRecommendIgnoredEnabled, this region flag is read on every call rather than
     * snapshotted by init.
     */
    public static boolean isRecommendEnabled(Context context) {
        return RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.recommend_enable", false);
    }

    public static boolean isRecommendIgnoredEnabled() {
        return recommendIgnoredEnabled;
    }

    public static boolean isShortcutEnabled(Context context) {
        return RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.shortcut_enable", false);
    }

    public static boolean isBackgroundStartActivityEnabled() {
        return backgroundStartActivityEnabled;
    }

    public static boolean isDaydreamVideoSupported() {
        if (daydreamVideoSupported == null) {
            daydreamVideoSupported = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.daydream_video");
        }
        return daydreamVideoSupported.booleanValue();
    }

    public static boolean isClipboardAiProtect() {
        if (clipboardAiProtect == null) {
            clipboardAiProtect = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.clipboard_ai_protect");
        }
        return clipboardAiProtect.booleanValue();
    }

    /**
     * Returns the public field, which holds init's value and is false before init runs.
     */
    public static boolean isAccountDialogDisabled() {
        return permissionAccountDialogDisabled;
    }

    /**
     * Reads the persist.sys.permission.enable system property on each call; an unset property
     * gives true.
     */
    public static boolean isPermissionSystemEnabled() {
        return SystemProperties.getBoolean("persist.sys.permission.enable", true);
    }

    public static boolean isAppFrozenEnabled() {
        return appFrozenEnabled;
    }

    public static boolean isScreenSharingProtected() {
        if (screenSharingProtection == null) {
            screenSharingProtection = OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.screen_sharing_protection");
        }
        return screenSharingProtection.booleanValue();
    }


    /**
     * Checked through RegionFeatureUtils.isEnabled on each call and not cached.
     */
    public static boolean isTaskbarEnabled(Context context) {
        return RegionFeatureUtils.isEnabled(context.getContentResolver(), "com.android.launcher.TASKBAR_ENABLE");
    }

    /** Runtime permission groups of Android 12 (S): nearby devices, background camera/audio, sensor toggles. */
    public static boolean supportsRuntimePermissionsV2() {
        // S is API 31, TIRAMISU is 33 and UPSIDE_DOWN_CAKE is 34. On an API 33 device, this check
        // and supportsMediaPermissions are true while supportsUserSelectedMedia is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Media and notification permissions of Android 13 (T). */
    public static boolean supportsMediaPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** Partial (user-selected) photo access of Android 14 (U). */
    public static boolean supportsUserSelectedMedia() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /** A named on/off switch; its state is read from the device each time it is asked. */
    public interface FeatureSwitch {
        /**
         * Every registry switch takes a Context. Flag-backed switches ignore it, but region and
         * package-manager switches call methods on it, so it must not be null.
         */
        boolean isEnabled(Context context);
    }

    /**
     * The named switches: device features, region settings or the flags above. An unknown name
     * gives null.
     */
    public static final class PermissionSwitchRegistry {
        /**
         * Filled once in the static block and afterwards read only through getSwitch.
         */
        private static final Map<String, FeatureSwitch> SWITCHES = new HashMap<>();

        static {
            // These two wrap lazily cached flags, so their answer is fixed after the first query,
            // unlike the region and package-manager switches below.
            SWITCHES.put("screen_share_protect", context -> isScreenSharingProtected());
            SWITCHES.put("ecm_control", context -> isEcmManagerEnabled());
            // Uses the same key as recommendIgnoredEnabled, but reads it live here instead of from
            // init's snapshot.
            SWITCHES.put("recommend_ignored", context -> RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.recommend_ignored_enable", false));
            SWITCHES.put("write_calendar_only", context -> RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.write_calendar_only", false));
            SWITCHES.put("sensitive_permissions_control", context -> RegionFeatureUtils.getBoolean(context.getContentResolver(), "com.oplus.securitypermission.sensitive_permissions_control", false));
            // Vendor system features checked through the Context's PackageManager on each call.
            SWITCHES.put("satellite_sms", context -> context.getPackageManager().hasSystemFeature("oplus.software.satellite_sms"));
            SWITCHES.put("preload_layout", context -> context.getPackageManager().hasSystemFeature("oplus.software.preload_layout"));
        }

        /**
         * Keys match exactly and are case-sensitive, so ECM_CONTROL gives null while ecm_control
         * gives the ECM switch.
         */
        public static FeatureSwitch getSwitch(String name) {
            return SWITCHES.get(name);
        }
    }
}

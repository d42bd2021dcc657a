/*
 * Process-wide singleton that answers device configuration questions for default-app setup.
 * getInstance creates it once from the application context, and the constructor reads a system
 * feature and several system properties a single time, so later property changes are not seen
 * until the process restarts. The rsa checks compare the cached "ro.oplus.rsa" value
 * case-insensitively against string resources, in two groups of three. Static helpers keep boolean
 * flags in a private SharedPreferences file, independent of the instance.
 */
package app.defaults2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

import com.oplus.securitypermission.R;

import braveria.BraveRiaHelper;

public class DefaultAppChecker {
    private static DefaultAppChecker instance;

    private Context context;

    private String clientIdBase = "";
    private int firstBootFlag;
    private boolean rsa3Supported = false;
    private boolean premierTier = false;
    private int browserExperiment;

    private String rsaProp = "";

    public static boolean getWebSearchFlag(Context context, String key, boolean defaultVal) {
        // Returns defaultVal when the key was never stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences("dafault_app_web_search", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultVal);
    }

    public static DefaultAppChecker getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the cached singleton does not hold on to an
            // activity.
            instance = new DefaultAppChecker(context.getApplicationContext());
        }
        return instance;
    }

    private DefaultAppChecker(Context context) {
        this.context = context;
        premierTier = context.getPackageManager().hasSystemFeature("com.google.android.feature.PREMIER_TIER");
        clientIdBase = SystemProperties.get("ro.com.google.clientidbase.ms", "");
        browserExperiment = SystemProperties.getInt("persist.sys.q.default.exp.browser", 0);
        firstBootFlag = SystemProperties.getInt("oplus.device.firstboot", 0);
        rsa3Supported = SystemProperties.getBoolean("ro.oplus.rsa3.support", false);
        rsaProp = SystemProperties.get("ro.oplus.rsa", "");
    }

    public static void setWebSearchFlag(Context context, String key, boolean val) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dafault_app_web_search", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, val);
        // apply() writes to disk asynchronously, but getWebSearchFlag sees the new value at once.
        editor.apply();
    }

    public boolean isFirstBoot() {
        // Only exactly 1 counts; a missing property reads as 0 and so as not first boot.
        return firstBootFlag == 1;
    }

    public boolean isAnyOfGroupOne() {
        // Short-circuits on the first match; each check re-reads its string resource.
        return isRsaMatchA() || isRsaMatchB() || isRsaMatchC();
    }

    public boolean isRsaMatchA() {
        return context.getString(R.string.rsa_a).equalsIgnoreCase(rsaProp);
    }

    public boolean isRsaMatchB() {
        return context.getString(R.string.rsa_b).equalsIgnoreCase(rsaProp);
    }

    public boolean isRsaMatchC() {
        return context.getString(R.string.rsa_c).equalsIgnoreCase(rsaProp);
    }
    public boolean isAnyOfGroupTwo() {
        return isRsaMatchD() || isRsaMatchE() || isRsaMatchF();
    }

    public boolean isRsaMatchD() {
        return context.getString(R.string.rsa_d).equalsIgnoreCase(rsaProp);
    }

    public boolean isRsaMatchE() {
        return context.getString(R.string.rsa_e).equalsIgnoreCase(rsaProp);
    }

    public boolean isRsaMatchF() {
        return context.getString(R.string.rsa_f).equalsIgnoreCase(rsaProp);
    }

    public boolean isClientIdMatch() {
        // Checked on every call rather than cached, so a change in BraveRiaHelper takes effect
        // immediately.
        if(BraveRiaHelper.isBraveRiaEnabled()) {
            return false;
        }
        return context.getString(R.string.os_clientid_store_create).equalsIgnoreCase(clientIdBase);
    }


    public boolean isRsa3Supported() {
        if(BraveRiaHelper.isBraveRiaEnabled()) {
            return false;
        }
        return rsa3Supported;
    }


}

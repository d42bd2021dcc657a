/*
 * Policy for permissions outside the high-risk set: a package is prompted about a given permission
 * at most once per calendar day. The last prompt date for each package and permission lives in the
 * static in-memory lowPolicyRecords map, which isRejectNeeded reads and onRejected writes, so the
 * limit resets when the process restarts. Prompt text is built on the main thread, with a
 * dedicated message for SMS sending on devices with more than one SIM.
 */
package app.rejectpolicy;

import com.oplus.securitypermission.R;
import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.log.Logger2;
import permission.control.EventRecorder;
import permission.control.RejectNotifier;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LowRejectPolicy extends RejectPolicy {
    private final String tag = "LowRejectPolicy";

    /**
     * Maps package name to a per-permission date string in yyyy-MM-dd form; every instance shares
     * it.
     */
    static HashMap<String, RecordEntry<String>> lowPolicyRecords
            = new HashMap<>();

    public LowRejectPolicy(Context context, String packageName, String permission, String extra) {
        super(context, packageName, permission, extra);
    }

    private String buildPromptText() {
        String content = null;
        try {
            // SMS sending on a dual-SIM device with several cards gets its own message without
            // labels. Every other case formats the app and permission labels. A label failure
            // skips the report and returns null.
            if (Manifest.permission.SEND_SMS.equals(permission)
                    && EventRecorder.isDualSimDevice(context)
                    && EventRecorder.hasMultipleSimCards(context)) {
                content = context.getResources().getString(R.string.sms_has_more_sim);
            } else {
                String permissionLabel = PermissionRejectPromptManager
                        .getPermissionLabel(context, permission);
                content = context.getResources().getString(R.string.oppo_permission_reject_tips2,
                        getAppLabel(), permissionLabel);
            }
            reportOperation(3);
        } catch (Exception e) {
            Logger2.errorWithTag(tag, e.getMessage());
        }
        return content;
    }

    /**
     * Uses the default time zone and locale. Two calls on the same local day give equal strings,
     * which is what checkDailyReject compares.
     */
    private String formatToday() {
        final Date now = Calendar.getInstance().getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        return dateFormat.format(now);
    }

    public boolean checkDailyReject(String packageName, String permission) {
        RecordEntry<String> record = lowPolicyRecords.get(packageName);
        // With no record for the package, or none for this permission, the prompt is allowed.
        if (record == null || record.valuesByPermission.get(permission) == null) {
            return true;
        }

        String dayTime = record.valuesByPermission.get(permission);
        RejectLog.log("dayTime record : " + dayTime + "currentTime : " + formatToday());
        // Example: a date stored earlier today equals today's string, so time is false and the
        // operation 3 report is sent. A date stored yesterday differs, so the prompt is allowed.
        boolean time = !TextUtils.equals(formatToday(), dayTime);
        if (!time) {
            reportOperation(3);
        }
        return time;
    }

    public void recordDailyReject(String packageName, String permission) {
        RecordEntry<String> record = lowPolicyRecords.get(packageName);
        if (record == null) {
            record = new RecordEntry<>();
            record.key = packageName;
        }
        // Overwrites any earlier date for this permission, keeping one entry per package.
        record.valuesByPermission.put(permission, formatToday());
        lowPolicyRecords.put(packageName, record);
    }

    @Override
    public boolean showRejectPrompt() {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Context packageContext = EventRecorder.getPackageContext(context, packageName);
                        RejectNotifier
                                .showRejectNotice(buildPromptText(),
                                        packageName, permission,
                                        packageContext);
                    }
                });
        return true;
    }

    @Override
    public boolean isRejectNeeded(String packageName, String permission, String extra) {
        // A floating-window request flagged ChildWindow is never prompted, and handleRejectRequest
        // then skips recording it too.
        if (permission.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW) && extra.equals("ChildWindow")) {
            return false;
        }
        return checkDailyReject(packageName, permission);
    }

    @Override
    public void onRejected(String packageName, String permission, String extra) {
        recordDailyReject(packageName, permission);
    }
}

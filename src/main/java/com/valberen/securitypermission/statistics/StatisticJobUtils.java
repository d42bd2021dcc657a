/*
 * Sends daily usage statistics to Analytics through two periodic JobServices. scheduleJob picks
 * the full ReportJobService when RegionUtils.isDomestic() is true, and otherwise
 * ReportExpJobService, which only sends sensitive-app stats. Each job is scheduled once under a
 * fixed ID in the package's JobScheduler namespace and runs every 24 hours while the device is
 * idle. On start, a job checks ReportCondition, hands the report work to TaskDispatcher and
 * returns at once. Each report helper reads settings or shared preferences and emits one event,
 * and reportControlledAppCount also throttles itself to once per 24 hours with a stored timestamp.
 */
package com.valberen.securitypermission.statistics;

import android.annotation.NonNull;
import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import app.blockrecord.ControlledAppInfoManager;

import app.notice.SwitchReporter;

import app.screenshare.ScreenShareProtectUtils;

import app.region.RegionUtils;
import app.util.ReportCondition;
import app.util.TaskDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.whitelist2.LockScreenAppRegistry;

import analytics.Analytics;

import app.log.Logger2;

import permission3.AccelerationPermissionUtils;

import permission.ui.DateFormatter;

import recommend.PermissionRecommendSettings;


public class StatisticJobUtils {
    public static class ReportJobService extends JobService {
        /**
         * Reports run in this order on the dispatcher thread; an exception from one leaves the
         * later ones in the list unsent for this run.
         */
        private static void reportAllStatistics(Context context) {
            // app control center switch data report
            reportMaliciousComponentSwitch(context);
            // application control center risk data
            reportControlCenterRiskTask(context);
            // permission dialog data report
            reportPermissionDialogTask(context);
            // record settings data report
            reportRecordSettingsTask(context);
            // recommend config data report
            reportRecommendConfigTask(context);
            AccelerationPermissionUtils.reportStatistics(context);
            // screen share protect app data report
            ScreenShareProtectUtils.reportSensitiveAppStats(context);
        }

        @Override
        public boolean onStartJob(JobParameters params) {
            Context context = getApplicationContext();
            if (!ReportCondition.isSatisfied(context)) {
                // Returning false without doing any work skips only this run; the periodic job
                // fires again at the next interval.
                return false;
            }
            // Returning false marks the job finished as soon as the reports are queued; they keep
            // running on TaskDispatcher, and no jobFinished call follows.
            TaskDispatcher.instance.execute(() -> reportAllStatistics(context));
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // False asks JobScheduler not to reschedule the stopped run; the periodic schedule
            // still stands.
            return false;
        }
    }

    /**
     * Job for the non-domestic path: it runs the same condition check but sends only the
     * sensitive-app stats.
     */
    public static class ReportExpJobService extends JobService {
        private static void reportStatistics(Context context) {
            // screen share protect app data report
            ScreenShareProtectUtils.reportSensitiveAppStats(context);
        }

        @Override
        public boolean onStartJob(JobParameters params) {
            Context context = getApplicationContext();
            if (!ReportCondition.isSatisfied(context)) {
                return false;
            }
            // As in ReportJobService, the job counts as finished once the work is queued.
            TaskDispatcher.instance.execute(() -> reportStatistics(context));
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }

    static void reportControlCenterRiskTask(Context context) {
        // report controlled app count
        reportControlledAppCount(context);
    }

    static void reportPermissionDialogTask(Context context) {
        // report permission dialog switch(opened or disabled)
        reportPermissionDialogSwitch(context);
    }

    static void reportRecordSettingsTask(Context context) {
        // report record settings data
        reportRecordSettingsSwitch(context);
    }

    static void reportRecommendConfigTask(Context context) {
        // report recommend config data
        reportRecommendConfigSwitch(context);
    }

    /**
     * Reads the secure setting without a default, so when it has never been written getInt throws
     * SettingNotFoundException, no event is sent, and only the message is logged.
     */
    public static void reportMaliciousComponentSwitch(@NonNull Context context) {
        try {
            int value = Settings.Secure.getInt(
                    context.getContentResolver(), "block_malicious_component_switch");
            Map<String, String> params = new HashMap<>();
            params.put("total_switch", String.valueOf(value));
            params.put("type", "timing");
            Analytics.reportEvent(context, "20092",
                    "2009204",
                    "application_control_center_total_switch_update",
                    params);
        } catch (Settings.SettingNotFoundException e) {
            Logger2.info("StatisticJobUtils", e.getMessage());
        }
    }

    private static void reportControlledAppCount(@NonNull Context context) {
        long curMillis = System.currentTimeMillis();
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("application_control_center", Context.MODE_PRIVATE);
        long preMillis = sharedPreferences.getLong("last_report_time", 0);
        // The 24-hour window is 86,400,000 ms, which fits in int arithmetic. Math.abs makes a
        // stored time in the future count as recent too: with preMillis 1,000 ms ahead of
        // curMillis the difference is 1,000, below the window, so nothing is reported.
        if (Math.abs(curMillis - preMillis) < 24 * 3600 * 1000) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        SharedPreferences controlledAppPref = context.getSharedPreferences(
                "controlled_app_info", Context.MODE_PRIVATE);
        // Each key in the controlled_app_info preferences counts as one controlled app; the stored
        // values are not read.
        Set<String> controlledAppSet = controlledAppPref.getAll().keySet();
        Map<?, ?> riskApps =
                ControlledAppInfoManager.getRiskApps(context, null, false);
        int controlledAppCount = controlledAppSet.size();
        // The not-controlled count is risk apps minus controlled keys, so 10 risk apps and 4 keys
        // give 6; with more keys than risk apps the result goes negative, for example 3 and 5 give
        // -2.
        params.put("not_controlled_app_count",
                (riskApps.size() - controlledAppCount) + "");
        params.put("controlled_app_count", controlledAppCount + "");
        Analytics.reportEvent(context, "20092",
                "2009204",
                "control_center_risk_data_count",
                params);

        // The timestamp is written only after the event is sent, so a run that throws earlier
        // tries again on the next job; apply() commits the write asynchronously.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("last_report_time", curMillis);
        editor.apply();
    }

    public static void reportControlCenterOperation(Context context, int infoOperation, String infoSource) {
        // Operations are reported only while DateFormatter.isSensitiveControlEnabled returns true.
        if (!DateFormatter.isSensitiveControlEnabled(context)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("control_center_operation_type", infoOperation + "");
        params.put("control_center_operation_source", infoSource);
        Analytics.reportEvent(context, "20092",
                "2009204",
                "app_control_center_operation",
                params);
    }

    private static void reportPermissionDialogSwitch(Context context) {
        Map<String, String> params = new HashMap<>();
        // Falls back to 0 when the global setting is missing, unlike the secure read in
        // reportMaliciousComponentSwitch, which throws.
        int state = Settings.Global.getInt(context.getContentResolver(), "perm_recommend_on", 0);
        params.put("switch", String.valueOf(state));
        params.put("isStatic", "1");
        Analytics.track(context, "2009204", "QX_permission_dialog_merged_key", params);
    }

    private static void reportRecommendConfigSwitch(Context context) {
        // Each switch state is sent as "1" or "0", followed by the fixed argument "3".
        SwitchReporter.create(context, "perms_recommend_config")
                .reportRecommendSwitch(
                        PermissionRecommendSettings.isPrimarySwitchOn(context) ? "1" : "0",
                        PermissionRecommendSettings.isSecondarySwitchOn(context) ? "1" : "0",
                        "3");
    }

    private static void reportRecordSettingsSwitch(Context context) {
        Map<String, String> params = new HashMap<>();
        // Adds one parameter per non-empty label, named label plus "_record", so a label camera
        // gives camera_record. A missing setting reads as 1, and repeated labels write the same
        // key once.
        for (String prefix : LockScreenAppRegistry.getPermissionLabels().values()) {
            if (!TextUtils.isEmpty(prefix)) {
                int switchStats = Settings.System.getInt(context.getContentResolver(),
                        prefix + "_record", 1);
                params.put(prefix + "_record", String.valueOf(switchStats));
            }
        }
        params.put("isStatic", "1");
        Analytics.track(context, "KVEvent", "QX_record_setting_new_switch_status", params);
    }

    /**
     * Schedules the daily statistics: all reports on the domestic build, only the sensitive-app
     * stats elsewhere.
     */
    public static void scheduleJob(Context context) {
        if (RegionUtils.isDomestic()) {
            scheduleJob(context, 2024122200, ReportJobService.class);
        } else {
            scheduleReportExpJob(context);
        }
    }

    public static void scheduleReportExpJob(Context context) {
        scheduleJob(context, 2024122300, ReportExpJobService.class);
    }

    @SuppressLint("NewApi")
    private static void scheduleJob(Context context, int jobId, Class<?> jobService) {
        // Nothing is scheduled when the context's user ID is 999.
        if (context.getUserId() == 999) {
            return;
        }
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // A pending job with this ID is left as it is, so repeated calls don't reset its period.
        JobInfo pendingJob = jobScheduler.forNamespace(context.getPackageName()).getPendingJob(jobId);
        if (pendingJob != null) {
            return;
        }

        ComponentName componentName = new ComponentName(context, jobService);
        long interval = 24 * 3600 * 1000;
        // setRequiresDeviceIdle holds each run until the device is idle, on top of the 24-hour
        // period.
        JobInfo jobInfoObj = new JobInfo.Builder(jobId, componentName)
                .setPeriodic(interval)
                .setRequiresDeviceIdle(true)
                .build();
        // Scheduling uses the same package-named namespace that getPendingJob searched, so later
        // calls find this job and return early.
        int result = context.getSystemService(JobScheduler.class)
                .forNamespace(context.getPackageName())
                .schedule(jobInfoObj);
        // Any other result is only logged, with no retry.
        if (result != JobScheduler.RESULT_SUCCESS) {
            Logger2.debug("StatisticJobUtils", "schdule timing report data task fail");
        }
    }
}

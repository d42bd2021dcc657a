package com.valberen.securitypermission.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.provider.Settings;

import com.oplus.securitypermission.AppStart;
import com.oplus.settings.OplusSettings;
import com.valberen.securitypermission.appcontrolcenter.view.PhoneManagerProvider;
import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.screenshareprotect.InstalledPackagesHost;
import com.valberen.securitypermission.screenshareprotect.ProjectionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pritenix.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobNamespaceHost.class, InstalledPackagesHost.class, ProjectionHost.class})
public class StatisticJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void theDomesticDailyJobReportsTheControlCentreAndDialogSettingsOnceSetupIsComplete() throws Exception {
        ShadowSystemProperties.override("ro.oplus.regionmark", "CN");
        StatisticJobUtils.scheduleJob(app);
        JobInfo job = app.getSystemService(JobScheduler.class).forNamespace(app.getPackageName()).getPendingJob(2024122200);
        assertEquals(StatisticJobUtils.ReportJobService.class.getName(), job.getService().getClassName());
        assertEquals(24 * 3600 * 1000L, job.getIntervalMillis());
        assertTrue(job.isRequireDeviceIdle());

        Settings.Secure.putInt(resolver, "block_malicious_component_switch", 1);
        Settings.Global.putInt(resolver, "perm_recommend_on", 1);
        InstalledApps.app("com.example.maps", "com.example.maps", 0, 0, 0, null);
        InstalledApps.app("com.example.diary", "com.example.diary", 0, 0, 0, null);
        PhoneManagerProvider.install(List.of("com.example.maps", "com.example.diary"), Map.of());
        app.getSharedPreferences("controlled_app_info", 0).edit().putStringSet("com.example.maps", Set.of("x")).commit();
        JobService service = Robolectric.buildService(StatisticJobUtils.ReportJobService.class).create().get();
        service.onStartJob(null);
        Thread.sleep(500);
        assertEquals(0, events().size());

        Settings.Global.putInt(resolver, "device_provisioned", 1);
        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        service.onStartJob(null);
        InstalledApps.waitFor(() -> events().stream().anyMatch(e -> e.contains("QX_record_setting_new_switch_status")));
        List<String> events = events();
        assertTrue(events.toString(), events.contains("eventId=application_control_center_total_switch_update, params={total_switch=1, type=timing}"));
        assertTrue(events.toString(), events.contains("eventId=control_center_risk_data_count, params={controlled_app_count=1, not_controlled_app_count=1}"));
        assertTrue(events.toString(), events.contains("eventId=QX_permission_dialog_merged_key, params={isStatic=1, switch=1}"));
    }

    @Test
    public void theOverseasJobReportsTheScreenShareSwitchAndTheSensitiveAppsChoices() throws Exception {
        AppStart.settled();  // with the feature off, the start's screen-share step deletes the page's settings
        StatisticJobUtils.scheduleJob(app);
        JobInfo job = app.getSystemService(JobScheduler.class).forNamespace(app.getPackageName()).getPendingJob(2024122300);
        assertEquals(StatisticJobUtils.ReportExpJobService.class.getName(), job.getService().getClassName());

        Settings.Global.putInt(resolver, "device_provisioned", 1);
        Settings.Secure.putInt(resolver, "user_setup_complete", 1);
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.screen_sharing_protection", true);
        // The app's start has read the feature before it was set.
        ReflectionHelpers.setStaticField(FeatureFlags.class, "screenSharingProtection", null);
        InstalledApps.app("com.example.bank", "com.example.bank", 0, 0, 0, null);
        InstalledApps.app("com.example.wallet", "com.example.wallet", 0, 0, 0, null);
        OplusSettings.writeConfigString(app, "securepay/protectedapp.xml", 0,
                "<list><item pkg=\"com.example.bank\"/><item pkg=\"com.example.wallet\"/></list>");
        Settings.Secure.putString(resolver, "screen_share_protect_sensitive_app", "com.example.bank,com.example.wallet#off");
        Settings.Secure.putInt(resolver, "screen_sharing_protection", 0);
        Robolectric.buildService(StatisticJobUtils.ReportExpJobService.class).create().get().onStartJob(null);
        InstalledApps.waitFor(() -> events().stream().anyMatch(e -> e.contains("QX_screen_share_sensitive_app")));
        List<String> events = events();
        assertTrue(events.toString(), events.contains("eventId=QX_screen_share_switch, params={switch=0}"));
        assertTrue(events.toString(), events.contains(
                "eventId=QX_screen_share_sensitive_app, params={allow_packages=" + sha256("com.example.bank")
                        + ", reject_packages=" + sha256("com.example.wallet") + "}"));
    }

    /** The events handed to the statistics SDK, from "eventId=" on, with their parameters in key order. */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("AgentManager").stream()
                .map(l -> l.msg.substring(l.msg.indexOf("eventId=")).replaceAll("\\)$", ""))
                .map(StatisticJobTest::sortParams).toList();
    }

    private static String sortParams(String event) {
        int open = event.indexOf("params={");
        if (open < 0) return event;
        String body = event.substring(open + 8, event.length() - 1);
        String sorted = body.isEmpty() ? "" : String.join(", ", new java.util.TreeSet<>(List.of(body.split(", "))));
        return event.substring(0, open) + "params={" + sorted + "}";
    }

    /** Reports carry package names as their SHA-256 in hex. */
    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}

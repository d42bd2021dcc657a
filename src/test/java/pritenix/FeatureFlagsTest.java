package pritenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.valberen.securitypermission.permission.InstalledApps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import app.jaltalor.PermissionConstants;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {

    @Test
    public void switchesAndListsFollowDeviceFeaturesAndRegionSettings() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();

        FeatureFlags.FeatureSwitch satellite = FeatureFlags.PermissionSwitchRegistry.getSwitch("satellite_sms");
        assertFalse(satellite.isEnabled(context));
        shadowOf(context.getPackageManager()).setSystemFeature("oplus.software.satellite_sms", true);
        assertTrue(satellite.isEnabled(context));

        String calendarKey = "com.oplus.securitypermission.write_calendar_only";
        FeatureFlags.FeatureSwitch calendar = FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only");
        assertFalse(calendar.isEnabled(context));
        Settings.Global.putString(resolver, calendarKey, "true");
        assertTrue(calendar.isEnabled(context));
        Settings.Global.putString(resolver, calendarKey, "0");
        assertFalse(calendar.isEnabled(context));
        Settings.Global.putString(resolver, calendarKey, "maybe");
        assertFalse(calendar.isEnabled(context));

        assertNull(FeatureFlags.PermissionSwitchRegistry.getSwitch("no_such_switch"));

        assertEquals(Collections.emptyList(), FeatureFlags.getFloatWindowAllowList(context));
        Settings.Global.putString(resolver, "com.oplus.securityPermission.set_float_window.allow", " com.a, com.b,,");
        assertEquals(Arrays.asList("com.a", "com.b"), FeatureFlags.getFloatWindowAllowList(context));
    }

    @Test
    public void permissionBitsFollowTheColumnsOfThePermissionTable() {
        assertEquals(1L, PermissionConstants.getPermissionMask("android.permission.CALL_PHONE"));
        assertEquals(1L << 14, PermissionConstants.getPermissionMask("android.permission.ACCESS_FINE_LOCATION"));
        assertEquals(1L << 42, PermissionConstants.getPermissionMask("oplus.permission.PIN_SHORTCUT"));
        assertEquals(0L, PermissionConstants.getPermissionMask("android.permission.INTERNET"));

        assertEquals(Arrays.asList("android.permission.CAMERA"), PermissionConstants.getRevocablePermissions(Arrays.asList(
                "android.permission.CAMERA", "android.permission.READ_MMS", "oplus.permission.PIN_SHORTCUT",
                "com.android.permission.SEND_BEIDOU_SMS")));

        Context context = RuntimeEnvironment.getApplication();
        InstalledApps.app("com.example.app", null, 0, 0, 0,
                new String[]{"android.permission.CAMERA", "android.permission.INTERNET", "android.permission.CALL_PHONE"});
        assertEquals(Arrays.asList("android.permission.CALL_PHONE", "android.permission.CAMERA"),
                PermissionConstants.getPermissionList(context, "com.example.app"));
        assertEquals(Collections.emptyList(), PermissionConstants.getPermissionList(context, "com.example.missing"));
    }
}

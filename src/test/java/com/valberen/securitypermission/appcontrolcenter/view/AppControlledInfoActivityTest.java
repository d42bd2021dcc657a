package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oplus.securitypermission.R;

import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.permission4.PrivacyProtectUtils;

@RunWith(RobolectricTestRunner.class)
public class AppControlledInfoActivityTest {
    /** The personal information protected from the app (its privacy protection bits) shows under "Protected personal information". */
    @Test
    public void showsTheInformationProtectedFromTheApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        InstalledApps.makeControlled();
        PrivacyProtectUtils.updatePermissionState(app, "sms", InstalledApps.MAPS, true);
        PrivacyProtectUtils.updatePermissionState(app, "call", InstalledApps.MAPS, true);
        AppControlledInfoActivity activity = Robolectric.buildActivity(AppControlledInfoActivity.class,
                new Intent(app, AppControlledInfoActivity.class).putExtra("package_name", InstalledApps.MAPS)).setup().get();

        LinearLayout shown = activity.findViewById(R.id.asc_protected_list);
        InstalledApps.waitFor(() -> shown.getChildCount() > 0);
        assertEquals(2, shown.getChildCount());
        assertEquals("Call logs", ((TextView) shown.getChildAt(0)).getText().toString());
        assertEquals("Messages", ((TextView) shown.getChildAt(1)).getText().toString());
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.oplus.securitypermission.R;

import com.valberen.securitypermission.permission.InstalledApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppBlockInfoActivityTest {
    /** Opened as the blocked-app list opens it; the records load in the background, after the page's first bind. */
    private static AppBlockInfoActivity open() {
        InstalledApps.makeControlled();
        InstalledApps.blockRecords();
        Intent intent = new Intent("com.oplus.safe.permission.AppBlockInfoActivity")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("package_name", InstalledApps.MAPS);
        return Robolectric.buildActivity(AppBlockInfoActivity.class, intent).setup().get();
    }

    @Test
    public void firstOpenShowsTheWeekChartAndLastBlockedTime() throws InterruptedException {
        AppBlockInfoActivity activity = open();
        RecyclerView list = InstalledApps.page(activity).getListView();
        String lastBlocked = "Last blocked: " + new SimpleDateFormat("MM/dd HH:mm").format(new Date(InstalledApps.LATEST));
        InstalledApps.waitFor(() -> list.findViewById(R.id.summary) != null
                && lastBlocked.equals(((TextView) list.findViewById(R.id.summary)).getText().toString()));

        // seven days, oldest first: two blocks today, one two days ago
        ViewGroup chart = (ViewGroup) ((ViewGroup) list.findViewById(R.id.header_chart)).getChildAt(0);
        assertEquals(7, chart.getChildCount());
        assertEquals("2", count(chart, 6));
        assertEquals("1", count(chart, 4));
        assertEquals("0", count(chart, 5));
    }

    @Test
    public void uninstallRemovesTheApp() throws InterruptedException {
        AppBlockInfoActivity activity = open();
        PackageManager pm = activity.getPackageManager();
        activity.findViewById(R.id.uninstall_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the package manager deletes the package, then answers the page's observer
        shadowOf(pm).doPendingUninstallCallbacks();

        assertThrows(PackageManager.NameNotFoundException.class, () -> pm.getPackageInfo(InstalledApps.MAPS, 0));
        assertTrue(activity.isFinishing());
    }

    private static String count(ViewGroup chart, int day) {
        return ((TextView) ((ViewGroup) chart.getChildAt(day)).getChildAt(0)).getText().toString();
    }
}

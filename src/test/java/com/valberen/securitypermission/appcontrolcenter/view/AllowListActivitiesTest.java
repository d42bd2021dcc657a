package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oplus.securitypermission.R;

import org.junit.Before;
import permission.ui.WhiteListViewModelStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AllowListActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void riskyApps() {
        install("com.example.maps", "Maps", 0);
        install("com.example.diary", "Diary", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.safe", "Safe", 0);
        PhoneManagerProvider.install(List.of("com.example.maps", "com.example.diary", "com.example.system"),
                Map.of("com.example.diary", 5L));
        // The pages share one view model until the allowed page is closed: each test starts without it.
        WhiteListViewModelStore.getInstance().resetViewModel();
    }

    @Test
    public void notAllowedPageListsRiskyAppsOffTheAllowlistAndAddsTheSelectedOnes() throws Exception {
        ActivityController<NotAllowedAppActivity> controller = Robolectric.buildActivity(NotAllowedAppActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.asc_app_list);
        waitFor(() -> titles(list).equals(List.of("Maps")));
        Button add = controller.get().findViewById(R.id.asc_app_list_button);
        assertTrue(!add.isEnabled());

        list.getChildAt(0).performClick();
        assertTrue(add.isEnabled());
        add.performClick();
        assertTrue(controller.get().isFinishing());
        waitFor(() -> PhoneManagerProvider.ALLOWED.containsKey("com.example.maps"));
    }

    @Test
    public void allowedPageListsTheAllowlistAndRemovesTheAppsSelectedInEditMode() throws Exception {
        ActivityController<AllowedAppActivity> controller = Robolectric.buildActivity(AllowedAppActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.asc_app_list);
        waitFor(() -> titles(list).equals(List.of("Diary")));

        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        Button remove = controller.get().findViewById(R.id.asc_app_list_button);
        assertTrue(remove.isShown() && remove.isEnabled());
        remove.performClick();
        waitFor(() -> PhoneManagerProvider.ALLOWED.isEmpty());
        waitFor(() -> titles(list).isEmpty());
        assertTrue(controller.get().findViewById(R.id.asc_app_list_empty).isShown());
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}

package com.valberen.securitypermission.appcontrolcenter.view;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oplus.securitypermission.R;

import com.valberen.securitypermission.permission.InstalledApps;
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

@RunWith(RobolectricTestRunner.class)
public class AllowListActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void riskyApps() {
        InstalledApps.app("com.example.maps", "Maps", 0, 0, 0, null);
        InstalledApps.app("com.example.diary", "Diary", 0, 0, 0, null);
        InstalledApps.app("com.example.system", "System", 0, ApplicationInfo.FLAG_SYSTEM, 0, null);
        InstalledApps.app("com.example.safe", "Safe", 0, 0, 0, null);
        PhoneManagerProvider.install(List.of("com.example.maps", "com.example.diary", "com.example.system"),
                Map.of("com.example.diary", 5L));
        // The pages share one view model until the allowed page is closed: each test starts without it.
        WhiteListViewModelStore.getInstance().resetViewModel();
    }

    @Test
    public void notAllowedPageListsRiskyAppsOffTheAllowlistAndAddsTheSelectedOnes() throws Exception {
        ActivityController<NotAllowedAppActivity> controller = Robolectric.buildActivity(NotAllowedAppActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.asc_app_list);
        InstalledApps.waitFor(() -> titles(list).equals(List.of("Maps")));
        Button add = controller.get().findViewById(R.id.asc_app_list_button);
        assertTrue(!add.isEnabled());

        list.getChildAt(0).performClick();
        assertTrue(add.isEnabled());
        add.performClick();
        assertTrue(controller.get().isFinishing());
        InstalledApps.waitFor(() -> PhoneManagerProvider.ALLOWED.containsKey("com.example.maps"));
    }

    @Test
    public void allowedPageListsTheAllowlistAndRemovesTheAppsSelectedInEditMode() throws Exception {
        ActivityController<AllowedAppActivity> controller = Robolectric.buildActivity(AllowedAppActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.asc_app_list);
        InstalledApps.waitFor(() -> titles(list).equals(List.of("Diary")));

        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        Button remove = controller.get().findViewById(R.id.asc_app_list_button);
        assertTrue(remove.isShown() && remove.isEnabled());
        remove.performClick();
        InstalledApps.waitFor(() -> PhoneManagerProvider.ALLOWED.isEmpty());
        InstalledApps.waitFor(() -> titles(list).isEmpty());
        assertTrue(controller.get().findViewById(R.id.asc_app_list_empty).isShown());
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }
}

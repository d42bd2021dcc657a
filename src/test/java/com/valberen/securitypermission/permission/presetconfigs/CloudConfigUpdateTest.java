package com.valberen.securitypermission.permission.presetconfigs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.valberen.securitypermission.permission.InstalledApps;
import com.valberen.securitypermission.permission.suggestpermission.SuggestPermissionUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.jaltalor.JaltaLorXMLUtil;
import permission2.PermissionContract;
import pritenix.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigUpdateTest {
    private static final String LIST = "<list>"
            + "<suggest_permission pkg_name=\"com.example.maps\" accept=\"8\" reject=\"1\" prompt=\"2\"/>"
            + "<suggest_permission pkg_name=\"com.example.broken\" accept=\"8\"/>"
            + "<preset_premission_config permission_name=\"android.permission.READ_CALL_LOG\" status=\"0\"/>"
            + "<preset_premission_config permission_name=\"android.permission.READ_CONTACTS\" status=\"1\"/>"
            + "<preset_premission_config permission_name=\"android.permission.READ_SMS\" status=\"2\"/>"
            + "<preset_premission_config permission_name=\"android.permission.UNKNOWN\" status=\"0\"/>"
            + "</list>";

    @Test
    public void fanOutStartsBothServicesWhichStoreTheSuggestRowsAndThePresetMasks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudConfigProvider.install("safe_suggest_permission_list", LIST);
        shadowOf(app.getPackageManager()).setSystemFeature("oplus.software.permission_intercept_enabled", true);
        FeatureFlags.init(app);

        JaltaLorXMLUtil.runAllUpdatesAsync(app);
        List<Intent> started = new ArrayList<>();
        InstalledApps.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
            return started.stream().anyMatch(i -> is(i, PresetPermissionUpdateService.class));
        });
        Intent suggest = started.stream().filter(i -> is(i, SuggestPermissionUpdateService.class)).findFirst().get();
        Intent preset = started.stream().filter(i -> is(i, PresetPermissionUpdateService.class)).findFirst().get();

        run(Robolectric.buildService(SuggestPermissionUpdateService.class, suggest).create().get(), suggest);
        run(Robolectric.buildService(PresetPermissionUpdateService.class, preset).create().get(), preset);

        try (Cursor c = app.getContentResolver().query(PermissionContract.SUGGEST_PERMISSION_URI,
                new String[]{"pkg_name", "suggest_accept", "suggest_reject", "suggest_prompt"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("com.example.maps", c.getString(0));
            assertEquals(8, c.getLong(1));
            assertEquals(1, c.getLong(2));
            assertEquals(2, c.getLong(3));
        }
        SharedPreferences prefs = app.getSharedPreferences("preset_permission", 0);
        assertEquals(1L << 1, prefs.getLong("accept", -1));
        assertEquals(1L << 3, prefs.getLong("reject", -1));
        assertEquals(1L << 5, prefs.getLong("prompt", -1));
    }

    /** A downloaded list with a record that does not parse leaves the stored suggestions as they are. */
    @Test
    public void aListThatDoesNotParseKeepsTheStoredSuggestions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues stored = new ContentValues();
        stored.put("pkg_name", "com.example.maps");
        stored.put("suggest_accept", 8L);
        stored.put("suggest_reject", 1L);
        stored.put("suggest_prompt", 2L);
        app.getContentResolver().insert(PermissionContract.SUGGEST_PERMISSION_URI, stored);
        CloudConfigProvider.install("safe_suggest_permission_list", "<list><suggest_permission "
                + "pkg_name=\"com.example.maps\" accept=\"abc\" reject=\"1\" prompt=\"2\"/></list>");

        Intent suggest = new Intent(app, SuggestPermissionUpdateService.class);
        run(Robolectric.buildService(SuggestPermissionUpdateService.class, suggest).create().get(), suggest);

        try (Cursor c = app.getContentResolver().query(PermissionContract.SUGGEST_PERMISSION_URI,
                new String[]{"pkg_name"}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    private static boolean is(Intent intent, Class<?> service) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName());
    }

    /** Runs the intent service's work on its own thread, as the system does, and waits for it to stop itself. */
    private static void run(IntentService service, Intent intent) throws InterruptedException {
        service.onStartCommand(intent, 0, 1);
        InstalledApps.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}

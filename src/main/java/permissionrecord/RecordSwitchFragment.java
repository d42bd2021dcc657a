/*
 * Screen of switches that turn permission recording on or off for each permission. Each name in
 * LockScreenAppRegistry.permissionNames is a preference key, and getPermissionLabels maps it to a
 * settings base key whose system setting "<base>_record" stores 1 for on and 0 for off. onCreate
 * reads the switches and attaches the change listener, and onResume re-reads them so outside
 * changes show up. The listener writes changes straight back. onDestroy reports every stored state
 * on a background thread.
 */
package permissionrecord;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import app.search.SearchPreferenceFragment;

import com.coui.appcompat.preference.COUISwitchPreference;

import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;
import app.whitelist2.LockScreenAppRegistry;
import com.oplus.securitypermission.R;

public class RecordSwitchFragment extends SearchPreferenceFragment {
    private Context context;
    /**
     * Keyed by settings base key rather than preference key. It is filled only by
     * collectConfigStatus and is never cleared, so repeated collections overwrite entries.
     */
    private Map<String, Object> switchStates = new HashMap();
    private Preference.OnPreferenceChangeListener switchChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Any preference that is not a switch is refused, so its new value is not applied.
            if (!(preference instanceof COUISwitchPreference)) {
                return false;
            }
            String prefKey = ((COUISwitchPreference) preference).getKey();
            // The new value is expected to be a Boolean, and it is stored as 1 or 0.
            int targetState = ((Boolean) newValue).booleanValue() ? 1 : 0;

            Map<String, Object> statsData = new HashMap<>();
            statsData.put(prefKey, targetState == 1);
            Analytics.trackEvent(RecordSwitchFragment.this.context, "KVEvent", "QX_record_setting_new_switch_status", statsData);

            // The preference key is mapped to its settings base key before the "_record" suffix is
            // added, the same way the read paths build it.
            String actualSettingsKey = LockScreenAppRegistry.getPermissionLabels().get(prefKey);
            Settings.System.putInt(
                    RecordSwitchFragment.this.context.getContentResolver(), actualSettingsKey + "_record", targetState);
            // Returning true lets the switch take the new checked state, which now matches the
            // written setting.
            return true;
        }
    };

    private void collectConfigStatus() {
        HashMap<String, String> loadedData = LockScreenAppRegistry.getPermissionLabels();
        ContentResolver contentResolver = this.context.getContentResolver();
        for (String permissionKey : LockScreenAppRegistry.permissionNames) {
            String settingsKey = loadedData.get(permissionKey);
            // The default must match loadSwitchStates: phone-state recording counts as off when
            // unset, and every other permission counts as on.
            int defaultValue = "permission_read_phone_state".equals(permissionKey) ? 0 : 1;
            int storedValue = Settings.System.getInt(contentResolver, settingsKey + "_record", defaultValue);
            this.switchStates.put(settingsKey, storedValue);
        }
        // Runs off the UI thread from onDestroy, reading each setting again, so it reports the
        // states as stored at teardown.
        Analytics.reportEvent(this.context, "KVEvent", "QX_all_permission_record_config_status", this.switchStates);
    }

    /**
     * Every name in permissionNames must have a switch in the inflated XML, because the result of
     * findPreference is used without a null check.
     */
    private void loadSwitchStates() {
        HashMap<String, String> loadedData = LockScreenAppRegistry.getPermissionLabels();
        ContentResolver contentResolver = this.context.getContentResolver();
        for (String permissionKey : LockScreenAppRegistry.permissionNames) {
            COUISwitchPreference switchPref = (COUISwitchPreference) findPreference(permissionKey);
            String actualSettingsKey = loadedData.get(permissionKey) + "_record";
            // Phone-state recording is off unless explicitly enabled
            int shouldDefaultEnabled = "permission_read_phone_state".equals(permissionKey) ? 0 : 1;
            int boolAsInt = Settings.System.getInt(contentResolver, actualSettingsKey, shouldDefaultEnabled);

            boolean enabled = true;
            // Any positive stored value counts as on, for example 2 shows as checked, while 0 or a
            // negative value shows as off.
            if (boolAsInt <= 0) {
                enabled = false;
            }
            switchPref.setChecked(enabled);
            // The listener is attached only here; refreshSwitchStates updates the checked state
            // without attaching it again.
            switchPref.setOnPreferenceChangeListener(this.switchChangeListener);
        }
    }

    /**
     * Repeats the read in loadSwitchStates so that settings changed elsewhere show on resume.
     * setChecked does not call the change listener, so no write or analytics event follows.
     */
    private void refreshSwitchStates() {
        HashMap<String, String> loadedData = LockScreenAppRegistry.getPermissionLabels();
        ContentResolver contentResolver = this.context.getContentResolver();
        for (String permissionKey : LockScreenAppRegistry.permissionNames) {
            COUISwitchPreference switchPref = (COUISwitchPreference) findPreference(permissionKey);
            String actualSettingsKey = loadedData.get(permissionKey) + "_record";
            int shouldDefaultEnabled = "permission_read_phone_state".equals(permissionKey) ? 0 : 1;
            int boolAsInt = Settings.System.getInt(contentResolver, actualSettingsKey, shouldDefaultEnabled);

            boolean enabled = true;
            if (boolAsInt <= 0) {
                enabled = false;
            }
            switchPref.setChecked(enabled);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Replaces the application context from onAttach with the host activity.
        context = getActivity();
        addPreferencesFromResource(R.xml.permission_record_switch);
        loadSwitchStates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    public void onDestroy() {
        // The report runs on its own thread, which can keep running after the fragment is
        // destroyed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                collectConfigStatus();
            }
        }).start();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSwitchStates();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Every click is consumed here without calling the base class handler.
        return true;
    }
}

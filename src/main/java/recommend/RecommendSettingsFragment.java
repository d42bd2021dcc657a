package recommend;

import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;

import com.coui.appcompat.preference.COUISwitchPreference;
import com.oplus.securitypermission.R;

import ui.preference.AbstractPreferenceFragment;

/**
 * The page of the permission recommendation: its shield, and the two switches of
 * PermissionRecommendSettings. Each switch's key is the secure setting it writes (1 on, 0 off).
 */
public class RecommendSettingsFragment extends AbstractPreferenceFragment {

    private COUISwitchPreference recommendSwitch;
    private COUISwitchPreference notificationSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.recommend_settings);
        recommendSwitch = (COUISwitchPreference) findPreference("permission_recommend_switch");
        notificationSwitch = (COUISwitchPreference) findPreference("permission_recommend_notification_switch");
        recommendSwitch.setOnPreferenceChangeListener(this::onSwitchChanged);
        notificationSwitch.setOnPreferenceChangeListener(this::onSwitchChanged);
    }

    @Override
    public void onResume() {
        super.onResume();
        recommendSwitch.setChecked(PermissionRecommendSettings.isPrimarySwitchOn(requireContext()));
        notificationSwitch.setChecked(PermissionRecommendSettings.isSecondarySwitchOn(requireContext()));
    }

    /** The switch takes the new value only when the setting was written. */
    private boolean onSwitchChanged(Preference preference, Object newValue) {
        return Settings.Secure.putInt(requireContext().getContentResolver(), preference.getKey(), (Boolean) newValue ? 1 : 0);
    }
}

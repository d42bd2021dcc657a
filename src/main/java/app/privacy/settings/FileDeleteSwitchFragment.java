/*
 * Shows one switch that controls whether file-deletion notifications appear for the current user.
 * Toggling the switch writes the new value through RecyclerManager, and each onResume reads the
 * stored setting back so the switch matches it.
 */
package app.privacy.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.coui.appcompat.preference.COUISwitchPreference;

import com.oplus.securitypermission.R;
import app.recycler.RecyclerManager;
import ui.preference.AbstractPreferenceFragment;

public class FileDeleteSwitchFragment extends AbstractPreferenceFragment {

    private COUISwitchPreference switchPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_file_delete_notification);
        switchPreference = (COUISwitchPreference) findPreference("file_delete_notification_switch");
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (getContext() != null) {
                    // The new value is stored as the string form of the preference value, for
                    // example "true" or "false", under the context's user id. If the fragment has
                    // no context, nothing is stored.
                    RecyclerManager.getInstance().setShowFileDeletingNotification(
                            getContext(), getContext().getUserId(), String.valueOf(o));
                }
                // Returning true lets the preference accept the toggle, even when nothing was
                // stored.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults to checked when there is no activity to read the setting from.
        Boolean canShow = true;
        if (getActivity() != null) {
            canShow = RecyclerManager.getInstance()
                        .canShowFileDeletingNotification(getActivity(), getActivity().getUserId());
        }
        switchPreference.setChecked(canShow);
    }
}

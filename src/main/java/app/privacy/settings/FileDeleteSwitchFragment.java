package app.privacy.settings;

import android.os.Bundle;

import androidx.preference.Preference;

import com.coui.appcompat.preference.COUISwitchPreference;

import app.permissionecontrol.R;
import app.recycler.RecyclerManager;
import ui.preference.AbstractPreferenceFragment;

public class FileDeleteSwitchFragment extends AbstractPreferenceFragment {

    private COUISwitchPreference switchPreference;

    @Override
    public void J0(Bundle savedInstanceState) {
        super.J0(savedInstanceState);
        // The preference XML has to be inflated before findPreference can find the switch.
        i2(R.xml.preferences_file_delete_notification);
        switchPreference = (COUISwitchPreference) findPreference("file_delete_notification_switch");
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The host can be gone when the listener fires; in that case the change is not
                // stored but still accepted.
                if (H() != null) {
                    RecyclerManager.getInstance().setShowFileDeletingNotification(
                            H(), H().getUserId(), String.valueOf(o));
                }
                // Returning true lets the switch take the new value even when nothing was saved.
                return true;
            }
        });
    }

    @Override
    public void e1() {
        super.e1();
        // Shows the switch on when there is no host to read the stored setting from.
        Boolean canShow = true;
        if (B() != null) {
            canShow = RecyclerManager.getInstance()
                        .canShowFileDeletingNotification(B(), B().getUserId());
        }
        switchPreference.W0(canShow);
    }
}

/*
 * Builds and drives a single-choice list of three mark preferences (allow, deny only in
 * foreground, deny) that sets one package's acceleration value in AccelerationSettingsManger.
 * populateOptions must run first: it fills or reuses the options in the given category, checks the
 * one matching the stored value and keeps the category. A click on an unchecked option writes the
 * mapped value and then checks only that option. The dialog callback onAllowed does the same by
 * position, while the other two callbacks only log.
 */
package permission3;

import android.content.Context;

import androidx.preference.Preference;

import app.log.Logger2;

import com.coui.appcompat.preference.COUIMarkPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.valberen.sensorcontrol.AccelerationSettingsManger;

import permission.guard.DefaultDenyDialog;
import com.oplus.securitypermission.R;

public class AccelerationHelper  implements DefaultDenyDialog.DenyDialogListener {
    private final String tag = "AppPermissionGroupsModel";
    private Context context;
    private String packageName;
    /**
     * Parallel to denyOptionTitles and denyOptionValues: index i of each array describes the same
     * option, so all three must keep the same length and order.
     */
    private static final String[] denyOptionKeys = new String[]{
            "allow", "deny_only_foreground" , "deny"
    };

    private static final int[] denyOptionTitles = new int[]{
            R.string.option_allow ,
            R.string.state_denied_while_in_use ,
            R.string.option_deny
    };

    /**
     * Stored value per option: "allow" is 0, "deny_only_foreground" is 3 and "deny" is 1.
     */
    private static final int[] denyOptionValues = new int[]{
           0, 3 ,1
    };

    private boolean onOptionClicked(COUIPreferenceCategory preferenceCategory,
                                   Preference preference, Object newValue) {
        COUIMarkPreference checkbox = (COUIMarkPreference) preference;
        if (!checkbox.isChecked()) {
            applyOption(preference.getKey());
            selectOnly(preferenceCategory, checkbox);
        }
        // Returning false stops the preference from storing the new value itself, so the marks are
        // set only by selectOnly. Clicking an already checked option therefore changes nothing,
        // and that option cannot be unchecked.
        return false;
    }

    private COUIPreferenceCategory category;

    /**
     * Linear search of the keys, and an unknown key writes nothing. Example: "deny" matches index
     * 2 and writes 1 for packageName.
     */
    private void applyOption(String optionkey){
        for(int ix = 0 ; ix< denyOptionKeys.length; ix++ ){
            if(denyOptionKeys[ix].equals(optionkey)){
                AccelerationSettingsManger.getInstance().setSetting(packageName,  denyOptionValues[ix]);
            }
        }
    }

    private void selectOnly(COUIPreferenceCategory preferenceCategory,
                            COUIMarkPreference newSelected) {
        if (newSelected == null) {
            return;
        }
        // Casts every child, so the category must hold only COUIMarkPreference items. Every other
        // option is unchecked, leaving exactly one checked.
        for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++) {
            COUIMarkPreference checkbox = (COUIMarkPreference) preferenceCategory.getPreference(i);
            if (checkbox == newSelected) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
        }
    }

    public AccelerationHelper(Context context, String packageName){
        this.context = context;
        this.packageName = packageName;
    }

    public void populateOptions(COUIPreferenceCategory preferenceCategory) {
        int currentValue = AccelerationSettingsManger.getInstance().getSettingForCurrentUser(packageName);
        category = preferenceCategory;
        for(int ix = 0 ; ix< denyOptionKeys.length; ix++ ) {
            String optionKey = denyOptionKeys[ix];
            COUIMarkPreference checkbox = (COUIMarkPreference) preferenceCategory.findPreference(optionKey);
            // Options already in the category are reused and only rechecked. The listener and
            // summary are attached only to options created here.
            if (checkbox == null) {
                checkbox = new COUIMarkPreference(context);
                // Not persistent, so the mark lives only in the preference, and the value read
                // from AccelerationSettingsManger at the top of this method decides it.
                checkbox.setPersistent(false);
                checkbox.setKey(optionKey);
                checkbox.setTitle(context.getString(denyOptionTitles[ix]));
                checkbox.setOnPreferenceChangeListener((pref, newValue) -> onOptionClicked(preferenceCategory, pref, newValue));
                if (denyOptionKeys[1].equals(optionKey)) {
                    checkbox.setSummary(R.string.acceleration_deny_while_in_use_summary);
                }
                preferenceCategory.addPreference(checkbox);
            }

            // A stored value matching none of 0, 3 and 1 leaves every option unchecked.
            boolean checked = (currentValue == denyOptionValues[ix]);
            checkbox.setChecked(checked);
            checkbox.isChecked();
        }
    }

    @Override
    public void onCancel() {
        Logger2.debugWithTag(tag, "onCancel");
    }

    @Override
    public void onAllowedWithOptions(String groupName, int position, boolean runInBackground, boolean runInForeground) {
        Logger2.debugWithTag(tag, "onDenyAnyWay");
    }

    @Override
    public void onAllowed(String groupName, int position) {
        // Ignored until populateOptions has stored the category. position indexes denyOptionKeys
        // directly, so it must be 0 to 2. If that option is absent from the category, the value is
        // still written but no mark changes.
        if (category != null) {
            String optionKey = denyOptionKeys[position];
            COUIMarkPreference checkbox = (COUIMarkPreference) category.findPreference(optionKey);
            applyOption(optionKey);
            selectOnly(category, checkbox);
        }
    }
}

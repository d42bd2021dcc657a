/*
 * Lists the block records of one package as a preference screen under a header showing the app's
 * icon and label. onAttach reads the package from the "pkg" intent extra and loads its label and
 * icon. onCreatePreferences loads the XML and fills the header and records, and onResume rebuilds
 * the record list from BlockRecordingDataPump. Each rebuild first strips every preference but the
 * first, so repeated calls never stack duplicates.
 */
package app.control.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.ui.handheld.SettingsWithLargeHeader;

import java.util.List;

import app.blockrecord.BlockRecordingDataPump;
import app.util.AppIconUtils;
import app.util.PackageUtils;
import appinfo.AppStateItem;
import permission.ui.DateFormatter;

public class AppDefaultsFragment extends SettingsWithLargeHeader {
    private String packageName;
    private String appLabel;

    /**
     * The host activity itself, used as context for created preferences, strings and colors.
     */
    private Context context2;
    private Drawable appIcon;

    private void populatePreferences() {
        PreferenceGroup screen = getPreferenceScreen();

        // Remove every preference after the first one
        for (int j = screen.getPreferenceCount() - 1; j > 0; j--) {
            Preference p = screen.getPreference(j);
            screen.removePreference(p);
        }

        // One inner list per date; the category title comes from the first item, so an empty inner
        // list would make get(0) throw.
        List<List<AppStateItem>> logs = BlockRecordingDataPump.getRecordsGroupedByDate(context2, packageName);
        for (List<AppStateItem> log : logs) {
            COUIPreferenceCategory category = new COUIPreferenceCategory(context2, null);
            String dateKey = DateFormatter.formatRelativeDate(log.get(0).getStartTime(), context2);
            category.setTitle(dateKey);
            screen.addPreference(category);
            for (AppStateItem item : log) {
                COUIPreference preference = new COUIPreference(context2);
                // Title is the item's status text and summary its start time; rows are not
                // selectable, so the list is read-only.
                preference.setTitle(context2.getString(item.getStatusTextResId()));
                String startTime = DateFormatter.formatTime(item.getStartTime());
                preference.setSummary(context2.getString(R.string.app_control_block_info_item_time, startTime));
                preference.setSelectable(false);
                int textColor = context2.getColor(R.color.app_control_block_defaults_log_item_color);
                ColorStateList colorStateList = ColorStateList.valueOf(textColor);
                preference.f1(colorStateList);
                category.addPreference(preference);
            }
        }
    }

    private void refreshAll(){
        // initHeader runs twice on creation, here and in onCreatePreferences. Each call just sets the same state
        // again.
        initHeader();
        populatePreferences();
    }

    private void initHeader() {
        setHeaderData(null, appIcon, appLabel, null);
        // Hides two preferences inherited from SettingsWithLargeHeader.
        noSensorPrivacyPreference.setVisible(false);
        permissionTabsPreference.setVisible(false);
    }

    // Reads the package name from the host activity and loads its label and icon.
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Uses the activity, not the application context, so strings and colors follow its theme
        // and configuration.
        context2 = getActivity();
        packageName = getActivity().getIntent().getStringExtra("pkg");
        appLabel = PackageUtils.getAppLabel(context2,packageName);
        appIcon = AppIconUtils.getAppIcon(getContext(),packageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        populatePreferences(); // Scans block records from BlockRecordingDataPump.
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        super.onCreatePreferences(savedInstanceState,rootKey);
        addPreferencesFromResource(R.xml.app_control_block_defaults_info_screen);
        initHeader();
        refreshAll();
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                             Bundle savedInstanceState){
        // Inflates a custom list layout; the cast requires its root view to be a COUIRecyclerView.
        COUIRecyclerView recyclerView = (COUIRecyclerView) inflater.inflate(R.layout.app_control_block_info_recycler_view, parent, false);
        recyclerView.setEnablePointerDownAction(false);
        recyclerView.setLayoutManager(onCreateLayoutManager());
        SimpleItemAnimator recyclerViewAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are turned off and the animator is then removed, so list rebuilds
        // appear without item animations.
        recyclerViewAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(null);
        return recyclerView;
    }

}

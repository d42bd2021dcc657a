/*
 * Lists block recordings as rows on a screen built on ItemListPreferenceFragment. createLoader
 * supplies the live data from the view model, createPreference makes one BlockItemPreference per
 * row, and bindPreference hands each AppListItem to its row through setBlockInfo.
 */
package com.valberen.securitypermission.appcontrolcenter.view;

import android.os.Bundle;

import androidx.preference.Preference;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.appcontrolcenter.widget.BlockItemPreference;
import appcontrol.list.ItemListPreferenceFragment;
import permission.livedata.BlockRecordingLivedata;
import appinfo.AppListItem;

public class StatisticsBlockRecordingsFragment extends ItemListPreferenceFragment<AppListItem> {

    @Override
    public String getTitleText() {
        return activity.getString(R.string.blocking_recording_title);
    }

    @Override
    protected Preference createPreference() {
        return new BlockItemPreference(activity);
    }

    @Override
    protected BlockRecordingLivedata createLoader() {
        return viewModel.getComponentList(context);
    }

    @Override
    protected void bindPreference(AppListItem data, Preference preference) {
        BlockItemPreference pref = (BlockItemPreference) preference;
        // setBlockInfo copies the item's fields and calls notifyChanged, so a reused row redraws
        // with the new item.
        pref.setBlockInfo(data);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);
        addPreferencesFromResource(R.xml.asc_statistics_block_recordings);
    }
}

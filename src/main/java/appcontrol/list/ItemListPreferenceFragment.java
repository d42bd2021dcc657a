/*
 * Base for preference fragments that show a loaded list of items as preferences inside the
 * "recording_list_card" category. onCreate builds the subclass's loader and observes it, and
 * onResume asks it to reload. Each delivered list replaces the items only when it differs from the
 * current one. The first change seen while the activity-scoped view model's block flag is off sets
 * the flag and reveals the list after 1000 ms; later changes rebuild the preferences at once.
 * Subclasses supply the loader, a factory for each preference and the binding of an item onto it.
 */
package appcontrol.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import app.viewmodel.BlockedComponentViewModel;
import permission.livedata.BlockRecordingLivedata;

import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListPreferenceFragment<T> extends ToolbarFragment {

    protected BaseActivity activity;

    protected Context context;
    protected abstract Preference createPreference();

    protected abstract void bindPreference(T item, Preference pref);

    private View emptyView;

    protected COUIPreferenceCategory category;
    protected BlockRecordingLivedata<T> loader;
    protected BlockedComponentViewModel viewModel;

    protected List<T> items;

    // A null new list never counts as a change
    private boolean isListChanged(List<T> newList, List<T> oldList) {
        if (newList == null) {
            return false;
        }
        // A first list arriving while there is no old list always counts as a change.
        if (oldList == null) {
            return true;
        }

        if (newList.size() != oldList.size()) {
            return true;
        }

        // Compares in order with equals: [a, b] against [a, c] differs at index 1 and returns
        // true, and the same elements in another order also count as changed.
        int size = newList.size();
        for (int i = 0; i < size; ++i) {
            if (!newList.get(i).equals(oldList.get(i))) {
                return true;
            }
        }

        return false;
    }

    protected abstract BlockRecordingLivedata<T> createLoader();

    /**
     * Drops every preference in the category and adds one fresh preference per item, in list
     * order; does nothing until onCreate has found the category.
     */
    protected void rebuildPreferences() {
        if (category == null) {
            return;
        }

        category.removeAll();

        for (T item : items) {
            Preference pref = createPreference();
            // Non-persistent, so the preference neither reads nor writes SharedPreferences.
            pref.setPersistent(false);
            category.addPreference(pref);
            // Bound after it is added, so the subclass receives a preference already attached to
            // the category.
            bindPreference(item, pref);
        }
    }

    private void onDataLoaded(List<T> newList) {
        if (!isListChanged(newList, items)) {
            return;
        }

        // Refilled in place rather than replaced, so the items reference stays the same list
        // object.
        items.clear();
        items.addAll(newList);

        if (!viewModel.isBlockEnabled()) {
            // First data: show the list after a short delay
            viewModel.setBlockEnabled(true);
            activity.getMainThreadHandler()
                    .postDelayed(this::finishLoading, 1000);
        } else {
            rebuildPreferences();
        }
    }

    /**
     * The empty view shows only while the list is disabled.
     */
    private void updateEmptyView(boolean listEnabled) {
        if (emptyView != null) {
            int visible;
            if (listEnabled) {
                visible = View.GONE;
            } else {
                visible = View.VISIBLE;
            }
            emptyView.setVisibility(visible);
        }
    }

    /**
     * Reveals the category and fills it, hiding the empty view first.
     */
    private void finishLoading() {
        emptyView.setVisibility(View.GONE);
        category.setVisible(true);
        rebuildPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (BaseActivity) getActivity();
        context = activity.getApplicationContext();

        emptyView = activity.findViewById(R.id.empty_view);

        category = (COUIPreferenceCategory) findPreference("recording_list_card");
        items = new ArrayList<>();

        // Scoped to the activity, so the block flag is shared with anything else that uses the
        // same activity's view model.
        viewModel = new ViewModelProvider(activity)
                .get(BlockedComponentViewModel.class);

        loader = createLoader();
        loader.observe(activity, this::onDataLoaded);

        // Captured now; the empty view uses this value 350 ms later even if the flag has changed
        // in between.
        boolean listEnabled = viewModel.isBlockEnabled();
        category.setVisible(listEnabled);

        Handler handler = activity.getMainThreadHandler();
        handler.postDelayed(() -> updateEmptyView(listEnabled), 350);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; onDataLoaded ignores a result equal to the current items.
        loader.reloadAsync();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }
}

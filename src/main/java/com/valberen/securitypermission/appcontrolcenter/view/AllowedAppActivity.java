package com.valberen.securitypermission.appcontrolcenter.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.viewmodel.WhiteListViewModel;
import appcontrol.list.AllowedAppAdapter;
import permission.ui.WhiteListViewModelStore;

/**
 * The apps allowed despite their risk (the control-center allowlist). A long press enters edit
 * mode, in which rows are selected and removed from the allowlist; "Add" opens the apps that can
 * still be allowed.
 */
public class AllowedAppActivity extends BaseActivity {
    private static final int MENU_ADD = 1;

    private WhiteListViewModel model;
    private AllowedAppAdapter adapter;
    private RecyclerView listView;
    private TextView emptyView;
    private Button removeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asc_activity_app_list);
        setupToolbar(this);
        setTitle(R.string.asc_allowed_apps_title);

        model = WhiteListViewModelStore.getInstance().getViewModel(this, getApplicationContext());
        adapter = new AllowedAppAdapter(this, model);
        listView = findViewById(R.id.asc_app_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        emptyView = findViewById(R.id.asc_app_list_empty);
        emptyView.setText(R.string.asc_allowed_apps_empty);
        removeButton = findViewById(R.id.asc_app_list_button);
        removeButton.setText(R.string.asc_allowed_apps_remove);
        removeButton.setOnClickListener(v -> removeSelected());

        model.getSwitchLiveData().observe(this, editMode -> onEditModeChanged());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists are read on the view model's work thread; the rows are redrawn afterwards.
        model.getWorkHandler().post(() -> {
            model.initAllowedApps();
            runOnUiThread(this::refreshList);
        });
    }

    /**
     * Called by the adapter whenever a row is checked or unchecked.
     */
    public void onCheckedItemsChanged() {
        int selected = model.getSelectedAllowedCount();
        if (model.isSwitchOn()) {
            setTitle(getString(R.string.asc_selected_count, selected));
        }
        removeButton.setEnabled(selected > 0);
    }

    private void onEditModeChanged() {
        boolean editMode = model.isSwitchOn();
        removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (editMode) {
            onCheckedItemsChanged();
        } else {
            setTitle(R.string.asc_allowed_apps_title);
        }
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "edit");
        invalidateOptionsMenu();
    }

    private void removeSelected() {
        model.removeSelectedFromWhitelist();
        model.setSwitchValue(false);
        refreshList();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.asc_allowed_apps_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(MENU_ADD).setVisible(!model.isSwitchOn());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            startActivity(new Intent(this, NotAllowedAppActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && model.isSwitchOn()) {
            leaveEditMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (model.isSwitchOn()) {
            leaveEditMode();
            return;
        }
        super.onBackPressed();
    }

    private void leaveEditMode() {
        model.setAllowedChecked(false);
        model.setSwitchValue(false);
    }

    @Override
    protected void onDestroy() {
        // The shared view model belongs to this screen; once it is gone, the next screen gets a
        // new one.
        if (isFinishing()) {
            WhiteListViewModelStore.getInstance().resetViewModel();
        }
        super.onDestroy();
    }
}

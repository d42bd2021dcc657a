package com.valberen.securitypermission.appcontrolcenter.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import app.viewmodel.WhiteListViewModel;
import appcontrol.list.NotAllowedAppAdapter;
import permission.ui.WhiteListViewModelStore;

/**
 * The risky apps not yet on the allowlist. Rows are selected and added to the allowlist together.
 */
public class NotAllowedAppActivity extends BaseActivity {
    private WhiteListViewModel model;
    private NotAllowedAppAdapter adapter;
    private TextView emptyView;
    private Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asc_activity_app_list);
        setupToolbar(this);
        setTitle(R.string.asc_not_allowed_apps_title);

        model = WhiteListViewModelStore.getInstance().getViewModel(this, getApplicationContext());
        adapter = new NotAllowedAppAdapter(this);
        RecyclerView listView = findViewById(R.id.asc_app_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        emptyView = findViewById(R.id.asc_app_list_empty);
        emptyView.setText(R.string.asc_not_allowed_apps_empty);
        addButton = findViewById(R.id.asc_app_list_button);
        addButton.setText(R.string.asc_allowed_apps_add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setEnabled(false);
        addButton.setOnClickListener(v -> addSelected());

        model.getWorkHandler().post(() -> {
            model.initNotAllowedApps();
            runOnUiThread(this::refreshList);
        });
    }

    /**
     * Called by the adapter whenever a row is checked or unchecked.
     */
    public void onSelectionChanged() {
        int selected = model.getSelectedNotAllowedCount();
        setTitle(selected > 0 ? getString(R.string.asc_selected_count, selected)
                : getString(R.string.asc_not_allowed_apps_title));
        addButton.setEnabled(selected > 0);
    }

    private void addSelected() {
        model.addSelectedToWhitelist(System.currentTimeMillis());
        finish();
    }

    private void refreshList() {
        adapter.updateItems(model.getNotAllowedApps());
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        onSelectionChanged();
    }

    @Override
    protected void onDestroy() {
        // Selections not added are dropped with the screen.
        if (isFinishing()) {
            model.setNotAllowedChecked(false);
        }
        super.onDestroy();
    }
}

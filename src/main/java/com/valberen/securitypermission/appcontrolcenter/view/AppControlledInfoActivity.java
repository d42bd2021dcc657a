package com.valberen.securitypermission.appcontrolcenter.view;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import java.util.List;

import app.util.AppIconUtils;
import app.util.PackageUtils;
import app.util.TaskDispatcher;
import app.viewmodel.AppDetailInfoViewModel;
import appinfo.AppState;

/**
 * The control-center details of one controlled app (extras "package_name", "app_name",
 * "pull_up_reason"): its risk, the permissions taken from it, the personal information protected
 * from it, and a button that lifts the control.
 */
public class AppControlledInfoActivity extends BaseActivity {
    private AppDetailInfoViewModel viewModel;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asc_activity_controlled_app_info);
        setupToolbar(this);

        packageName = getIntent().getStringExtra("package_name");
        CharSequence appName = getIntent().getCharSequenceExtra("app_name");
        if (appName == null) {
            appName = PackageUtils.getAppLabel(this, packageName);
        }
        setTitle(appName);
        ((TextView) findViewById(R.id.asc_app_label)).setText(appName);
        ((android.widget.ImageView) findViewById(R.id.asc_app_icon))
                .setImageDrawable(AppIconUtils.getAppIcon(this, packageName));

        String sourceTag = String.valueOf(getIntent().getIntExtra("pull_up_reason", 0));
        viewModel = new ViewModelProvider(this, new AppDetailInfoViewModel.AppDetailInfoFactory(
                getApplicationContext(), packageName, sourceTag)).get(AppDetailInfoViewModel.class);
        viewModel.getPermissionLiveData().observe(this, this::showRisk);
        viewModel.refreshPermissionsAsync();

        findViewById(R.id.asc_lift_control).setOnClickListener(v -> liftControl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pairs come from the control provider, so they are read off the main thread.
        TaskDispatcher.execute(() -> {
            List<Pair<Integer, Integer>> controlled = viewModel.getPermissionPairs();
            List<Pair<Integer, Integer>> protectedInfo = viewModel.getAllowedPermissionPairs();
            runOnUiThread(() -> {
                showPairs(findViewById(R.id.asc_controlled_list), controlled);
                showPairs(findViewById(R.id.asc_protected_list), protectedInfo);
            });
        });
    }

    private void showRisk(AppState state) {
        TextView riskView = findViewById(R.id.asc_risk_info);
        if (state == null) {
            riskView.setVisibility(View.GONE);
            return;
        }
        riskView.setVisibility(View.VISIBLE);
        riskView.setText(state.getLevel() + "\n" + state.getName() + "\n" + state.getDescription());
        riskView.setTextColor(getColor(state.getLevelColor()));
    }

    /**
     * One row per pair: the label string and icon drawable resources.
     */
    private void showPairs(LinearLayout list, List<Pair<Integer, Integer>> pairs) {
        list.removeAllViews();
        if (pairs == null) {
            return;
        }
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (Pair<Integer, Integer> pair : pairs) {
            if (pair == null) {
                continue;
            }
            TextView row = new TextView(this);
            row.setText(pair.first);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(pair.second, 0, 0, 0);
            row.setCompoundDrawablePadding(padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding, 0, padding);
            list.addView(row);
        }
    }

    private void liftControl() {
        TaskDispatcher.execute(() -> {
            viewModel.clearPermissions(getApplicationContext(), packageName);
            runOnUiThread(this::finish);
        });
    }
}

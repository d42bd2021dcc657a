/*
 * Shows one package's blocking statistics and risk card, with buttons to reset its blocking or
 * uninstall it. onAttach reads the package from the host activity's intent and gets an
 * activity-scoped AppBlockInfoViewModel. onCreatePreferences loads the preference XML and
 * registers LiveData observers that push app info, the last block time and per-day counts into
 * preferences, and onResume asks the view model to reload block data. The two confirmation dialogs
 * are built once, reused and never shown together. Both confirm paths end by finishing the
 * activity and then calling washBlockRecords, either at once or from UninstallObserver after the
 * removal callback.
 */
package app.control.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.IPackageDeleteObserver;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import ui.dialog.AlertDialogBuilder;

import com.coui.appcompat.button.COUIButton;
import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.appcontrolcenter.view.AppBlockInfoActivity;
import com.valberen.securitypermission.appcontrolcenter.widget.DevilBehaviorStatisticPreference;
import com.valberen.securitypermission.statistics.StatisticJobUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import appcontrol.list.ToolbarFragment;
import app.viewmodel.AppBlockInfoViewModel;
import app.util.PackageUtils;
import app.util.ScreenUtils;
import appinfo.AppState;
import appinfo.IdCountKey;
import app.log.Logger2;
import permission.ui.DateFormatter;

/**
 * Shows an application's block statistics and risk information.
 * It uses {@link AppBlockInfoViewModel} to manage data and handle user interactions like block/uninstall.
 */

public class AppBlockInfoFragment extends ToolbarFragment {

    /**
     * Application context of the host, set in onAttach; used for string lookups and passed to the
     * view model factory.
     */
    private Context context;
    /**
     * Host activity, set in onAttach; the LiveData observers are bound to its lifecycle, and both
     * confirm paths finish it.
     */
    private AppBlockInfoActivity activity;
    /**
     * Package shown by this screen, read from the "package_name" intent extra; it is null when the
     * extra is absent.
     */
    private String packageName;
    private String appLabel;
    private View rootView;
    private AppBlockInfoViewModel viewModel;
    /**
     * Created lazily on the first click and kept for reuse; each show method checks the other
     * dialog field so only one dialog is on screen.
     */
    private AlertDialog blockDialog;
    private AlertDialog uninstallDialog;

    private void observeStatistics() {
        // The lookup needs the preference XML already loaded, so this runs only after
        // addPreferencesFromResource in onCreatePreferences.
        DevilBehaviorStatisticPreference statistic = (DevilBehaviorStatisticPreference)  findPreference("statistic");
        statistic.setPackageName(packageName);
        // observe all the statistics viewModels
        viewModel.getBlockCount().observe(activity, click -> updateStatistic(statistic, click));
        // Observers use the activity as lifecycle owner, so they stay registered for the
        // activity's lifetime rather than this fragment's view.
        viewModel.getBlockInfos().observe(activity, infos -> bindWeekChart(statistic, infos));
    }

    private void bindButtons(){
        // The bottom button bar is revealed here, so rootView must already be set by onCreateView.
        rootView.findViewById(R.id.bottom_button_layout).setVisibility(View.VISIBLE);

        COUIButton blockButton = rootView.findViewById(R.id.block_defaults_button);
        blockButton.setText(getString(R.string.app_control_block_defaults_button));
        blockButton.setOnClickListener(this::onBlockClick);

        COUIButton uninstallButton = rootView.findViewById(R.id.uninstall_button);
        uninstallButton.setOnClickListener(this::onUninstallClick);

    }

    private void initObservers() {
        observeRiskCard();
        observeStatistics();
    }

    private void observeRiskCard() {
        COUIPreferenceCategory card = (COUIPreferenceCategory) findPreference("risk_card");
        COUIPreference riskName = (COUIPreference) findPreference("risk_name");
        COUIPreference riskDesc = (COUIPreference) findPreference("risk_desc");
        COUIPreference riskLevel = (COUIPreference) findPreference("risk_level");
        // updateRiskCard runs on each app info change while the activity is at least started.
        viewModel.getAppInfo().observe(activity, info -> updateRiskCard(card, riskName, riskDesc, riskLevel, info));
        viewModel.refreshAppInfoData();
    }

    private void updateStatistic(DevilBehaviorStatisticPreference preference, Long click){
        // The summary is the last-block title string followed directly by the formatted time, with
        // no separator added here.
        preference.setSummary(context.getString(R.string.app_control_block_layout_last_block_title)
                + DateFormatter.formatMonthDayTime(click));
    }

    private static void bindWeekChart(DevilBehaviorStatisticPreference preference, List<IdCountKey> infos){
        // Indexes counts by id, which must equal a local-midnight millisecond value to match a
        // chart day; Collectors.toMap throws IllegalStateException if two entries share an id.
        Map<Long, IdCountKey> infoMap = infos.stream().collect(
                Collectors.toMap(IdCountKey::getId, info -> info));
        // prepare the map contain the data of a week
        HashMap<Long, Long> data = new LinkedHashMap<>();
        // Local midnight of today in the system zone, in seconds; it is scaled to milliseconds on
        // the next line.
        long epochSecondForZeroTime = LocalDateTime.of(LocalDate.now(), LocalTime.MIN)
                .atZone(ZoneId.systemDefault()).toEpochSecond();
        long todayZeroTime = epochSecondForZeroTime * 1000;
        // 24 × 3600 × 1000 = 86,400,000 ms per day.
        long millisecondsInOneDay = 24 * 3600 * 1000L;
        long dayMid;
        for (int i = 0; i < 7; i++) {
            // Walks oldest to newest: i = 0 gives today's midnight minus 6 × 86,400,000 ms and i =
            // 6 gives today's midnight, so the LinkedHashMap holds seven keys in chart order, with
            // 0 for any day missing from infoMap.
            dayMid = todayZeroTime - (6 - i) * millisecondsInOneDay;
            // padding 0 for non-existing data
            if (infoMap.containsKey(dayMid)) {
                data.put(dayMid, (long) infoMap.get(dayMid).getCount());
            } else {
                data.put(dayMid, 0L);
            }
        }
        preference.setData(data);
    }

    private void onBlockClick(View view) {
        showBlockDialog();
    }

    private void onUninstallClick(View view) {
        showUninstallDialog();
    }

    private void updateRiskCard(COUIPreferenceCategory card,
                                COUIPreference riskName,
                                COUIPreference riskDesc,
                                COUIPreference riskLevel,
                                AppState appInfo) {
        // A null AppState hides the whole risk card and leaves the row summaries as they were.
        if (appInfo == null) {
            card.setVisible(false);
            return;
        }
        riskName.setSummary(appInfo.getName());
        riskDesc.setSummary(appInfo.getDescription());
        riskLevel.setSummary(appInfo.getLevel());
        // getLevelColor yields a color resource id, resolved through the activity so its theme
        // applies.
        int riskColor = activity.getColor(appInfo.getLevelColor());
        ColorStateList riskColorList = ColorStateList.valueOf(riskColor);
        riskLevel.e1(riskColorList);
    }

    private static void onBlockCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onBlockConfirm(DialogInterface dialog, int which) {
        StatisticJobUtils.reportControlCenterOperation(
                getContext(), 3, "AppBlockInfoFragment");
        dialog.dismiss();
        viewModel.hasBlockRecords();
        Toast.makeText(activity, R.string.app_control_block_defaults_completed, Toast.LENGTH_LONG).show();
        // finish() only schedules the activity to close, so washBlockRecords on the next line
        // still reaches the live view model.
        activity.finish();
        viewModel.washBlockRecords();
    }

    private void onUninstallConfirm(DialogInterface dialog, int which) {
        StatisticJobUtils.reportControlCenterOperation(
                getContext(), 4, "AppBlockInfoFragment");
        dialog.dismiss();
        // silentRemove gets an UninstallObserver that finishes and washes later; when it returns
        // false, the same two steps run here at once instead.
        if (!viewModel.silentRemove(new UninstallObserver(this))) {
            activity.finish();
            viewModel.washBlockRecords();
        }
    }

    private static void onUninstallCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showBlockDialog() {
        // Blocked while the uninstall dialog is up; showUninstallDialog makes the mirror check, so
        // the two dialogs never overlap.
        if (uninstallDialog != null && uninstallDialog.isShowing()) {
            return;
        }
        // Built on the first click and cached; later clicks only re-show it when it is not already
        // visible.
        if (blockDialog == null) {
            blockDialog = new AlertDialogBuilder(activity, R.style.COUIAlertDialog_Night)
                    .i(R.string.app_control_block_defaults_dialog_message)
                    .l(R.string.app_control_block_dialog_cancel, AppBlockInfoFragment::onBlockCancel)
                    .t0(R.string.app_control_block_defaults_dialog_confirm, this::onBlockConfirm)
                    .z();
        } else if (!blockDialog.isShowing()) {
            blockDialog.show();
        }
    }

    private void showUninstallDialog() {
        if (blockDialog != null && blockDialog.isShowing()) {
            return;
        }
        if (uninstallDialog == null) {
            // Title and message embed appLabel once, at first creation, and the cached dialog
            // keeps that text.
            String title = context.getString(R.string.app_control_uninstall_dialog_title, appLabel);
            String message = context.getString(R.string.app_control_uninstall_dialog_message, appLabel);
            uninstallDialog = new AlertDialogBuilder(activity)
                    .w(title).j(message)
                    .t0(R.string.app_control_uninstall_dialog_confirm, this::onUninstallConfirm)
                    .l(R.string.app_control_block_dialog_cancel, AppBlockInfoFragment::onUninstallCancel)
                    .z();
        } else if (!uninstallDialog.isShowing()) {
            uninstallDialog.show();
        }
    }

    @Override
    public String getTitleText() {
        return appLabel;
    }

    // Reads the package from the host activity and creates the view model.
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Casts the host, so attaching to any other activity type throws ClassCastException.
        activity = (AppBlockInfoActivity) getActivity();
        this.context = activity.getApplicationContext();
        packageName = activity.getIntent().getStringExtra("package_name");
        appLabel = PackageUtils.getAppLabel(this.context,packageName);
        AppBlockInfoViewModel.AppBlockInfoFactory factory = new AppBlockInfoViewModel.AppBlockInfoFactory(
                this.context, packageName, appLabel);
        // ViewModelProvider keyed on the activity returns an existing instance when there is one,
        // so the factory builds it once per activity and it survives configuration changes.
        viewModel = new ViewModelProvider(activity, factory).get(AppBlockInfoViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState){
        // rootView must be assigned before bindButtons, which looks up the bottom buttons inside
        // it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        bindButtons();
        // With the adapt_back_icon extra and split screen, the up arrow is hidden;
        // onConfigurationChanged re-evaluates this later.
        if (activity.getIntent().getBooleanExtra("adapt_back_icon", false)
                && ScreenUtils.isInSplitScreen(activity)) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads block data each time the screen returns to the foreground, which feeds the
        // statistic observers.
        viewModel.refreshBlockData();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        boolean isOpenFromSecurityHome = activity.getIntent().getBooleanExtra(
                "adapt_back_icon", false);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Split-screen state can change with configuration, so here the up arrow is both hidden
        // and restored, unlike onCreateView, which only hides it.
        if (isOpenFromSecurityHome && ScreenUtils.isInSplitScreen(activity)) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        super.onCreatePreferences(savedInstanceState,rootKey);
        // The XML must be loaded before initObservers, whose findPreference lookups would
        // otherwise find nothing.
        addPreferencesFromResource(R.xml.app_control_block_info_screen);
        initObservers();
    }

    /**
     * Static nested class holding an explicit fragment reference; it reads the fragment's private
     * fields through the static accessors below.
     */
    static class UninstallObserver extends IPackageDeleteObserver.Stub {
        final AppBlockInfoFragment fragment;

        UninstallObserver(AppBlockInfoFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void packageDeleted(String pkgName, int returnCode) {
            // Performs the same finish-then-wash sequence as the immediate path in
            // onUninstallConfirm.
            Logger2.d("AppBlockInfoFragment", "uninstall package : " + getPackageName(fragment) + " successful!");
            getActivity(fragment).finish();
            getViewModel(fragment).washBlockRecords();
        }
    }

    /**
     * Static overload taking the fragment, told apart from Fragment.getActivity() by its
     * parameter.
     */
    private static AppBlockInfoActivity getActivity(AppBlockInfoFragment fragment) {
        return fragment.activity;
    }

    private static String getPackageName(AppBlockInfoFragment fragment) {
        return fragment.packageName;
    }

    private static AppBlockInfoViewModel getViewModel(AppBlockInfoFragment fragment) {
        return fragment.viewModel;
    }
}

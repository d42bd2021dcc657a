/*
 * Runs a settings screen whose blocking switch is saved through a shared view model, with
 * confirmation dialogs in between. Turning the switch off always goes through a non-cancelable
 * alert. Turning it on goes through a full-page statement dialog when
 * DateFormatter.isSensitiveControlEnabled is true. In those cases the click is undone at once, and
 * the dialog callbacks later call viewModel.setBlockingSwitch and set the final checked state.
 * Each dialog is built once, kept in a field and shown again on later requests; onResume reloads
 * the switch from the view model, and a window-change callback re-fits the statement dialog while
 * it is showing.
 */
package com.valberen.securitypermission.appcontrolcenter.view;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.coui.appcompat.panel.c_2;
import com.coui.appcompat.preference.COUISwitchPreference;
import com.coui.appcompat.statement.COUIFullPageStatement;
import com.oplus.securitypermission.R;

import permission.ui.DateFormatter;
import ui.dialog.AlertDialogBuilder;
import appcontrol.list.ToolbarFragment;
import span.LinkClickSpan;
import font.FontScaleCalculator;
import app.util.ViewUtils;
import app.viewmodel.BlockingSwitchViewModel;

public class SettingsFragment extends ToolbarFragment {
    /**
     * Cast from getActivity() in onCreate, so the host must be a SettingsActivity; used as the
     * context for intents, strings and both dialogs.
     */
    private SettingsActivity activity;
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with anything else scoped to
     * the same activity; onResume reads the stored switch state from it.
     */
    private BlockingSwitchViewModel viewModel;

    /**
     * Preference with key block_switch from R.xml.asc_setting; if that XML has no such key it
     * stays null and no click listener is bound.
     */
    private COUISwitchPreference blockSwitch;
    /**
     * Null until the first showStatementDialog call builds it; reused after that.
     */
    private c_2 statementDialog;
    /**
     * Null until the first showBlockDialog call builds it; reused after that.
     */
    private AlertDialog blockDialog;

    /**
     * Called from onCreatePreferences after the XML is added, since findPreference only finds keys
     * already in the hierarchy.
     */
    private void initBlockSwitch() {
        blockSwitch = findPreference("block_switch");
        if (blockSwitch == null) {
            return;
        }
        bindBlockSwitch();
    }

    private void startPrivacyAboutActivity() {
        Intent intent = new Intent("oplus.intent.action.PRIVACY_ABOUT_ACTIVITY");
        // The fixed package makes the action resolve only in that app; SINGLE_TOP reuses an
        // instance already on top instead of stacking another.
        intent.setPackage("com.coloros.phonemanager");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        activity.startActivity(intent);
    }

    private void startThirdPartyInfoActivity() {
        Intent intent = new Intent("oplus.intent.action.THIRD_PARTY_INFO_ACTIVITY");
        // No package is set, so the system resolves this action against any app that declares it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Passed as the window-change callback; it returns unless the dialog exists and is showing, so
     * a hidden or never-built dialog is fitted instead when showStatementDialog shows it.
     */
    private void refreshStatementDialog() {
        if (activity == null || statementDialog == null || !statementDialog.isShowing()) {
            return;
        }

        View titleView = statementDialog.Z0();
        ViewUtils.fitToWindow(activity, titleView);
    }

    /**
     * Click handler for the switch; by this time the switch already holds the state the click
     * asked for, which isChecked reads. Turning on with sensitive control enabled, or turning off
     * in any case, puts the switch back and opens a dialog whose buttons decide the final state.
     * Turning on without it saves at once.
     */
    private boolean onBlockSwitchChanged(Preference preference) {
        if (blockSwitch.isChecked()) {
            if (DateFormatter.isSensitiveControlEnabled(requireContext())) {
                // block_switch stays off until the statement is accepted
                showStatementDialog();
                blockSwitch.setChecked(false);
            } else {
                // No statement is needed here, so the state is saved right away and the switch
                // keeps the on state the click gave it.
                viewModel.setBlockingSwitch(activity);
            }
        } else {
            // block_switch stays on until turning it off is confirmed
            showBlockDialog();
            blockSwitch.setChecked(true);
        }
        // Returning false reports the click as not consumed to the preference framework.
        return false;
    }

    /**
     * Negative button of the block alert: saves through the view model and leaves the switch off,
     * completing the turn-off that onBlockSwitchChanged held back.
     */
    private void onBlockDialogNegative(DialogInterface dialog, int which) {
        viewModel.setBlockingSwitch(activity);
        blockSwitch.setChecked(false);
    }

    /**
     * Positive button makes no view-model call, so the turn-off is dropped and the stored state is
     * unchanged.
     */
    private void onBlockDialogPositive(DialogInterface dialog, int which) {
        dialog.dismiss();
        // block_switch stays on when the dialog is dismissed
        blockSwitch.setChecked(true);
    }

    private void bindBlockSwitch() {
        if (blockSwitch == null) {
            return;
        }
        blockSwitch.setOnPreferenceClickListener(preference -> onBlockSwitchChanged(preference));
    }

    @Override
    public String getTitleText() {
        return activity.getString(R.string.setting_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (SettingsActivity) getActivity();
        viewModel = new ViewModelProvider(activity).get(BlockingSwitchViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored state on each resume, so the switch matches the view model even if
        // the state changed while this screen was away.
        blockSwitch.setChecked(viewModel.isBlockingSwitchOn(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Registered on each onCreateView; refreshStatementDialog does nothing unless the
        // statement dialog is showing.
        ViewUtils.registerWindowChangeCallback(activity, () -> refreshStatementDialog());
        return view;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        super.onCreatePreferences(bundle, rootKey);
        addPreferencesFromResource(R.xml.asc_setting);

        initBlockSwitch();
    }

    /**
     * A second call reuses the built dialog, fitting it again before show, and does nothing if it
     * is already showing. So the setting and texts read below are fixed at the first call.
     */
    private void showStatementDialog() {
        if (statementDialog != null) {
            if (!statementDialog.isShowing()) {
                View titleView = statementDialog.Z0();
                ViewUtils.fitToWindow(activity, titleView);
                statementDialog.show();
            }
            return;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        // A missing setting counts as 1. An unset or 1 value gives the short statement with one
        // privacy link; 0 or any other value gives the longer text with the cancel label, a
        // privacy link and a third-party link.
        int state = Settings.System.getInt(contentResolver, "key_phonemanager_service", 1);
        boolean fullStatement = (state == 1);

        String privacyStatement = activity.getString(R.string.first_statement_privacy_link);
        String third_party_statement = activity.getString(R.string.first_statement_third_party_link);
        String string_cancel = activity.getString(R.string.string_cancel);
        String content;
        if (fullStatement) {
            content = String.format(activity.getString(R.string.user_experience_statement), privacyStatement);
        } else {
            content = String.format(activity.getString(R.string.user_experience_statement_no_net_security), string_cancel, privacyStatement, third_party_statement);
        }
        SpannableStringBuilder statement = new SpannableStringBuilder(content);

        // indexOf takes the first place the link text appears, so the format string must contain
        // it. For example, a 14-character link found at index 20 gets spans over 20 to 34, end
        // exclusive.
        int start = content.indexOf(privacyStatement);
        int end = start + privacyStatement.length();
        // The clickable span and the colour span cover the same range; EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge outside them.
        statement.setSpan(new LinkClickSpan(activity) {
            @Override
            public void onClick(View widget) {
                startPrivacyAboutActivity();
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan span = new ForegroundColorSpan(requireContext().getColor(R.color.first_statement_text_link));
        statement.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The third-party link appears only in the longer text, so its spans are added only then.
        if (!fullStatement) {
            start = content.indexOf(third_party_statement);
            end = start + third_party_statement.length();
            statement.setSpan(new LinkClickSpan(activity) {
                @Override
                public void onClick(View widget) {
                    startThirdPartyInfoActivity();
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span = new ForegroundColorSpan(requireContext().getColor(R.color.first_statement_text_link));
            statement.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        COUIFullPageStatement fullPageStatement = new COUIFullPageStatement(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contextView = inflater.inflate(R.layout.dialog_app_control_layout, null);
        TextView contentView = contextView.findViewById(R.id.statement);
        FontScaleCalculator.applyScale(contentView, 4);

        fullPageStatement.setTitleText(activity.getString(R.string.first_statement_title));
        fullPageStatement.setButtonText(activity.getString(R.string.first_statement_btn_accept));
        fullPageStatement.setExitButtonText(string_cancel);

        TextView textView = fullPageStatement.getAppStatement();
        textView.setText(statement);
        // LinkMovementMethod lets the LinkClickSpan ranges receive taps; without it the spans
        // would only draw. The transparent highlight hides the selection colour shown on a pressed
        // link.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(activity.getColor(android.R.color.transparent));
        // These callbacks finish the turn-on that onBlockSwitchChanged held back. a() leaves the
        // switch off without saving, while b() saves through the view model and turns it on. Both
        // dismiss statementDialog, which is assigned below before the dialog can first be shown.
        fullPageStatement.setButtonListener(new COUIFullPageStatement.f_2() {
            @Override
            public void a() {
                blockSwitch.setChecked(false);
                statementDialog.dismiss();
            }

            @Override
            public void b() {
                viewModel.setBlockingSwitch(activity);
                blockSwitch.setChecked(true);
                statementDialog.dismiss();
            }
        });

        // Outside touches and cancel are turned off below, so the dialog closes only through the
        // two callbacks above.
        statementDialog = new c_2(activity, R.style.StatusDialog);
        statementDialog.setContentView(fullPageStatement);
        statementDialog.m().T(false);
        statementDialog.c1().getDragView().setVisibility(View.INVISIBLE);
        statementDialog.setCanceledOnTouchOutside(false);
        statementDialog.setCancelable(false);
        // The view from Z0 is fitted to the window before the first show, as it is on reuse and on
        // window changes.
        View titleView = statementDialog.Z0();
        ViewUtils.fitToWindow(activity, titleView);
        statementDialog.show();
    }

    /**
     * Asks before turning blocking off. The alert is built once and reused and cannot be
     * cancelled, so one of the two buttons must be pressed, and its handler sets the final switch
     * state.
     */
    private void showBlockDialog() {
        if (blockDialog != null) {
            if (!blockDialog.isShowing()) {
                blockDialog.show();
            }
            return;
        }

        blockDialog = new AlertDialogBuilder(activity, R.style.AlertDialogTheme)
                .setMessage(R.string.block_alert_message)
                .setNegativeButton(R.string.block_alert_negative_button, (dialog, which) -> onBlockDialogNegative(dialog, which))
                .setPositiveButton(R.string.block_alert_positive_button, (dialog, which) -> onBlockDialogPositive(dialog, which))
                .setCancelable(false)
                .show();
    }
}

/*
 * Shows one app as a preference row with its permission-group icons, an on/off switch and an arrow
 * that opens a multi-choice dialog. The app's allowed mask decides which groups appear, and its
 * current mask decides which are protected (gray icon) and whether the switch is on. A switch
 * click posts a delayed call into switchListener, which redraws the icons and saves the new mask
 * off the main thread; switchEnable stays false until that save ends. An arrow click builds a
 * CheckedItemAdapter from the masks, and confirming it notifies changeListener and saves the
 * encoded selection. Both paths first run showPermissionDialogIfNeeded, which stops them for
 * controlled apps; the AppEntry constructor must be used because nearly every path reads data.
 */
package com.valberen.securitypermission.privacyprotect.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.coui.appcompat.couiswitch.COUISwitch;
import com.coui.appcompat.imageview.COUIRoundImageView;
import com.coui.responsiveui.config.ResponsiveUIConfig;
import com.coui.responsiveui.config.UIConfig;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.widget.HighLightJumpPreference;

import model.AppEntry;
import app.blockrecord.ControlledAppInfoManager;
import app.privacy.settings.LifecycleCallbacks;
import ui.dialog.AlertDialogBuilder;
import pritenix.FeatureFlags;
import app.log.Logger2;
import app.permission4.PermissionTables;
import app.permission4.PrivacyProtectUtils;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class IconJumpAndSwitchPreference extends HighLightJumpPreference {
    /**
     * Used for resources and dialogs, and cast to LifecycleOwner in setupLayoutAndObserver, so the
     * AppEntry constructor needs a context that owns a lifecycle or the cast throws.
     */
    private final Context context;
    private String title;
    private String summary;

    //总的布局
    private View itemView;

    /**
     * Assigned in onBindViewHolder; until then setTitle only stores the text, and onBindViewHolder
     * applies it.
     */
    private TextView titleView;
    private COUISwitch switchView;
    private TextView summaryView;

    /**
     * Arrow image at the row's end; it shows getIcon() or is hidden when there is none.
     */
    private ImageView iconView;

    //应用信息
    private AppEntry data;

    //对应的权限图标
    private ArrayMap<String, ImageView> iconViews;

    /**
     * Kept so refreshSelectDialog and showSelectDialog can tell whether the select dialog is on
     * screen.
     */
    private AlertDialog alertDialog;

    /**
     * False from a switch click until the background save finishes; while false, setSwitchChecked
     * does nothing, so a rebind or revoke cannot move the switch mid-save. It is volatile because
     * AsyncTask threads write it and the main thread reads it.
     */
    private volatile boolean switchEnable = true;

    private RelativeLayout itemLayout;
    private LinearLayout switchLayout;

    /**
     * The fold-state observer lives as long as the context's lifecycle and re-shows an open select
     * dialog on each fold or unfold.
     */
    private void setupLayoutAndObserver() {
        setLayoutResource(R.layout.privacy_app_item_preference);

        // 监听折叠屏幕变化
        ResponsiveUIConfig.getDefault(context).getUiStatus()
                .observe((LifecycleOwner) context, this::onFoldStateChanged);
    }

    /**
     * Adds one item per permission code whose bit is in the allowed mask, checked when the bit is
     * also in the current mask. Example: allowed holds call and sms, current holds sms, so there
     * are two items and only sms is checked. The code goes into packageName, where countSelected
     * reads it back.
     */
    private List<AppItem> buildAppItems() {
        List<AppItem> list = new ArrayList<>();
        for (String code : PermissionTables.getShortNames()) {
            if (!PrivacyProtectUtils.isPermissionGroupBitSet(code, data.getAllowedMask())) {
                continue;
            }
            AppItem item = new AppItem();
            item.setPackageName(code);
            item.setIconRes(PermissionTables.getSmallIconResId(code));
            item.setTitle(context.getString(PermissionTables.getTitleResId(code)));
            item.setChecked(PrivacyProtectUtils.isPermissionGroupBitSet(code, data.getCurrentMask()));
            list.add(item);
        }
        return list;
    }

    /**
     * Only FOLD and UNFOLD re-show the dialog so it takes the new screen layout; other statuses
     * are ignored.
     */
    private void onFoldStateChanged(UIConfig.Status status) {
        if (status.equals(UIConfig.Status.FOLD) || status.equals(UIConfig.Status.UNFOLD)) {
            refreshSelectDialog();
        }
    }

    public interface ChangeListener {
        void onIconChosen(String packageName, int iconRes);
    }

    /**
     * Switching on protects every allowed group and switching off protects none, and the icons
     * change before the save. The first time it is switched on, the save waits for the user to
     * accept the warning dialog.
     */
    private final SwitchCallback switchListener = new SwitchCallback() {
        @Override
        public void onCheckedChange(boolean isChecked) {
            // Read before updateIconStates overwrites the current mask, so onStop can put the old
            // icons back.
            final int oldMask = data.getCurrentMask();
            final int newMask = isChecked ? data.getAllowedMask() : 0;
            updateIconStates(newMask);

            if (isChecked && !PrivacyProtectUtils.isWarningDialogShown(context)) {
                PrivacyProtectUtils.showWarningDialog(context, new LifecycleCallbacks() {
                    @Override
                    public void onStart() {
                        AsyncTask.execute(() -> saveMask(newMask));
                    }

                    @Override
                    public void onStop() {
                        // Must come before setSwitchChecked(false), which is ignored while
                        // switchEnable is false.
                        switchEnable = true;
                        setSwitchChecked(false);
                        updateIconStates(oldMask);
                    }

                    private void saveMask(int bitmask) {
                        // ANDed with the allowed mask so only groups the app has can be stored.
                        PrivacyProtectUtils.savePackageBitmask(getContext(), data.packageName,
                                bitmask & data.getAllowedMask());
                        // Re-enabled only after the save, so a later setSwitchChecked can take
                        // effect.
                        switchEnable = true;
                    }
                });
            } else {
                AsyncTask.execute(() -> {
                    PrivacyProtectUtils.savePackageBitmask(getContext(), data.packageName,
                            newMask & data.getAllowedMask());
                    switchEnable = true;
                });
            }
        }

        @Override
        public void onRowClick(View v) {
            // Drops rapid repeat clicks so two dialogs are not built at once.
            if (ScreenUtils.isRapidClick()) {
                return;
            }
            openSelectDialog();
        }
    };

    private ChangeListener changeListener;

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Acts only when the dialog is showing; animations are cleared so the dismiss and re-show
     * happen without transition. The same builder and adapter are reused, so checkbox states
     * survive.
     */
    public void refreshSelectDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.getWindow().setWindowAnimations(0);
            alertDialog.dismiss();
            showSelectDialog();
        }
    }

    public interface SwitchCallback {
        void onCheckedChange(boolean isChecked);
        void onRowClick(View v);
    }

    /**
     * 延迟刷新switch状态
     */
    private static class DelayedSwitchUpdater {
        /**
         * The main-thread handler that the delayed listener calls run on.
         */
        private Handler h;
        private CheckListener l;

        public DelayedSwitchUpdater(Handler h, CheckListener l) {
            this.h = h;
            this.l = l;
        }

        private void notifyListener(boolean checked) {
            l.onChecked(checked);
        }

        /**
         * Removes pending messages with this what code, then posts the listener call 200 ms later
         * with the boxed code as token; checked is captured at click time.
         */
        public void postCheckedChange(int what, boolean checked) {
            if (h.hasMessages(what)) {
                h.removeMessages(what);
            }
            h.postDelayed(() -> {
                notifyListener(checked);
            }, what, 200);
        }
    }

    private interface CheckListener {
        void onChecked(boolean isChecked);
    }

    /**
     * The argument is the protected mask. Each icon is visible only when its group is in the app's
     * allowed mask, and gray when protected. Example: allowed holds call and sms, argument holds
     * sms; contact and calendar are gone, call is normal, sms is gray. Before bind it returns
     * early without storing the mask.
     */
    public void updateIconStates(int allowedMask) {
        if (iconViews == null || iconViews.isEmpty()) {
            return;
        }
        for (String iconKey : iconViews.keySet()) {
            final ImageView iconView = iconViews.get(iconKey);
            if (PrivacyProtectUtils.isPermissionGroupBitSet(iconKey, data.getAllowedMask())) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            iconView.setImageDrawable(PrivacyProtectUtils.isPermissionGroupBitSet(iconKey, allowedMask)
                    ? context.getDrawable(PermissionTables.getGrayIconResId(iconKey))
                    : context.getDrawable(PermissionTables.getIconResId(iconKey)));
        }
        data.setCurrentMask(allowedMask);
    }

    private void onSwitchToggled(boolean isChecked) {
        switchListener.onCheckedChange(isChecked);
    }

    /**
     * The click has already toggled the switch, so !inState puts back the earlier state when the
     * controlled-app dialog is shown instead. Otherwise the switch is locked and its new state is
     * sent through the delayed updater, keyed by the row's item id.
     */
    private void onSwitchClicked(DelayedSwitchUpdater switchUpdater, PreferenceViewHolder holder, View v) {
        boolean inState = switchView.isChecked();
        if (showPermissionDialogIfNeeded()) {
            switchEnable = true;
            setSwitchChecked(!inState);
            return;
        }
        switchEnable = false;
        switchUpdater.postCheckedChange((int) holder.getItemId(), switchView.isChecked());
    }

    /**
     * Holds the same AppItem objects it was given, sorted by keyOf, so checkbox toggles change the
     * items that countSelected reads.
     */
    public static class CheckedItemAdapter extends BaseAdapter {
        private final List<AppItem> items;
        private final Context context;
        private final int layoutRes;

        public CheckedItemAdapter(Context context, int layoutRes,
                                  List<AppItem> items) {
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items.stream()
                    .sorted(Comparator.comparing(CheckedItemAdapter::keyOf))
                    .collect(Collectors.toList());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Views are reused through the tag holder, and every call re-applies the check state,
         * text, icon and click listener, since a reused view may show a different item. The whole
         * row toggles the checkbox.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            AppItem item = items.get(position);
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(layoutRes, parent, false);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.title = convertView.findViewById(android.R.id.text1);
                holder.summary = convertView.findViewById(R.id.summary);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }
            holder.checkBox.setChecked(item.isChecked());
            convertView.setOnClickListener(v -> toggleCheckBox(item, v));
            holder.title.setText(item.getTitle());
            if (TextUtils.isEmpty(item.getSummary())) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(item.getSummary());
            }
            // Zero means the item has no icon resource, so the icon view is hidden.
            if (item.getIconRes() == 0) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.getIconRes());
            }
            if (holder.divider != null) {
                // The last row has no divider, and a single row is also the last row.
                if (getCount() == 1 || position == getCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * On a COUICheckBox, state 2 counts as checked: it goes to 0 and the item unchecks; any
         * other state goes to 2 and the item checks.
         */
        private static void toggleCheckBox(AppItem data, View v) {
            final View cb = v.findViewById(R.id.checkbox);
            if (cb instanceof COUICheckBox) {
                COUICheckBox ccb = (COUICheckBox) cb;
                if (ccb.getState() == 2) {
                    ccb.setState(0);
                    data.setChecked(false);
                } else {
                    ccb.setState(2);
                    data.setChecked(true);
                }
            } else if (cb instanceof CheckBox) {
                CheckBox ccb = (CheckBox) cb;
                ccb.setChecked(!ccb.isChecked());
            }
        }

        /**
         * Returns the encoded permission bitmask of the checked items' codes, not a count; it is
         * zero when nothing is checked.
         */
        public int countSelected() {
            List<String> allowedPermissions = new ArrayList<>();
            for (AppItem e : items) {
                if (e.isChecked()) {
                    allowedPermissions.add(e.getPackageName());
                }
            }
            return PrivacyProtectUtils.encodePermissionBitmask(allowedPermissions);
        }
        /**
         * The order is compared as a string, so ordering is lexical: "10" sorts before "9".
         */
        private static String keyOf(AppItem item) {
            return String.valueOf(item.getOrder());
        }
        private static class ItemViewHolder {
            COUIRoundImageView icon;
            TextView title;
            TextView summary;
            COUICheckBox checkBox;
            ImageView divider;
        }
    }

    /**
     * In this class packageName holds a permission code, not an app package.
     */
    private static class AppItem {
        private int iconRes, order;
        private boolean checked;
        private String title, summary, packageName;
        public int getIconRes() { return iconRes;}
        public int getOrder() { return order; }
        public String getSummary() {
            return summary;
        }
        public String getTitle() {
            return title;
        }
        public String getPackageName() { return packageName; }
        public boolean isChecked() { return checked; }
        public void setChecked(boolean checked) { this.checked = checked; }
        public void setIconRes(int iconRes) { this.iconRes = iconRes; }
        public void setTitle(String title) { this.title = title; }
        public void setPackageName(String packageName) { this.packageName = packageName; }
    }

    /**
     * A null list counts as not controlled.
     */
    private boolean isPackageListed() {
        List<String> controlledAppList = ControlledAppInfoManager.getControlledAppList(context);
        return controlledAppList != null && controlledAppList.contains(data.packageName);
    }

    @Override
    public void setIcon(Drawable drawable) {
        super.setIcon(drawable);
    }

    /**
     * The controlled-app dialog takes precedence. A fresh adapter and builder are made from the
     * current masks each time, so choices left unconfirmed before are dropped.
     */
    public void openSelectDialog() {
        if (showPermissionDialogIfNeeded()) {
            return;
        }
        appAdapter = new CheckedItemAdapter(context, R.layout.privacy_select_app_item, buildAppItems());
        builder = new AlertDialogBuilder(context, R.style.PermissionDialog_SelectApps);
        builder.setTitle(data.getLabel());
        builder.setMessage(context.getString(R.string.privacy_protect_select_message, data.getLabel()));
        // The list listener is null because rows handle their own clicks in getView.
        builder.setAdapter(appAdapter, null);
        builder.setPositiveButton(context.getString(R.string.dialog_ok),
                this::onSelectConfirm);
        builder.setNegativeButton(context.getString(R.string.dialog_cancel),
                IconJumpAndSwitchPreference::dismissDialog);
        showSelectDialog();
    }

    /**
     * Does nothing before openSelectDialog has made a builder, and refuses to stack a second
     * dialog on one that is showing.
     */
    private void showSelectDialog() {
        if (builder != null) {
            if (alertDialog != null && alertDialog.isShowing()) {
                Logger2.log("IconJumpAndSwitchPreference",
                        "the " + data.getLabel() + " alertDialog already exists");
                return;
            }
            alertDialog = builder.show();
        }
    }

    /**
     * Dismisses the dialog, reports the selection mask to the listener, then saves the same mask
     * on a new thread.
     */
    private void commitSelection() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (changeListener != null) {
            changeListener.onIconChosen(data.packageName, appAdapter.countSelected());
        }
        new Thread(this::saveSelectedPackages).start();
    }

    private void saveSelectedPackages() {
        PrivacyProtectUtils.savePackageBitmask(getContext(),
                data.packageName,
                appAdapter.countSelected());
    }

    /**
     * Called when the user accepts the first-time warning, so the selection is committed only
     * then.
     */
    private final LifecycleCallbacks confirmCallback = new LifecycleCallbacks() {
        @Override
        public void onStart() {
            commitSelection();
        }
    };

    private AlertDialogBuilder builder;
    private CheckedItemAdapter appAdapter;

    /**
     * The warning appears only when it has not been shown before and at least one group is
     * selected; an empty selection commits at once.
     */
    private void onSelectConfirm(DialogInterface dialog, int which) {
        if (!PrivacyProtectUtils.isWarningDialogShown(context)
                && appAdapter.countSelected() > 0) {
            PrivacyProtectUtils.showWarningDialog(context, confirmCallback);
        } else {
            commitSelection();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Built once, then re-shown on later attempts.
     */
    private AlertDialog permissionDialog;

    /**
     * Returns true while the controlled-app dialog is showing or has just been shown, and callers
     * then abort; returns false for apps not on the controlled list.
     */
    private boolean showPermissionDialogIfNeeded() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return true;
        }
        if (!isPackageListed()) {
            return false;
        }
        if (permissionDialog == null) {
            permissionDialog = new AlertDialogBuilder(context)
                    .setTitle(R.string.app_restricted_title)
                    .setMessage(R.string.app_restricted_message_privacy)
                    .setPositiveButton(R.string.app_restricted_lift_control, this::revokeAndDismiss)
                    .setNegativeButton(R.string.dialog_cancel, IconJumpAndSwitchPreference::dismissQuietly)
                    .show();
        } else {
            permissionDialog.show();
        }
        return true;
    }

    private static void dismissQuietly(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Lifting control also clears every protection in the icons and current mask and unchecks the
     * switch (ignored while switchEnable is false).
     */
    private void revokeAndDismiss(DialogInterface dialog, int which) {
        ControlledAppInfoManager.liftControl(context, data.packageName);
        updateIconStates(0);
        setSwitchChecked(false);
        dialog.dismiss();
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The cast throws ClassCastException for any CharSequence that is not a String.
        this.summary = (String)summary;
        if (summaryView != null) {
            summaryView.setText(this.summary);
            if (TextUtils.isEmpty(this.summary)) {
                summaryView.setVisibility(View.GONE);
            }else {
                summaryView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Same String cast as setSummary; the text reaches the view now if bound, else at bind.
        this.title = (String)title;
        if (titleView != null) {
            Log.d("IconJumpAndSwitchPreference", "setTitle: " + this.title);
            titleView.setText(this.title);
        }
    }

    @Override
    public View getHighlightView() {
        // Highlighting targets the title text rather than the whole row.
        return titleView;
    }

    public void setSwitchChecked(boolean checked) {
        // Ignored before bind and while a switch save is pending.
        if (switchView == null || !switchEnable) {
            return;
        }
        switchView.setChecked(checked);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        itemView = holder.itemView;

        //通话、联系人、短信权限图标
        ImageView callView = (ImageView)holder.findViewById(R.id.call);
        ImageView contactView = (ImageView)holder.findViewById(R.id.contact);
        ImageView smsView = (ImageView)holder.findViewById(R.id.sms);

        // The map is rebuilt on every bind so it points at this holder's views, and its keys are
        // the permission codes.
        iconViews = new ArrayMap<>();
        iconViews.put("call", callView);
        iconViews.put("contact", contactView);
        iconViews.put("sms", smsView);

        // The calendar icon is shown and tracked only when the write_calendar_only switch is off.
        if (!FeatureFlags.PermissionSwitchRegistry.getSwitch("write_calendar_only").isEnabled(context)) {
            ImageView calendarView = (ImageView)holder.findViewById(R.id.calendar);
            calendarView.setVisibility(View.VISIBLE);
            iconViews.put("calendar", calendarView);
        }
        //title
        titleView = (TextView)holder.findViewById(androidx.drawerlayout.R.id.title);

        switchView = (COUISwitch)holder.findViewById(R.id.switchWidget);

        // Runs the listener on the main thread; each bind makes a new updater.
        DelayedSwitchUpdater switchUpdater = new DelayedSwitchUpdater(context.getMainThreadHandler(),
                isChecked -> this.onSwitchToggled(isChecked));

        switchView.setOnClickListener(v ->
                this.onSwitchClicked(switchUpdater, holder, v));

        // The switch is on when any group is protected.
        setSwitchChecked(data.getCurrentMask() != 0);
        switchLayout = (LinearLayout) holder.findViewById(R.id.rightLayout);
        iconView = (ImageView)holder.findViewById(R.id.img_arrow);
        itemLayout = (RelativeLayout) holder.findViewById(R.id.layout_arrow);
        // The arrow area opens the select dialog, not the switch.
        itemLayout.setOnClickListener(v -> switchListener.onRowClick(v));
        titleView.setText(title);
        if (getIcon() != null) {
            iconView.setImageDrawable(getIcon());
        }else {
            iconView.setVisibility(View.GONE);
        }

        // Runs after the icon map is built so the icons match the stored mask.
        updateIconStates(data.getCurrentMask());
        // Posted so the switch has been laid out and its hit rect is real.
        switchView.post(() -> expandSwitchTouchArea());
    }

    /**
     * Widens the switch's touch target inside rightLayout: top by 42 dp (two subtractions of 21),
     * bottom by 21 dp, left by 24 dp, with the right edge unchanged.
     */
    private void expandSwitchTouchArea() {
        final Rect rect = new Rect();
        switchView.getHitRect(rect);
        rect.top -= ScreenUtils.dpToPx(21);
        rect.top -= ScreenUtils.dpToPx(21);
        rect.bottom += ScreenUtils.dpToPx(21);
        rect.left -= ScreenUtils.dpToPx(24);
        TouchDelegate touchDelegate = new TouchDelegate(rect, switchView);
        switchLayout.setTouchDelegate(touchDelegate);
    }

    /**
     * The only constructor that sets data and registers the fold observer; the other constructors
     * leave data null.
     */
    public IconJumpAndSwitchPreference(Context context, AppEntry data) {
        this(context, (AttributeSet) null);
        this.data = data;
        setupLayoutAndObserver();
    }

    public IconJumpAndSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchPreferenceCompatStyle);
    }

    public IconJumpAndSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconJumpAndSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        // Context is kept for resources, dialogs and the lifecycle cast.
        this.context = context;
    }
}

/*
 * Settings screen for screen-share protection with three parts: an instruction card, a main switch
 * stored in the secure setting screen_sharing_protection, and a per-app switch list. App rows come
 * from AppViewModel's LiveData, and each change rebuilds the list on the main thread. A background
 * task then posts one message per app to a main-looper handler, which swaps the placeholder icon
 * for the real one. Row keys of the form package#userId tie the list, the icon messages and the
 * reused preferences together. An item decoration, given the adapter in onCreateAdapter, adds side
 * margins to the instruction card.
 */
package app.screenshare;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.ArrayMap;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.card.COUICardInstructionPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.coui.appcompat.preference.COUISwitchPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.log.Logger2;
import app.pinyin.AppComparators;
import ui.preference.AbstractPreferenceFragment;
import app.util.AppIconUtils;
import app.util.IconCache;
import app.util.TaskDispatcher;
import app.viewmodel2.AppViewModel;
import com.oplus.securitypermission.R;

public class ScreenShareProtectFragment extends AbstractPreferenceFragment {
    private AppViewModel viewModel;
    private COUICardInstructionPreference instructionPreference;
    private COUISwitchPreference switchPreference;
    private COUIPreferenceCategory appCategory;
    /**
     * Placeholder set on new rows. updatePreferenceIcon compares rows against it by identity to
     * find those still waiting for a real icon.
     */
    private Drawable defaultIcon;
    private FragmentActivity activity;
    /**
     * Main-looper handler for icon-update messages; onDestroy drops any that are still pending.
     */
    private Handler handler;
    /**
     * Created in onCreate, before onCreateAdapter runs and hands it the adapter.
     */
    private CardSpacingDecoration spacingDecoration;

    /**
     * Applies icon updates on the main looper. It holds the context weakly, so queued messages do
     * not keep the activity alive.
     */
    private class ProtectHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public ProtectHandler(Context context, Looper looper) {
            super(looper);
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message message) {
            // Messages that arrive after the fragment is detached are ignored.
            if (isDetached()) {
                return;
            }
            if (message != null) {
                // Message 102 carries packageName and userId. The key is rebuilt as package#userId
                // to match the rows built in updateAppPreferences.
                if (message.what == 102) {
                    Bundle data = message.getData();
                    String string = data.getString("packageName");
                    int i = data.getInt("userId");
                    ScreenShareProtectFragment.this.updatePreferenceIcon(this.contextRef.get(), string, i, String.join("#", string, String.valueOf(i)));
                }
            }
        }
    }

    /**
     * Adds left and right margins to the instruction card's row only; other rows keep zero
     * offsets.
     */
    static class CardSpacingDecoration extends RecyclerView.ItemDecoration {
        private PreferenceGroupAdapter adapter;
        private final Context context;

        CardSpacingDecoration(Context context) {
            this.context = context;
        }

        public void setPreferenceAdapter(PreferenceGroupAdapter preferenceGroupAdapter) {
            this.adapter = preferenceGroupAdapter;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            // The instanceof test also fails while the adapter is still null, so no offsets are
            // applied before onCreateAdapter runs.
            if (this.adapter instanceof PreferenceGroupAdapter) {
                if (this.adapter.getItem(recyclerView.getChildAdapterPosition(view)) instanceof COUICardInstructionPreference) {
                    rect.left = this.context.getResources().getDimensionPixelSize(R.dimen.screen_share_instruction_card_margin);
                    rect.right = this.context.getResources().getDimensionPixelSize(R.dimen.screen_share_instruction_card_margin);
                }
            }
        }
    }

    /**
     * Rebuilds the instruction card content from current resources: two entries, each made from a
     * pair of drawables, the shared off/on labels and a title and summary string, handed to the
     * instruction preference as one list.
     */
    private void initInstructionItems() {
        ArrayList arrayList = new ArrayList();
        List<String> asList = Arrays.asList(getString(R.string.screen_share_protect_label_off), getString(R.string.screen_share_protect_label_on));
        x0.c_2 instructionItem = new x0.h_2(new Integer[]{R.drawable.screen_share_protect_ic_shield_sensitive_applications1, R.drawable.screen_share_protect_ic_shield_sensitive_applications2}, asList);
        instructionItem.i(getString(R.string.screen_share_protect_sensitive_apps_title));
        instructionItem.h(getString(R.string.screen_share_protect_sensitive_apps_summary));
        arrayList.add(instructionItem);
        x0.c_2 instructionItem2 = new x0.h_2(new Integer[]{R.drawable.screen_share_protect_ic_hide_notification_messages1, R.drawable.screen_share_protect_ic_hide_notification_messages2}, asList);
        instructionItem2.i(getString(R.string.screen_share_protect_notifications_title));
        instructionItem2.h(getString(R.string.screen_share_protect_notifications_summary));
        arrayList.add(instructionItem2);
        this.instructionPreference.j1(arrayList);
    }

    private void initSwitchPreference() {
        // The checked state and the category's enabled state both follow the stored setting, so
        // the app list is disabled while protection is off.
        boolean isMainSwitchOn = isMainSwitchOn();
        this.switchPreference.setChecked(isMainSwitchOn);
        this.appCategory.setEnabled(isMainSwitchOn);
        // The listener returns false, so the switch never flips by itself. It changes only through
        // the explicit setChecked calls, either straight away when turning on or after the dialog
        // is confirmed when turning off.
        this.switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (isMainSwitchOn()) {
                    // ask for confirmation before turning protection off
                    new c1.c_2(ScreenShareProtectFragment.this.requireContext()).w(getString(R.string.screen_share_protect_off_title)).j(getString(R.string.screen_share_protect_off_message)).s(getString(R.string.screen_share_protect_off_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming turns the switch off, disables the app list and writes 0
                            // to the setting.
                            switchPreference.setChecked(false);
                            appCategory.setEnabled(false);
                            Settings.Secure.putInt(activity.getContentResolver(), "screen_sharing_protection", 0);
                        }
                    }).m(getString(R.string.screen_share_protect_off_cancel), new DialogInterface.OnClickListener() {
                        // Cancelling leaves everything as it was, because the change was already
                        // refused.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).z();
                } else {
                    // Turning protection on needs no confirmation.
                    switchPreference.setChecked(true);
                    appCategory.setEnabled(true);
                    Settings.Secure.putInt(activity.getContentResolver(), "screen_sharing_protection", 1);
                }
                return false;
            }
        });
    }

    /**
     * An unset setting counts as on, the same default the backup code uses.
     */
    private boolean isMainSwitchOn() {
        return Settings.Secure.getInt(this.activity.getContentResolver(), "screen_sharing_protection", 1) == 1;
    }

    /**
     * Called from the LiveData observer, so the rows are updated on the main thread at once and
     * icon loading is queued through TaskDispatcher.
     */
    private void onAppListChanged(final List<ProtectAppItem> list) {
        updateAppPreferences(list);
        TaskDispatcher.INSTANCE.execute(() -> refreshAppList(list));
    }

    private void refreshAppList(List<ProtectAppItem> appList) {
        sendUpdateMessages(appList);
    }

    /**
     * Runs on the dispatcher thread and only posts messages, so every preference change stays on
     * the main looper. For example, two apps, one for user 0 and one for user 999, yield two
     * messages that are handled in order.
     */
    private void sendUpdateMessages(List<ProtectAppItem> list) {
        for (int i = 0; i < list.size(); i++) {
            String pkgName = list.get(i).getPackageName();
            int userId = list.get(i).getUserId();
            Message message = Message.obtain();
            message.what = 102;
            Bundle bundle = new Bundle();
            bundle.putString("packageName", pkgName);
            bundle.putInt("userId", userId);
            message.setData(bundle);
            this.handler.sendMessage(message);
        }
    }

    /**
     * Takes every existing row out and indexes it by key, then re-adds rows in sorted order. A row
     * is reused when its key is still present, so its loaded icon and listener survive; rows whose
     * app is gone are not re-added. The passed list is sorted in place.
     */
    private void updateAppPreferences(List<ProtectAppItem> apps) {
        if (apps == null) {
            return;
        }
        Map<String, COUISwitchPreference> preferenceMap = new ArrayMap<>();
        // Removing from the end keeps the remaining indices valid while the loop runs.
        for (int i = appCategory.getPreferenceCount() - 1; i >= 0; i--) {
            COUISwitchPreference it = (COUISwitchPreference) appCategory.getPreference(i);
            appCategory.removePreference(it);
            // Integer.MAX_VALUE is the default preference order, so addPreference gives each row a
            // new order by insertion and the rows follow the sorted list.
            it.setOrder(Integer.MAX_VALUE);
            preferenceMap.put(it.getKey(), it);
        }
        Collections.sort(apps, AppComparators.APP_COMPARATOR);
        for (ProtectAppItem item : apps) {
            // For example, package "pkg" for user 0 gives the key "pkg#0".
            String key = String.join("#", item.getPackageName(), String.valueOf(item.getUserId()));
            COUISwitchPreference preference = preferenceMap.containsKey(key) ? preferenceMap.get(key) : null;
            if (preference == null) {
                preference = new COUISwitchPreference(getContext());
                preference.setKey(key);
                preference.setTitle(item.getLabel());
                preference.setIcon(defaultIcon);
                // New rows write the protection state straight through, and returning true lets
                // the switch flip.
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((boolean) newValue) {
                            ScreenShareProtectUtils.addSensitivePackage(activity, item.getPackageName(), item.getUserId());
                        } else {
                            ScreenShareProtectUtils.removeSensitivePackage(activity, item.getPackageName(), item.getUserId());
                        }

                        return true;
                    }
                });
            }
            appCategory.addPreference(preference);
            // The checked state is reset from the item on every update, for new and reused rows
            // alike.
            preference.setChecked(item.isEnabled());
        }
        // The category is hidden when no app row remains.
        appCategory.setVisible(appCategory.getPreferenceCount() == 0 ? false : true);
    }

    /**
     * Acts only on a row still showing the placeholder, so each row loads its icon once. A failure
     * is logged and leaves the placeholder.
     */
    private void updatePreferenceIcon(Context context, String pkg, int userId, String key) {
        Preference preference = this.appCategory.findPreference(key);
        if (preference == null || preference.getIcon() != this.defaultIcon) {
            return;
        }
        try {
            // user 999 holds cloned apps
            Drawable icon = userId == 999 ? IconCache.getInstance().getMultiAppIcon(context, pkg) : IconCache.getInstance().getIcon(context, pkg);
            preference.setIcon(AppIconUtils.resizeIcon(context, icon));
        } catch (Exception e) {
            Logger2.f("ScreenShareProtectFragment", "updatePreferenceIcon fail: unable to get the icon of " + pkg);
        }
    }

    /**
     * The findPreference lookups depend on onCreatePreferences having inflated the XML during
     * super.onCreate. The placeholder icon is resized once and shared by all new rows. The list
     * observer is bound to this fragment's lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        this.switchPreference = (COUISwitchPreference) findPreference("switch_preference_off");
        this.instructionPreference = (COUICardInstructionPreference) findPreference("CardInstruction");
        this.spacingDecoration = new CardSpacingDecoration(requireContext().getApplicationContext());
        this.appCategory = (COUIPreferenceCategory) findPreference("application_list");
        this.handler = new ProtectHandler(this.activity, Looper.getMainLooper());
        Drawable old = ContextCompat.getDrawable(requireContext(), R.drawable.expandable_item_empty);
        if (old != null) {
            this.defaultIcon = AppIconUtils.resizeIcon(this.activity, old);
        }
        this.viewModel = new ViewModelProvider(this, new AppViewModel.AppViewModelFactory(getContext().getApplicationContext())).get(AppViewModel.class);
        this.viewModel.getAppList().observe(this, apps -> onAppListChanged(apps));
    }

    /**
     * Clears queued icon messages so that none run against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The instruction items and the main switch are set up once the view exists, and the
     * decoration is attached to the list here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initInstructionItems();
        initSwitchPreference();
        RecyclerView listView = getListView();
        listView.setItemViewCacheSize(0);
        listView.addItemDecoration(this.spacingDecoration);
    }

    /**
     * Rebuilds the instruction content so its strings and drawables follow the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initInstructionItems();
    }

    /**
     * Passes the adapter to the decoration so getItemOffsets can tell which preference a row
     * holds.
     */
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(preferenceScreen);
        this.spacingDecoration.setPreferenceAdapter(adapter);
        return adapter;
    }

    /**
     * Inflates the screen whose keys onCreate looks up.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        addPreferencesFromResource(R.xml.screen_share_protect);
    }
}

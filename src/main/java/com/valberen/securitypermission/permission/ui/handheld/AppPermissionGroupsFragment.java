/*
 * Shows one app's permission groups as a settings screen, split into allowed, ask and denied
 * categories, plus entries for other permissions, auto-revoke and a recommendation tip. onCreate
 * reads the package name and creates the model. The model's listener hands each reloaded map to
 * PermissionsUpdater, which is posted to the UI thread. onResume binds the intercept service,
 * pulls fresh records and rebuilds the list, and onPause unbinds the service. Every rebuild goes
 * through updatePreferences, which clears the categories, reorders the shared permissions map and
 * re-adds one preference per supported group. The layout is inflated in onViewCreated, which runs
 * before onResume starts the first rebuild.
 */
package com.valberen.securitypermission.permission.ui.handheld;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorPrivacyManager;
import android.icu.text.ListFormatter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.coui.appcompat.preference.COUISwitchPreference;
import com.valberen.securitypermission.permission.widget.HighLightJumpPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import permission3.AccelerationPermissionUtils2;
import permission.control.AppInfoUtils;
import permission.control.AppNameUtils;
import permission.control.EventRecorder;
import permission.control.PackageInfoUtils;
import permission.control.PermissionIntentUtils;
import app.permission.data.BasePermissionGroup;
import pritenix.FeatureFlags;
import helper.PermissionHelper;
import app.log.Logger2;
import app.permission5.AppPermissionGroupsModel;
import app.notice.NoticeLauncher;
import app.notice.SwitchReporter;
import app.permission.ui.PermissionSettingsFragment;
import span.LinkClickSpan;
import state.PermissionState;
import analytics.Analytics;
import app.util.AppIconUtils;
import app.util.ScreenUtils;
import app.util.TaskDispatcher;
import com.oplus.securitypermission.R;

/**
 * 应用权限组Fragment
 * 功能：显示应用的权限分组，管理权限的授予和撤销，支持自动撤销等功能
 * 继承自{@link PermissionSettingsFragment}基类
 */
public class AppPermissionGroupsFragment extends PermissionSettingsFragment {

    // region 常量定义
    
    /**
     * 权限组的显示顺序列表
     * 只有列表中的权限组会被显示
     */
    private static final List<String> ORDERED_PERMISSION_GROUPS = new ArrayList<>(
            Arrays.asList(
                    "android.permission-group.LOCATION",
                    "android.permission-group.CAMERA",
                    "android.permission-group.MICROPHONE",
                    "android.permission-group.READ_MEDIA_VISUAL",
                    "android.permission-group.READ_MEDIA_AURAL",
                    "android.permission-group.STORAGE",
                    "android.permission-group.PHONE",
                    "android.permission-group.SMS",
                    "android.permission-group.SATELLITE_SMS",
                    "android.permission-group.CONTACTS",
                    "android.permission-group.CALL_LOG",
                    "android.permission-group.NOTIFICATIONS",
                    "android.permission-group.CALENDAR",
                    "android.permission-group.NEARBY_DEVICES",
                    "android.permission-group.ACTIVITY_RECOGNITION",
                    "android.permission-group.SENSORS",
                    "com.oplus.permission-group.ACCELERATION",
                    "android.permission-group.LOCK_SCREEN",
                    "oplus.permission.READ_CLIPBOARD",
                    "android.permission-group.READ_APPLIST",
                    "com.android.browser.permission.READ_HISTORY_BOOKMARKS",
                    "oplus.permission.PIN_SHORTCUT",
                    "android.permission.BIND_VPN_SERVICE"
            )
    );

    // endregion

    // region 字段声明
    
    /**
     * 目标应用的包名
     */
    private String packageName;
    
    /**
     * Activity上下文，用于UI操作和系统服务访问
     */
    private Activity activity;
    
    /**
     * 权限分组数据，键为权限组名，值为权限组对象
     */
    private Map<String, BasePermissionGroup> permissions;
    
    /**
     * ViewModel实例，管理权限数据和业务逻辑
     */
    private AppPermissionGroupsModel permissionViewModel;
    
    /**
     * 允许访问权限的分类UI容器
     */
    private COUIPreferenceCategory allowedCategory;
    
    /**
     * 允许访问权限的空状态提示UI
     */
    private COUIPreference allowedNonePreference;
    
    /**
     * 需要询问权限的分类UI容器
     */
    private COUIPreferenceCategory askCategory;
    
    /**
     * 拒绝访问权限的分类UI容器
     */
    private COUIPreferenceCategory deniedCategory;
    
    /**
     * 拒绝访问权限的空状态提示UI
     */
    private COUIPreference deniedNonePreference;

    /**
     * 智能跳转标识
     * "1"表示从智能推荐跳转过来
     */
    private String intelligentJump = "";
    
    /**
     * Fragment参数字符串
     * 用于标识用户从哪个权限页面跳转过来
     */
    private String fragmentArgs = "";
    
    /**
     * 是否显示应用其他权限入口
     */
    private boolean otherAccessAllowed = false;

    /**
     * 页面标题
     * 从参数中获取的页面标题
     */
    private String fragmentTitle;

    /**
     * 判断是否为第一次resume
     * 首次时调用navigateToArgsPreference
     */
    private boolean firstResume = true;
    // endregion

    /**
     * 供PermissionsUpdater和内部类访问的静态方法
     */
    static Activity getBoundActivity(AppPermissionGroupsFragment fragment) {
        return fragment.activity;
    }

    /**
     * Replaces the shared map wholesale with the raw Map from the model, so the next
     * updatePreferences call reorders and displays exactly that data.
     */
    static void setPermissionMap(AppPermissionGroupsFragment fragment, Map map) {
        fragment.permissions = map;
    }

    /**
     * Runs the full rebuild, which changes preferences and so belongs on the UI thread;
     * PermissionsUpdater reaches it through runOnUiThread for that reason.
     */
    static void refreshPermissionList(AppPermissionGroupsFragment fragment) {
        fragment.updatePreferences();
    }

    // region Fragment生命周期方法

    /**
     * 读取参数并初始化ViewModel
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If packageName is empty the page finishes and returns early, leaving permissionViewModel
        // null, so onPause and onResume skip it.
        super.onCreate(savedInstanceState);

        // 获取Activity实例
        activity = getActivity();

        // 从参数中获取包名和页面标题
        if (getArguments() != null) {
            // Arguments are optional; without them packageName stays null and the empty check
            // below finishes the page.
            packageName = getArguments().getString("packageName");
            fragmentTitle = getArguments().getString("fragment_title");
            // The two-argument getString returns the empty default when the key is missing or
            // null, so the equals("1") check in onPermissionClicked never meets null.
            intelligentJump = getArguments().getString("isIntelligentJump", "");
        }

        // 包名为空直接结束页面
        if (TextUtils.isEmpty(packageName)) {
            Log.w("AppPermissionGroupsFragment", "found package name null, so finish it");
            // Relies on activity being set just above; the caller still receives RESULT_OK along
            // with the package name it passed.
            finishWithResult();
            return;
        }

        // 初始化ViewModel并设置监听器
        permissionViewModel = new AppPermissionGroupsModel(activity, packageName);
        // The listener only forwards to onPermissionsLoaded, which posts the map through
        // runOnUiThread, so the field and the preferences change on the UI thread whatever thread
        // the model calls back on.
        permissionViewModel.setListener(permissions -> {
            onPermissionsLoaded(permissions);
        });

        // 获取Activity的Intent参数
        Intent intent = activity.getIntent();
        // A missing intent leaves fragmentArgs at its empty default.
        if (intent == null) {
            // 无Intent直接返回
            return;
        }

        // 获取fragment参数
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The settings args key names the permission page the user came from;
            // onPermissionClicked checks whether a clicked group name appears inside this string
            // as a substring.
            fragmentArgs = bundle.getString(":settings:fragment_args_key", "");
        }
    }

    /**
     * 解绑拦截服务
     */
    @Override
    public void onPause() {
        // Unbinds the service bound in onResume, so binding and unbinding stay paired with the resume
        // and pause of the page.
        super.onPause();
        if (permissionViewModel != null) {
            permissionViewModel.unbindInterceptService();
        }
    }

    /**
     * 页面结束并返回结果
     * 设置返回结果并关闭Activity
     */
    public void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("package_name", packageName);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * 获取页面标题
     * 优先使用从参数传递的标题，否则使用应用显示名称
     * @return 页面标题
     */
    @Override
    public String getPageTitle() {
        // An argument title wins; otherwise the installed app label is used, and null is returned
        // when the package name is empty or the package cannot be found.
        if (!TextUtils.isEmpty(fragmentTitle)) {
            return fragmentTitle;
        } else {
            if (!TextUtils.isEmpty(packageName)) {
                PackageManager pm = activity.getPackageManager();
                try {
                    return pm.getApplicationLabel(
                    pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA))
                            .toString();
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is only logged; control falls through to the null return.
                    Logger2.e(e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * 更新权限数据并刷新UI
     */
    @Override
    public void onResume() {
        super.onResume();
        if (permissionViewModel == null) {
            return;
        }
        // 绑定拦截服务
        permissionViewModel.bindInterceptService();

        // 获取最新的权限组数据
        permissions = permissionViewModel.refreshPermissionRecords();
        // 更新UI界面
        updatePreferences();

        // 第一次执行时调用
        if (firstResume) {
            // Runs only once, after the first rebuild has added the group preferences; later
            // resumes refresh the list without calling it again.
            navigateToArgsPreference();
            firstResume = false;
        }
    }
    /**
     * View创建完成时调用
     * 加载界面并初始化头部视图
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preference layout must be loaded before setupHeaderView, which touches
        // permissionTabsPreference and noSensorPrivacyPreference.
        addPreferencesFromResource(R.xml.app_permission_groups);
        setupHeaderView();
    }
    // endregion

    /**
     * ViewModel加载权限数据完成的回调
     * 在UI线程中执行更新操作
     * @param permissions 权限组数据
     */
        private void onPermissionsLoaded(Map permissions) {
        // Wraps the raw map in a PermissionsUpdater, so the store and the rebuild happen together
        // on the UI thread and any exception there is logged instead of thrown.
        activity.runOnUiThread(new PermissionsUpdater(this, permissions));
    }


    /**
     * 打开权限应用列表页面
     * @param group 权限分组对象
     */
     private void openPermissionApps(BasePermissionGroup group) {
        // Used as the click action of the sensor-privacy summary link; the group name travels
        // under the mPermission extra.
        Intent intent = new Intent(context, PermissionAppsActivityNew.class);
        intent.putExtra("mPermission", group.groupName);
        context.startActivity(intent);
    }
    
    /**
     * 权限分组中其他权限入口点击处理
     */
    private boolean openPermissionOthers(Preference pref) {
        // Wired only when the photo picker check passes; opens the all-permissions page for this
        // package and marks the click handled.
        openAllPermissions(packageName);
        return true;
    }
    
    /**
     * 应用详情中其他权限点击处理
     */
    private boolean openAppSettings(Preference pref) {
        // Wired when the photo picker check fails but hasOtherPermissions reported extra
        // permissions; opens the system app details for the activity's user.
        PermissionIntentUtils.startAppDetails(activity, packageName, activity.getUser());
        return true;
    }
    
    /**
     * 自动撤销开关状态变化处理
     */
    private boolean onAutoRevokeChanged(COUISwitchPreference autoRevoke, Preference pref) {
        // A switch preference toggles itself before its click listener runs, so isChecked already
        // holds the new value passed to the model.
        permissionViewModel.setAutoRevokeEnabled(autoRevoke.isChecked());
        return true;
    }

    /**
     * 延迟处理推荐优化内容展示
     */
    private void showRecommendTipsDelayed() {
                // Runs from the 200 ms Handler post in updatePreferences, after the list has been
                // rebuilt.
                updateRecommendTips();
    }

    // region 私有UI处理方法

    /**
     * 权限项点击事件处理
     * 1. 通知权限跳转到通知设置页
     * 2. 智能推荐已选择的权限记录统计
     * 3. 其他权限交给EventRecorder处理
     * 
     * @param pref 被点击的权限组Preference
     * @return 页面不可用或快速点击时返回false，否则返回true
     */
    private boolean onPermissionClicked(Preference pref) {
        // 避免快速点击
        if (activity == null || activity.isFinishing() || ScreenUtils.isRapidClick()) {
            return false;
        }
        
        // The preference key is the group name set with setKey in updatePreferences, and acceleration
        // entries use the same click handler.
        String groupName = pref.getKey();

        // 如果是通知权限，跳转到通知设置页
        if (TextUtils.equals(groupName, "android.permission-group.NOTIFICATIONS")) {
            // Notifications leave through the system notification settings and return early, so no
            // click event is recorded for them.
            PermissionIntentUtils.openNotificationSettings(activity, packageName, activity.getUser());
            return true;
        }
        
        // 如果是智能推荐已选择的权限，记录统计
        if (intelligentJump.equals("1") && fragmentArgs.contains(groupName)) {
            // Counts a choice only when the page came from an intelligent jump and the clicked
            // group name appears within the fragment args string; the report runs as a background
            // task and reads the activity through getBoundActivity.
            TaskDispatcher.Companion.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> stringMap = new HashMap<>();
                    stringMap.put("choose", "1");
                    Analytics.report(getBoundActivity(AppPermissionGroupsFragment.this).getApplicationContext(),
                            "2009204",
                            "QX_permission_block_show", stringMap);
                }
            });
        }
        
        // 记录权限点击事件
        EventRecorder.recordPermissionClick(context, packageName, groupName, activity.getUser());
        
        // Every group click except notifications reaches EventRecorder before this; returning true
        // marks the click handled.
        return true;
    }

    /**
     * 更新自动撤销权限部分UI
     */
    private void updateAutoRevokeSection(AppPermissionGroupsModel.UiState state) {
        // Called after each rebuild with the model's page state; a null state leaves the section
        // unchanged.
        if (state == null) {
            return;
        }
        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory autoRevokeCat = screen.findPreference("auto_revoke_category");
        // Once the category is removed below it is gone from the screen, so later rebuilds find
        // null here and return.
        if (autoRevokeCat == null) {
            return;
        }
        COUISwitchPreference autoRevoke = autoRevokeCat.findPreference("auto_revoke_switch");
        // Unsupported or not whitelisted removes both the switch and its category; otherwise the
        // switch shows checked whenever revoking is not disabled.
        if (!state.isSupported || !state.isAutoRevokeWhitelisted()) {
            if (autoRevoke != null) {
                autoRevokeCat.removePreference(autoRevoke);
            }
            screen.removePreference(autoRevokeCat);
            return;
        } else {
            if (autoRevoke != null) {
                autoRevoke.setChecked(!state.isRevokeDisabled);
            }
        }
        
        // Collects titles only for revocable groups that are defined, held by the model and
        // already shown as a preference, so the summary names only groups visible on screen.
        List<String> revocableGroupLabels = new ArrayList<>();
        for (String revocableGroup : state.getGroupNames()) {
            if (!AppNameUtils.isGroupDefined(revocableGroup)) {
                continue;
            }
            if (!permissionViewModel.containsGroup(revocableGroup)) {
                continue;
            }
            // Looks the group up by the key that updatePreferences set; a group skipped during the
            // rebuild has no preference and is left out here.
            COUIPreference uiPref = findPreference(revocableGroup);
            if (uiPref == null) {
                continue;
            }
            revocableGroupLabels.add(uiPref.getTitle().toString());
        }
        if (autoRevoke != null) {
            if (!revocableGroupLabels.isEmpty()) {
                // ListFormatter joins the titles for the current locale; in English, the three
                // titles Camera, Microphone and Location become "Camera, Microphone, and
                // Location".
                String listString = ListFormatter.getInstance().format(revocableGroupLabels);
                autoRevoke.setSummary(getString(R.string.auto_revoke_summary_groups, listString));
            } else {
                autoRevoke.setSummary(getString(R.string.auto_revoke_summary));
            }
        }
    }

    /**
     * 显示空状态
     */
    private void showEmptyState(PreferenceScreen screen) {
        /* 无权限或者当前阶段没有权限 */
        askCategory.setVisible(false);
        // The placeholders are fresh instances from initCategories, and removeAll has just emptied
        // the categories, so each one appears once.
        allowedCategory.addPreference(allowedNonePreference);
        deniedCategory.addPreference(deniedNonePreference);

        COUIPreferenceCategory otherCat =
                (COUIPreferenceCategory) screen.findPreference("permission_others");
        if (otherCat != null) {
            // The other-permissions and auto-revoke categories are removed from the screen, not
            // just hidden, so later lookups return null and both sections stay absent.
            screen.removePreference(otherCat);
        }
        COUIPreferenceCategory autoRevokeCat =
                (COUIPreferenceCategory) screen.findPreference("auto_revoke_category");
        if (autoRevokeCat != null) {
            screen.removePreference(autoRevokeCat);
        }
    }

    /**
     * 根据预定义顺序重新排列权限组映射
     * 不在预定义列表中的权限组被丢弃，加速权限组始终保留
     */
    private void orderPermissionGroups() {
        // Iterates the fixed list rather than the loaded map, so the output follows that list's
        // order and groups missing from it are dropped. Example: loaded {CAMERA, LOCATION, X}
        // becomes {LOCATION, CAMERA, ACCELERATION}, with X gone and ACCELERATION mapped to null
        // because it was not loaded.
        Map<String, BasePermissionGroup> orderedMap = new LinkedHashMap<>();

        for (String groupName : ORDERED_PERMISSION_GROUPS) {
            if (permissions.containsKey(groupName)
                    || groupName.equals("com.oplus.permission-group.ACCELERATION")) {
                orderedMap.put(groupName, permissions.get(groupName));
            }
        }
        // Replaces the shared field, so the loop in updatePreferences iterates this ordered copy.
        permissions = orderedMap;
    }

    /**
     * 设置顶部头部视图
     * 显示应用图标、标题等信息
     */
    private void setupHeaderView() {
        setHeaderData(
                null,
                AppIconUtils.getAppIcon(getContext(), packageName),
                getPageTitle(),
                null);
        
        // 隐藏不需要的导航元素
        permissionTabsPreference.setVisible(false);
        noSensorPrivacyPreference.setVisible(false);
    }

    /**
     * 更新UI界面
     * 根据当前权限数据构建UI元素并添加到界面中
     */
    @SuppressLint("MissingPermission")
    private void updatePreferences() {
        // 初始化UI元素
        initCategories();

        // A null or empty map shows the placeholders and returns before ordering, the
        // other-permissions entry, the auto-revoke update and the tip post.
        boolean showEmpty = false;
        // 检查是否有权限数据
        if (permissions == null || permissions.size() == 0) {
            showEmpty = true;
        }

        // 无权限时显示空状态
        if (showEmpty) {
            showEmptyState(getPreferenceScreen());
            return;
        }

        // 根据预定义顺序重新排列权限组
        orderPermissionGroups();

        // 遍历所有权限组，创建对应的UI元素
        for (String groupName : permissions.keySet()) {
            // 跳过ViewModel不支持的权限组
            if (!permissionViewModel.isGroupSupported(groupName)) {
                // Groups the model does not support are skipped even after passing the ordering
                // filter.
                continue;
            }

            // 处理加速权限组
            if ("com.oplus.permission-group.ACCELERATION".equals(groupName)) {
                // Handled before permissions.get because the acceleration value may be null; the
                // helper receives both the allowed and denied categories and this fragment's click
                // handler.
                AccelerationPermissionUtils2.addAccelerationPreference(requireContext(),
                        packageName,
                        allowedCategory,
                        deniedCategory,
                        this::onPermissionClicked);
                continue;
            }

            BasePermissionGroup group = permissions.get(groupName);

            // 不满足条件时不展示读应用列表权限
            if ("android.permission-group.READ_APPLIST".equals(group.groupName)
                    && !AppInfoUtils.isReadInterceptEnabled(activity)) {
                // The read-applist group is shown only when isReadInterceptEnabled returns true
                // for this activity.
                continue;
            }

            HighLightJumpPreference preference = new HighLightJumpPreference(requireContext());
            // The group name is the key, which is how onPermissionClicked and
            // updateAutoRevokeSection later identify this preference.
            preference.setKey(group.groupName);

            // 特殊处理卫星短信权限
            if (FeatureFlags.PermissionSwitchRegistry.getSwitch("satellite_sms")
                    .isEnabled(context)
                    && group.groupName.equals("android.permission-group.SATELLITE_SMS")) {
                // When the satellite SMS switch is on, that group takes its label and icon from
                // PermissionIntentUtils; every other group uses the local resource table and the
                // settings icon.
                Context storedContext = context;
                // 用户999时转为主用户的Context
                if (storedContext.getUserId() == 999) {
                    // A context with user id 999 is replaced by a context for user 0 before the
                    // lookup; any other user keeps the current context.
                    storedContext = PermissionIntentUtils.getUserContext(context, UserHandle.of(0));
                }
                preference.setTitle(PermissionIntentUtils.getPermissionLabel(storedContext, group.groupName));
                preference.setIcon(PermissionIntentUtils.getPermissionIcon(storedContext, group.groupName));
            } else {
                // Groups missing from the resource table get an empty title.
                Object resId = PermissionIntentUtils.permissionGroupResIds.get(group.groupName);
                String summary = "";
                if (resId != null) {
                    summary = getString((Integer) resId);
                }
                preference.setTitle(summary);
                preference.setIcon(AppIconUtils.getSettingsIcon(activity, group.groupName));
            }

            // User-restricted groups are still listed but disabled.
            preference.setEnabled(!group.isUserRestricted);
            preference.Y0(getString(group.getTextResId()));
            // Not persisted, because the state is read from the model on each rebuild.
            preference.setPersistent(false);
            // 设置点击监听器
            preference.setOnPreferenceClickListener(this::onPermissionClicked);
            
            // 处理隐私保护状态显示
            if ("android.permission-group.CAMERA".equals(group.groupName)
                    || "android.permission-group.MICROPHONE".equals(group.groupName)) {
                // When the software sensor-privacy toggle is on for camera or microphone, the
                // summary becomes a blocked notice whose entire text links to the app list for
                // that group, and the preference is disabled.
                SensorPrivacyManager mSensorPrivacyManager =
                        context.getSystemService(SensorPrivacyManager.class);
                int sensor = PermissionIntentUtils.getRtlBlockedResId(group.groupName);
                // getRtlBlockedResId gives -1 for groups with no sensor; those are left with the
                // normal summary.
                if (mSensorPrivacyManager != null
                        && (sensor != -1)
                        && mSensorPrivacyManager.isSensorPrivacyEnabled(
                                SensorPrivacyManager.TOGGLE_TYPE_SOFTWARE, sensor)) {
                    // 如果隐私模式开启，则显示提示信息
                    SpannableString summary =
                            new SpannableString(getString(R.string.sensor_privacy_blocked_summary));
                    final LinkClickSpan clickSpan = new LinkClickSpan(requireActivity());
                    summary.setSpan(clickSpan, 0, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    clickSpan.setClickAction(() -> openPermissionApps(group));
                    preference.setSummary(summary);
                    preference.b1(true);
                    preference.Y0(getString(R.string.sensor_privacy_off));
                    preference.setEnabled(false);
                    preference.h1(true);
                }
            }

            // 根据权限状态放入不同的分类
            PermissionState state = group.getState();
            // Allowed, foreground-only and always go to allowed. One-time and ask go to ask,
            // except visual media, which is placed under allowed. Denied goes to denied, and any
            // other state adds the preference to no category.
            if (state == PermissionState.PERMS_ALLOWED
                    || state == PermissionState.PERMS_ALLOWED_FOREGROUND_ONLY
                    || state == PermissionState.PERMS_ALLOWED_ALWAYS) {
                allowedCategory.addPreference(preference);
            } else if (state == PermissionState.PERMS_ONETIME
                    || state == PermissionState.PERMS_ASK) {
                if ("android.permission-group.READ_MEDIA_VISUAL".equals(groupName)) {
                    allowedCategory.addPreference(preference);
                } else {
                    askCategory.addPreference(preference);
                }
            } else if (state == PermissionState.PERMS_DENIED) {
                deniedCategory.addPreference(preference);
            }
        }

        // 根据各分类下是否有权限项决定是否显示
        allowedCategory.setVisible(allowedCategory.getPreferenceCount() != 0);
        // Categories left without entries are hidden; entries added by the acceleration helper
        // count toward these totals.
        askCategory.setVisible(askCategory.getPreferenceCount() != 0);
        deniedCategory.setVisible(deniedCategory.getPreferenceCount() != 0);

        // 处理其他权限项
        COUIPreferenceCategory other =
                (COUIPreferenceCategory) findPreference("permission_others");
        COUIPreference otherEntry =
                (COUIPreference) findPreference("permission_others_entry");

        // 检查是否显示其他权限入口
            int uid = PackageInfoUtils.getUid(context, packageName);
            // A uid of 0 skips the check and keeps otherAccessAllowed at its previous value, which
            // is false unless an earlier rebuild set it.
            if (uid != 0) {
                otherAccessAllowed = PermissionHelper.hasOtherPermissions(context, packageName, uid);
            }

            if (other != null && otherEntry != null) {
            // Photo-picker mode takes priority over the app-details entry; with neither, the whole
            // other category is hidden.
            if (BasePermissionGroup.isPhotoPickerEnabled(context)) {
                // 启用照片选择器
                otherEntry.setTitle(getString(R.string.permission_others_entry));
                otherEntry.setOnPreferenceClickListener(this::openPermissionOthers);
            } else if (otherAccessAllowed) {
                // 显示应用详情入口
                otherEntry.setTitle(getString(R.string.app_details_entry));
                otherEntry.setOnPreferenceClickListener(this::openAppSettings);
            } else {
                // 没有其他权限，隐藏该类别
                other.setVisible(false);
            }
        }

        // 设置自动撤销选项
        PreferenceCategory autoRevokeCat =
                (PreferenceCategory) findPreference("auto_revoke_category");
        if (autoRevokeCat != null) {
            COUISwitchPreference autoRevoke =
                    (COUISwitchPreference) autoRevokeCat.findPreference("auto_revoke_switch");
            if (autoRevoke != null) {
                // Set again on every rebuild, replacing the earlier listener on the same switch.
                autoRevoke.setOnPreferenceClickListener(pref -> onAutoRevokeChanged(autoRevoke, pref));
            }
        }
        // Runs after the group preferences exist, because the auto-revoke summary is built from
        // their titles.
        updateAutoRevokeSection(permissionViewModel.getPageState());
        
        // 延迟200毫秒更新推荐优化提示
        Handler handler = new Handler(Looper.getMainLooper());
        // Each rebuild posts its own delayed task, so several quick rebuilds run
        // updateRecommendTips several times.
        handler.postDelayed(
                () -> showRecommendTipsDelayed(),
                200L);
    }

    /**
     * 更新推荐优化提示UI
     */
    private void updateRecommendTips() {
        COUIPreference recommendTips =
                (COUIPreference) findPreference("recommend_opt_tips");
        // When supported and the tip is not yet visible, a dismissed event is reported first;
        // visibility then simply follows isSupported.
        boolean isSupported = NoticeLauncher.isSupported(
                context.getApplicationContext(),
                packageName);
        boolean isHide = recommendTips.isVisible();
        if (isSupported && !isHide) {
            SwitchReporter.create(activity, "perms_recommend_opt_show").reportDismissed();
        }
        recommendTips.setVisible(isSupported);
    }
    /**
     * 初始化所有权限分类UI容器
     */
    private void initCategories() {
        // Fetches the three categories from the inflated layout and builds new placeholder rows on
        // every call; only showEmptyState adds those rows.
        allowedCategory =
                (COUIPreferenceCategory) findPreference("allowed_category");
        allowedNonePreference = new COUIPreference(requireContext());
        allowedNonePreference.setTitle(R.string.permission_allowed_none);
        allowedNonePreference.c1(null);
        allowedNonePreference.setSelectable(false);
        askCategory =
                (COUIPreferenceCategory) findPreference("ask_category");
        deniedCategory =
                (COUIPreferenceCategory) findPreference("denied_category");
        deniedNonePreference = new COUIPreference(requireContext());
        deniedNonePreference.setTitle(R.string.permission_denied_none);
        deniedNonePreference.c1(null);
        deniedNonePreference.setSelectable(false);

        // Clearing all three categories first means each rebuild starts empty, so no group is
        // listed twice.
        allowedCategory.removeAll();
        askCategory.removeAll();
        deniedCategory.removeAll();
    }
    // endregion

    // region UI更新辅助方法


    /**
     * 打开应用全部权限页面
     *
     * @param pkg 应用包名
     */
    public void openAllPermissions(String pkg) {
        // The package goes in a bundle merged into the extras, alongside the title resource and
        // this app's own package as the parent.
        Intent intent = new Intent(context, AppAllPermissionsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("packageName", pkg);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("navigate_title_id", R.string.all_permissions_title);
        intent.putExtra("navigate_parent_package", context.getPackageName());
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    // endregion



}

/*
 * Adds the acceleration group to the permission screens when AccelerationSettingsManger reports
 * the feature enabled. It puts the group, with its accelerated packages as members, into a map of
 * permission sets. It also creates the per-app entry labelled with the package's current setting.
 * The stored codes 0, 1 and 3 are mapped to labels and PermissionState values. With the feature
 * off, addAccelerationGroup and addAccelerationPreference change nothing and getGroupSummaryRes
 * returns 0.
 */
package permission3;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.preference.Preference;

import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.valberen.securitypermission.permission.widget.HighLightJumpPreference;
import com.valberen.sensorcontrol.AccelerationSettingsManger;

import pritenix.FeatureFlags;

import app.permission.data.PermissionSet;

import java.util.List;
import java.util.Map;

import state.PermissionState;
import com.oplus.securitypermission.R;

public class AccelerationPermissionUtils2 {
    public static void addAccelerationGroup(Context context, List<PackageInfo> packageInfos,
                                            Map<String, PermissionSet> map) {
        // With the feature on, the group is put even when no package qualifies, replacing any set
        // already under that key. A null list leaves the map unchanged.
        if(AccelerationSettingsManger.getInstance().isEnabled() && packageInfos != null) {
            PermissionSet permissionSet = new PermissionSet("com.oplus.permission-group.ACCELERATION");
            for (PackageInfo packageInfo : packageInfos) {
                if (AccelerationPermissionUtils.isAccelerated(packageInfo, context)) {
                    permissionSet.members.add(packageInfo.packageName);
                }
            }
            map.put("com.oplus.permission-group.ACCELERATION", permissionSet);
        }
    }


    /**
     * 0 maps to allowed, 1 to denied, and any other value, 3 included, to denied while in use.
     * toPermissionState uses the same split.
     */
    public static  String getStatusLabel(Context context, int state) {
        if(state == 0){
            return context.getString(R.string.state_allowed);
        }else if(state == 1){
            return context.getString(R.string.state_denied);
        }else{
            return context.getString(R.string.state_denied_while_in_use);
        }
    }

    public static PermissionState toPermissionState(int state) {
        PermissionState permissionState = PermissionState.PERMS_DENIED_ONLY_FOREGROUND;
        if(state == 0) {
            permissionState = PermissionState.PERMS_ALLOWED;
        }else if(state == 1){
            permissionState = PermissionState.PERMS_DENIED;
        }
        return permissionState;
    }

    /**
     * 0 stands for no string resource, because Android never assigns resource ID 0.
     */
    public static int getGroupSummaryRes(String groupName) {
        if(AccelerationSettingsManger.getInstance().isEnabled() && "com.oplus.permission-group.ACCELERATION".equals(groupName)){
            return R.string.acceleration_group_summary;
        }else{
            return 0;
        }
    }

    public static String getAccelerationGroupLabel(Context context) {
        return  context.getString(R.string.acceleration_group_label);
    }



    public static void addAccelerationPreference(Context context, String packageName,
                                          COUIPreferenceCategory highlightPreferenceGroup, COUIPreferenceCategory normalPreferenceGroup,
                                          Preference.OnPreferenceClickListener listener){
        if(AccelerationSettingsManger.getInstance().isEnabled()) {
            HighLightJumpPreference preference = new HighLightJumpPreference(context);
            preference.setKey("com.oplus.permission-group.ACCELERATION");
            preference.setTitle(context.getString(R.string.acceleration_group_label));
            preference.setIcon(context.getDrawable(R.drawable.permission_list_ic_acceleration_default));
            preference.setEnabled(true);

            // Packages on the fixed list still get the entry, but it is disabled and cannot be
            // clicked.
            List<String> listForbiden = FeatureFlags.getAccelerationPermissionFixedList(context);
            if(listForbiden.contains(packageName)) {
                preference.setEnabled(false);
            }

            int state = AccelerationSettingsManger.getInstance().getSettingForCurrentUser(packageName);
            String summary = AccelerationPermissionUtils2.getStatusLabel(context, state);
            preference.Y0(summary);
            preference.setPersistent(false);
            preference.setOnPreferenceClickListener(listener);
            // Allowed (0) and denied only in foreground (3) go to the highlight group, while
            // denied (1) and any other value go to the normal group. Example: state 3 gets the
            // denied-while-in-use label and lands in highlightPreferenceGroup.
            if(state == 0 || state == 3){
                highlightPreferenceGroup.addPreference(preference);
            }else{
                normalPreferenceGroup.addPreference(preference);
            }
        }
    }
}

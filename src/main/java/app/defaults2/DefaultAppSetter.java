/*
 * Base class that makes one package the preferred handler for a set of intents. Subclasses supply
 * parallel lists: intents to resolve, intent filters to register and a priority per filter, where
 * entry i of each list belongs together. setDefaultApp resolves every intent through
 * loadCandidates, then for each filter picks the target package's component with the highest
 * resolve priority. It registers that component with PackageManager as preferred among all
 * candidates of that intent.
 */
package app.defaults2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import permission.activity.ActivityRecords;
import app.log.Logger2;

public abstract class DefaultAppSetter {

    protected Context context;
    protected String appType;

    public DefaultAppSetter(Context context) {
        this.context = context;
        // getAppType runs from this constructor before subclass field initializers, so overrides
        // must not depend on subclass fields.
        this.appType = getAppType();
    }

    protected abstract String getAppType();
    protected abstract List<Intent> getIntents();
    protected abstract List<IntentFilter> getFilters();
    protected abstract List<Integer> getPriorities();

    // 核心逻辑：分析所有 Intent 的候选，返回列表
    protected List<ActivityRecords> loadCandidates() {
        List<ActivityRecords> resultList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<Intent> intents = getIntents();
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            // Activities and their resolve priorities are added in step, so index i of
            // getActivities matches index i of getIds.
            ActivityRecords activityRecords = new ActivityRecords();
            List<ResolveInfo> candidateActivities = queryActivities(intent, pm);
            for (ResolveInfo resolveInfo : candidateActivities) {
                activityRecords.addActivity(resolveInfo.activityInfo);
                activityRecords.addId(resolveInfo.priority);
            }
            resultList.add(activityRecords);
        }
        return resultList;
    }

    protected List<ResolveInfo> queryActivities(Intent intent, PackageManager pm){
        List<ResolveInfo> candidateActivities = new ArrayList<>();
        try {
            // MATCH_DEFAULT_ONLY returns only activities that declare CATEGORY_DEFAULT.
            candidateActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return candidateActivities;
    }

    // 为每个 filter 把 targetPackage 中优先级最高的组件设为首选 Activity
    protected void setDefaultApp(String targetPackage) {
        if (TextUtils.isEmpty(targetPackage)) {
            Logger2.d("RsaDefaultApp","setDefaultApp, package is empty");
            return;
        }
        PackageManager pm = context.getPackageManager();
        List<IntentFilter> filters = getFilters();
        List<Integer> priorities = getPriorities();
        List<ActivityRecords> activityRecordsList = loadCandidates();
        // The filter index doubles as the index into the per-intent records, so getIntents must
        // return at least as many entries as getFilters, in matching order, and getPriorities must
        // have as many as getFilters.
        for (int index = 0; index < filters.size(); index++) {
            ActivityRecords activityRecords = activityRecordsList.get(index);
            List<ActivityInfo> candidateActivities = activityRecords.getActivities();
            List<Integer> ids = activityRecords.getIds();
            ComponentName[] candidateComponents = new ComponentName[candidateActivities.size()];
            ComponentName bestActivity = null;
            // Starting at Integer.MIN_VALUE lets any priority win. Example: candidates other/A
            // (0), target/B (5), target/C (10) give bestActivity target/C; on a tie the first one
            // stays because the test is strict.
            int maxScore = Integer.MIN_VALUE;
            //查找候选中是否存在 targetPackage
            for (int i = 0; i < candidateActivities.size(); i++) {
                ActivityInfo activity = candidateActivities.get(i);
                ComponentName candidateComponent = new ComponentName(activity.packageName, activity.name);
                // Every candidate, from any package, goes into the set the preference is chosen
                // among.
                candidateComponents[i] = candidateComponent;
                if (targetPackage.equals(activity.packageName) && ids.get(i) > maxScore) {
                    ///获取最大最优先
                    bestActivity = candidateComponent;
                    maxScore = ids.get(i);
                }
            }
            Logger2.d("RsaDefaultApp","setDefaultApp, appType=" + appType + ", bestActivity=" + bestActivity);
            // When the target package has no candidate for this filter, nothing is registered and
            // only the log line shows the null.
            if (bestActivity != null) {
                addPreferredActivity(pm, filters.get(index), priorities.get(index), candidateComponents, bestActivity);
                Logger2.d("RsaDefaultApp","setDefaultApp, appType=" + appType + ", targetPackage="+targetPackage);
            }
        }
    }

    protected void addPreferredActivity(PackageManager pm, IntentFilter  intentFilter, int priority, ComponentName[] candidateComponents, ComponentName bestActivity){
        // Protected, so a subclass can change how the preference is recorded.
        pm.addPreferredActivity(intentFilter, priority, candidateComponents, bestActivity);
    }

}

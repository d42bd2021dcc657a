/*
 * Collects permission-use records pushed in through a binder callback and writes a filtered,
 * de-duplicated batch of them to the record content provider. The binder checks the four parallel
 * arrays and posts a RecordInsertTask onto one lazily started background HandlerThread, dropping
 * batches once 20 are queued; an idle handler on that thread resets the queued count. Each task
 * compares the cached database row count against a threshold and then runs updateRecords, which
 * decodes results, drops records by package and setting rules, keeps one location record per
 * minute and one other record per key, sorts by time and applies the inserts in one batch. The
 * service also starts PermissionRecordStatisticsService whenever the date changes, and a start
 * intent extra can clear the cached row count.
 */
package com.valberen.securitypermission.permissionrecord;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.TextUtils;

import com.oplus.app.IOplusPermissionRecordController;

import app.privacy.settings.NotificationFlagCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.Logger2;

import permissionrecord2.PermissionRecordUtils;
import permissionrecord2.RecordManager;
import permissionrecord2.RecordProviderContract;

import app.util.TaskDispatcher;

import permission.control.ArrayUtils;
import permission.control.AppInfoUtils;
import permission.control.PackageInfoUtils;

import app.jaltalor.PermissionConstants;

import app.permission4.PermissionTables;

import analytics.Analytics;

public class PermissionRecordService extends Service {
    /**
     * Upper bound on RecordInsertTask instances waiting on updateHandler; batches beyond it are
     * logged and lost.
     */
    private static final int MAX_PENDING_TASKS = 20;
    private Context context;
    private PermissionRecordBinder binder;
    private PackageManager pm;
    /**
     * Guards updateThread, updateHandler and pendingTaskCount, which binder threads, the update
     * thread's tasks and its idle handler all touch.
     */
    private final Object lock = new Object();
    /**
     * Cached unstable provider client; set back to null after a failed batch so the next
     * updateRecords acquires it again.
     */
    private ContentProviderClient providerClient = null;
    /**
     * Cached number of rows in the record store, or -1 when unknown; RecordInsertTask recounts
     * when it is negative and adds each applied batch's input size afterwards.
     */
    private int dbRecordCount = -1;
    /**
     * Posted on updateHandler so the reset runs on the update thread after tasks already queued
     * there, rather than in the middle of their reads of dbRecordCount.
     */
    private Runnable refreshCountRunnable = new Runnable() {
        @Override
        public void run() {
            dbRecordCount = -1;
        }
    };

    private HandlerThread updateThread;
    private Handler updateHandler;
    /**
     * Batches posted but not yet finished; incremented under lock by the binder, decremented by
     * each task, and forced to 0 whenever the update queue goes idle.
     */
    private int pendingTaskCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Holder for one decoded record; result is rewritten in place by updateRecords with the value
     * from resolveResult.
     */
    class RecordInfo {
        String packageName;
        String permissionName;
        int result;
        long time;

        public RecordInfo(String pkg, String perm, int res, long t) {
            packageName = pkg;
            permissionName = perm;
            result = res;
            time = t;
        }
    }

    /**
     * Adds the state decoded by parseState, which goes into the state column; buildRecordList
     * creates only this type.
     */
    class DetailedRecordInfo extends RecordInfo {
        int state;

        public DetailedRecordInfo(String pkg, String perm, int res, int st, long t) {
            super(pkg, perm, res, t);
            state = st;
        }
    }

    /**
     * Does no database work on the binder thread, only validates and hands the batch to the update
     * thread.
     */
    public class PermissionRecordBinder extends IOplusPermissionRecordController.Stub {

        @Override
        public void notifyPermissionRecordInfo(String[] packageName, String[] permissionName, long[]
                time, int[] result) {
            // The four arrays are parallel, index i of each describing the same record, so null
            // arrays, unequal lengths or an empty batch are rejected before anything is queued.
            if (packageName == null || permissionName == null || time == null || result == null) {
                Logger2.debug("PermissionRecordService", "notifyPermissionRecordInfo with null data");
                return;
            }
            int length = packageName.length;
            if (permissionName.length != length || time.length != length || result.length != length) {
                Logger2.debug("PermissionRecordService", "notifyPermissionRecordInfo with inconsistent data");
                return;
            }
            if (length == 0) {
                Logger2.debug("PermissionRecordService", "notifyPermissionRecordInfo with empty data");
                return;
            }

            synchronized (lock) {
                if (updateThread == null) {
                    Logger2.info("PermissionRecordService", "new update thread");
                    // Started once on first use and then reused for every later batch.
                    updateThread = new HandlerThread("update_record_thread", 10);
                    updateThread.start();
                    // The idle handler returns true so it stays registered and clears
                    // pendingTaskCount every time the queue drains, reopening the
                    // MAX_PENDING_TASKS budget.
                    updateThread.getLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            Logger2.debug("PermissionRecordService", "reset count in idle");
                            synchronized (lock) {
                                pendingTaskCount = 0;
                            }
                            return true;
                        }
                    });
                }
                // Checked separately so a missing handler is built on the looper of an already
                // running thread.
                if (updateHandler == null) {
                    updateHandler = new Handler(updateThread.getLooper());
                }
                // Example: with 20 tasks still counted, a 21st batch returns here without posting
                // and its records are never stored.
                if (pendingTaskCount >= MAX_PENDING_TASKS) {
                    Logger2.warn("PermissionRecordService", "discard some perm record");
                    return;
                }
                updateHandler.post(new RecordInsertTask(packageName, permissionName, time, result));
                Logger2.debug("PermissionRecordService", "post update to background thread");
                pendingTaskCount++;
            }
        }
    }

    /**
     * Expands the parallel arrays into DetailedRecordInfo objects in input order, splitting each
     * raw result code into a result and a state.
     */
    private List<RecordInfo> buildRecordList(String[] packageName, String[] permissionName, long[] time, int[] result) {
        List<RecordInfo> recordList = new ArrayList<>();
        int count = packageName.length;
        for (int i = 0; i < count; i++) {
            int realResult = parseResult(result[i]);
            int state = parseState(result[i]);
            recordList.add(new DetailedRecordInfo(packageName[i], permissionName[i], realResult, state, time[i]));
        }
        return recordList;
    }

    /**
     * Codes under 100 pass through unchanged, so 0 stays PERMISSION_GRANTED and -1 stays
     * PERMISSION_DENIED. From 100 up only the last two digits decide: 201 leaves 1 and maps to
     * granted, 302 leaves 2 and maps to denied.
     */
    private int parseResult(int result) {
        if (result < 100) {
            return result;
        }
        int quotient = result % 100;
        if (quotient == 0 || quotient == 1) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Keeps the hundreds part of a code of 100 or more, so 201 and 250 both give 200; smaller
     * codes carry no state and give -1.
     */
    private int parseState(int result) {
        if (result < 100) {
            return -1;
        }
        return result / 100 * 100;
    }

    /**
     * Returns the cached client or tries to acquire one; null means the provider is unavailable
     * and updateRecords skips the batch.
     */
    private ContentProviderClient acquireProvider() {
        if (null == providerClient) {
            //get content resolver provided by current context
            ContentResolver resolver = context.getContentResolver();
            try {
                providerClient = resolver.acquireUnstableContentProviderClient(RecordProviderContract.RECORD_URI);
            } catch (Exception e) {
                Logger2.warn("PermissionRecordService", "getContentProvider failed!!");
                providerClient = null;
            }
        }
        return providerClient;
    }

    /**
     * Bucket key for records that getRecordIndex leaves ungrouped; only fine location gets a key,
     * anything else returns -1 and is skipped by filterRecords. Example: time 125000 ms gives
     * 125000 / 1000 / 60 = 2 whole minutes, times 1000 is 2000, plus the permission's list index
     * times 10.
     */
    private long getGroupKey(RecordInfo info) {
        int prefix = PermissionConstants.permissionList.indexOf(info.permissionName) * 10;
        if ("android.permission.ACCESS_FINE_LOCATION".equals(info.permissionName)) {
            // bucket location records by minute
            return prefix + info.time / 1000 / 60 * 1000;
        }
        return -1L;
    }

    /**
     * For each package, groups its ungrouped records by getGroupKey and appends one record per
     * group: the first granted one if the group has any, else the first one seen. Order inside a
     * group follows the list, which updateRecords filled from the last input record back to the
     * first.
     */
    private void filterRecords(Map<String, List<RecordInfo>> groupedByPkgRecords, ArrayList<RecordInfo> records) {
        for (String pkg : groupedByPkgRecords.keySet()) {
            Map<Long, List<RecordInfo>> groupedByTypeRecords = new HashMap<>();
            List<RecordInfo> ungroupedRecords = groupedByPkgRecords.get(pkg);
            for (int j = 0; j < ungroupedRecords.size(); j++) {
                RecordInfo info = ungroupedRecords.get(j);
                long key = getGroupKey(info);
                if (key != -1) {
                    List<RecordInfo> groupList = groupedByTypeRecords.get(key);
                    if (null == groupList) {
                        groupList = new ArrayList<>();
                    }
                    groupList.add(info);
                    groupedByTypeRecords.put(key, groupList);
                }
            }
            // Reused across groups; cleared both on a granted hit and after the fallback is added,
            // so no leftovers carry into the next key.
            List<RecordInfo> failRecords = new ArrayList<>();
            for (Long k : groupedByTypeRecords.keySet()) {
                for (RecordInfo info : groupedByTypeRecords.get(k)) {
                    // Only PERMISSION_GRANTED counts as success; a result of 2 from resolveResult
                    // or any denied code goes into failRecords.
                    if (info.result == PackageManager.PERMISSION_GRANTED) {
                        records.add(info);
                        failRecords.clear();
                        break;
                    } else {
                        failRecords.add(info);
                    }
                }
                // no success record for this permission type
                if (failRecords.size() > 0) {
                    records.add(failRecords.get(0));
                    failRecords.clear();
                }
            }
        }
    }

    /**
     * Runs on the update thread and holds one batch of parallel arrays exactly as the binder
     * received them.
     */
    private class RecordInsertTask implements Runnable {
        private String[] packageName;
        private String[] permissionName;
        private long[] time;
        private int[] result;

        public RecordInsertTask(String[] pkg, String[] perm, long[] t, int[] r) {
            packageName = pkg;
            permissionName = perm;
            time = t;
            result = r;
        }

        @Override
        public void run() {
            // Negative means unknown, as at start or after refreshCountRunnable, so the rows are
            // counted here before the threshold check.
            if (dbRecordCount < 0) {
                dbRecordCount = RecordManager.countAllRecords(getApplicationContext());
            }
            if (dbRecordCount >= 0) {
                // The whole batch is refused when current rows plus its size would reach the
                // threshold; with a threshold of 1000, 990 rows and 10 records give 1000, which is
                // not below it, so nothing is inserted.
                if (dbRecordCount + packageName.length < PermissionRecordUtils.getDbCountThresh(getApplicationContext())) {
                    updateRecords(packageName, permissionName, time, result);
                } else {
                    Logger2.warn("PermissionRecordService", "reach db count threshold, fail to insert");
                }
            } else {
                Logger2.warn("PermissionRecordService", "fail to get all record count");
            }

            // Decremented on every path, refusals included, so only queued work counts against
            // MAX_PENDING_TASKS.
            synchronized (lock) {
                pendingTaskCount--;
            }
        }
    }

    /**
     * Returns silently when the context or provider is missing; any exception during filtering or
     * the batch is logged and drops the cached provider client.
     */
    private void updateRecords(String[] packageName, String[] permissionName, long[] time, int[] result) {
        if (context == null) {
            return;
        }

        ContentProviderClient contentProvider = acquireProvider();

        if (null == contentProvider) {
            return;
        }

        List<RecordInfo> recordList = buildRecordList(packageName, permissionName, time, result);

        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            int count = recordList.size();

            ContentResolver resolver = context.getContentResolver();
            Map<String, Map<Long, RecordInfo>> groupedRecords = new HashMap<>();// key:pkg
            Map<String, List<RecordInfo>> ungroupedRecords = new HashMap<>();

            // Walks the records from last to first, so for a repeated index key the record nearest
            // the end of the input arrays is the one kept.
            for (int i = count - 1; i >= 0; i--) {
                RecordInfo info = recordList.get(i);
                String pkgName = info.packageName;
                String perm = info.permissionName;
                int res = info.result;

                PackageInfo packageInfo = PackageInfoUtils.getPackageInfo(context, pkgName);
                // Records whose package info cannot be found, and records of system apps, are
                // skipped.
                if (packageInfo == null) {
                    continue;
                }

                if (packageInfo.applicationInfo.isSystemApp()) {
                    continue;
                }

                // A record is kept only if the app requests the permission, except for three names
                // that are accepted regardless.
                if (!(ArrayUtils.contains(packageInfo.requestedPermissions, perm)
                        || perm.equals("com.android.permission.GET_INSTALLED_APPS") || perm.equals("oplus.permission.READ_CLIPBOARD") || perm.equals("capture_or_mirror_screen"))) {
                    continue;
                }

                // Per-permission switch stored under the permission name plus _record, where 0
                // turns recording off; READ_PHONE_STATE is off unless the setting exists, every
                // other permission is on by default.
                int mode = Settings.System.getInt(resolver, perm + "_record",
                        "android.permission.READ_PHONE_STATE".equals(perm) ? 0 : 1);

                if (mode == 0) {
                    continue;
                }

                // Ignore control record for "get installed apps".
                if (perm.equals("com.android.permission.GET_INSTALLED_APPS")
                        && AppInfoUtils.shouldDenyAccess(context, packageInfo, context.getUserId())) {
                    continue;
                }

                // These two permissions are never recorded.
                if ("android.permission.BLUETOOTH_ADMIN".equals(perm)
                        || "android.permission.CHANGE_WIFI_STATE".equals(perm)) {
                    continue;
                }
                // The result is resolved before the index is computed, so a granted record turned
                // into 2 gets a different key than a plain granted one.
                info.result = resolveResult(pkgName, perm, res);
                // A key other than -1 sends the record to groupedRecords for its package, where
                // the first one seen per key wins; fine location gets -1 and goes to
                // ungroupedRecords for minute bucketing in filterRecords.
                long idx = getRecordIndex(info);
                Logger2.debug("PermissionRecordService", "index: " + idx + " for perm: " + perm);
                if (idx != -1L) {
                    if (!groupedRecords.containsKey(pkgName)) {
                        groupedRecords.put(pkgName, new HashMap<Long, RecordInfo>());
                    }
                    HashMap<Long, RecordInfo> groupedPkgRecords = (HashMap<Long, RecordInfo>) groupedRecords.get(pkgName);
                    if (!groupedPkgRecords.containsKey(idx)) {
                        groupedPkgRecords.put(idx, info);
                    }
                } else {
                    List<RecordInfo> records = ungroupedRecords.get(pkgName);
                    if (null == records) {
                        records = new ArrayList<RecordInfo>();
                    }
                    records.add(info);
                    ungroupedRecords.put(pkgName, records);
                }

            }

            // merge at the same level
            ArrayList<RecordInfo> records = new ArrayList<>();
            for (Map.Entry<String, Map<Long, RecordInfo>> entry : groupedRecords.entrySet()) {
                records.addAll(entry.getValue().values());
            }
            filterRecords(ungroupedRecords, records);
            // Ascending by time; Collections.sort is stable, so records with equal times keep
            // their merge order.
            Collections.sort(records, new Comparator<RecordInfo>() {
                @Override
                public int compare(RecordInfo lhs, RecordInfo rhs) {
                    final long lhsTime = lhs.time;
                    final long rhsTime = rhs.time;
                    if (lhsTime > rhsTime) {
                        return 1;
                    } else if (lhsTime == rhsTime) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            for (int i = 0; i < records.size(); i++) {
                RecordInfo info = records.get(i);
                String pkgName = info.packageName;
                String perm = info.permissionName;
                long timeStamp = info.time;
                int res = info.result;
                int state = -1;
                if (info instanceof DetailedRecordInfo) {
                    DetailedRecordInfo dinfo = (DetailedRecordInfo) info;
                    state = dinfo.state;
                }
                Logger2.debug("PermissionRecordService", "notifyPermissionRecordInfo: " + pkgName + ",permissionName:" + perm
                        + ",time:" + timeStamp + ",result:" + res + ", state: " + state + ",userId:" + context.getUserId());

                // Records with an empty package or permission name are left out of the batch but
                // still reach the analytics check below.
                if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(perm)) {
                    ContentProviderOperation operation = ContentProviderOperation
                            .newInsert(RecordProviderContract.RECORD_URI)
                            .withValue("pkg", pkgName)
                            .withValue("perm", perm)
                            .withValue("time", timeStamp)
                            .withValue("res", res)
                            .withValue("state", state)
                            .build();
                    operations.add(operation);
                }
                // Each installed-apps read also sends an analytics event with the app label,
                // package name and resolved result; the label stays empty when the package lookup
                // fails.
                if (perm.equals("com.android.permission.GET_INSTALLED_APPS")) {
                    Map<String, String> map = new HashMap<>();
                    String appName = "";
                    try {
                        appName = context.getPackageManager()
                                .getApplicationLabel(context.getPackageManager().
                                        getApplicationInfo(pkgName, PackageManager.GET_META_DATA)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger2.warn("PermissionRecordService", e.getMessage());
                    }
                    map.put("title", appName);
                    map.put("name", pkgName);
                    map.put("result", "" + res);
                    Analytics.report(this, "2009204","QX_record_read_applist", map);
                }
            }

            // All inserts go through the resolver in one batch addressed by authority; the
            // acquired client only served as the availability check above.
            context.getContentResolver().applyBatch("com.valberen.securitypermission.record.provider", operations);
            // count is the number of input records before filtering, so the cached total can run
            // ahead of the real rows until it is next recounted.
            dbRecordCount += count;
        } catch (Exception e) {
            Logger2.warn("PermissionRecordService", "ContentProvider onUpdateLaunchRecord failed!!" + e.getMessage());
            // A fresh client is acquired on the next batch; dbRecordCount is left unchanged on
            // failure.
            providerClient = null;
        }
    }

    /**
     * Each date change starts PermissionRecordStatisticsService for the daily cleanup and reports.
     */
    private BroadcastReceiver dateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = new Intent();
            i.setClass(context, PermissionRecordStatisticsService.class);
            context.startService(i);
        }
    };

    private void registerDateReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            // Registered as not exported, so apart from system broadcasts such as the date change
            // only the app's own broadcasts reach it.
            registerReceiver(dateChangedReceiver, filter, RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Logger2.warn("PermissionRecordService", e.getMessage());
        }
    }

    private void unregisterDateReceiver() {
        try {
            // Catches the exception unregisterReceiver throws when the receiver was never
            // registered, for example if the dispatched registration has not run or failed.
            unregisterReceiver(dateChangedReceiver);
        } catch (Exception e) {
            Logger2.warn("PermissionRecordService", e.getMessage());
        }
    }

    /**
     * Only granted results change: when the package's NotificationFlagCache flags have the bit at
     * the permission's table index set, the result becomes 2. Example: index 3 gives mask 8, and
     * flags 10 (binary 1010) contain it, so 2 is returned; permissions not in the table keep their
     * result.
     */
    public int resolveResult(String pkg, String perm, int result) {
        if (result != PackageManager.PERMISSION_GRANTED) {
            return result;
        }
        int id = PermissionTables.indexOfPermission(perm);
        if (id == -1) {
            return result;
        }
        int flag = NotificationFlagCache.getFlags(context, pkg);
        return (flag & (1 << id)) == (1 << id) ? 2 : result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        binder = new PermissionRecordBinder();
        pm = getPackageManager();
        // Registration runs later on the dispatcher, so a date change before that task runs is not
        // received.
        TaskDispatcher.INSTANCE.post(this::registerReceiverTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDateReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent with extra_refresh_db_count set to true clears the cached row count so
        // the next task recounts.
        boolean needRefreshDbCount = false;
        try {
            if (intent != null) {
                needRefreshDbCount = intent.getBooleanExtra("extra_refresh_db_count", false);
            }
        } catch (Exception e) {
            Logger2.warn("PermissionRecordService", "parse intent fail");
        }
        if (needRefreshDbCount) {
            Logger2.debug("PermissionRecordService", "refresh db count");
            // Without a handler no task has run yet, so the field is reset directly; otherwise the
            // reset is queued at most once, behind pending inserts.
            if (updateHandler == null) {
                Logger2.debug("PermissionRecordService", "refresh db count directly");
                dbRecordCount = -1;
            } else if (!updateHandler.hasCallbacks(refreshCountRunnable)) {
                Logger2.debug("PermissionRecordService", "refresh db count by runnable");
                updateHandler.post(refreshCountRunnable);
            }
        }
        super.onStartCommand(intent, flags, startId);
        // Not sticky: after killing the service the system does not recreate it just to deliver a
        // null intent.
        return START_NOT_STICKY;
    }

    private void registerReceiverTask() {
        registerDateReceiver();
    }

    /**
     * Key for non-location records: list index times 10, plus the absolute result, plus the
     * timestamp in ms. Example: index 3, result -1 and time t give 30 + 1 + t. Fine location
     * returns -1 so it is bucketed by minute instead.
     */
    public long getRecordIndex(final RecordInfo info) {
        int prefix = PermissionConstants.permissionList.indexOf(info.permissionName) * 10;
        if ("android.permission.ACCESS_FINE_LOCATION".equals(info.permissionName)) {
            return -1;
        }
        return prefix + Math.abs(info.result) + info.time;
    }
}

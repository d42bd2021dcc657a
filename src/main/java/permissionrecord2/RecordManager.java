/*
 * Keeps a store of permission-use records, reached through a content resolver at
 * RecordProviderContract.RECORD_URI, where each row holds a package, a permission, a time and a
 * result. Rows come in through insertRecord. deleteOutdatedRecords runs the upkeep path: it
 * reports usage statistics, removes rows outside the last month, trims day by day down to a count
 * threshold and then asks a background service to refresh its count. The three query methods read
 * rows newest first and fold them into PermissionRecordGroup lists, one group per day (and per
 * package). Rows that share recordSortKey are merged, and reading stops once a caller-given count
 * is reached. Packages that no longer resolve to an app label are purged on a separate thread
 * after a query.
 */
package permissionrecord2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.AppIconUtils;

import app.jaltalor.PermissionConstants;

import app.log.Logger2;

import analytics.Analytics;

/**
 * Every member is static and the class keeps no state of its own, so each call works only through
 * the provider, the package manager and the analytics and log helpers.
 */
public class RecordManager {
    /**
     * Sends two analytics events, each inside its own try block, so a failure while counting all
     * rows does not stop the per-package report. Nothing is sent while the record switch read from
     * PermissionRecordUtils is off.
     */
    private static void reportStatistics(Context context)
    {
        if(PermissionRecordUtils.isPermRecordEnabled(context)==false)
        {
            Logger2.info("not collect info if switch off");
            return;
        }

        try
        {
            int totalCount=countAllRecords(context);
            Map<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("record_count", String.valueOf(totalCount));
            // countAllRecords returns -1 when it fails, and that value is sent as it is.
            Analytics.onEvent(context.getApplicationContext(), "20092", "QX_all_record_count", eventMap);
        }catch (Exception e)
        {
            Logger2.error("RecordManager", "get all date error");
        }

        try {
            // Only packages with strictly more rows than this threshold are reported; a count
            // equal to it is left out.
            int bad_app_threshold=PermissionRecordUtils.getBadAppThresh(context);
            Calendar calendar = Calendar.getInstance();
            // The window runs from one calendar day before getTodayStartMillis up to that value,
            // half-open as countPackagesInRange treats it, so a row stamped exactly at the end
            // value is not counted.
            calendar.setTimeInMillis(PermissionRecordUtils.getTodayStartMillis());
            long endDate = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long startDate = calendar.getTimeInMillis();
            Map<String, Integer> packageTimes = countPackagesInRange(context, startDate, endDate);
            Iterator iterator = packageTimes.entrySet().iterator();
            PackageManager manager = context.getPackageManager();
            Map.Entry<String, Integer> entry;
            String appVersion;
            while(iterator.hasNext()){
                entry = (Map.Entry)iterator.next();
                if(entry.getValue() > bad_app_threshold) {
                    Map<String, String> badAppsMap = new HashMap<>();
                    String pkgName = entry.getKey();
                    Logger2.debug("RecordManager", "bad app: " + pkgName);
                    // A package that can no longer be looked up is still reported, with the
                    // version text "unknown".
                    appVersion = getAppVersion(manager, pkgName);
                    badAppsMap.put("package_name", pkgName);
                    badAppsMap.put("app_version", appVersion);
                    badAppsMap.put("log_count", entry.getValue().toString());
                    Analytics.onEvent(context.getApplicationContext(), "20092", "QX_bad_apps", badAppsMap);
                }
            }

        }catch (Exception e)
        {
            Logger2.error("RecordManager", "get bad apps error");
        }
    }

    /**
     * The order matters. Statistics are gathered first, so the counts sent still include rows this
     * call is about to remove. Old rows then go, the table is trimmed to the threshold, and the
     * service is told to refresh. The return value counts only the rows removed by the one-month
     * delete, not those removed by trimming. If that delete throws, 0 is returned, but trimming
     * and the refresh still run.
     */
    public static int deleteOutdatedRecords(Context context) {
        reportStatistics(context);
        int totalDeleted = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(PermissionRecordUtils.getTodayStartMillis());
        // The cutoff is one calendar month before today's start; when the earlier month is
        // shorter, Calendar clamps the day to that month's last day.
        calendar.add(Calendar.MONTH, -1);
        try {
            // This keeps only records from one month before today's start up to the current time.
            // Anything older, and anything stamped after the current time, is deleted.
            totalDeleted = context.getContentResolver().delete(RecordProviderContract.RECORD_URI, "time <? OR time >?",new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(System.currentTimeMillis())});
        }catch (Exception e)
        {
            Logger2.error("RecordManager", "deal date error");
        }

        Logger2.debug("RecordManager", "deal permission record counts: " + totalDeleted);
        trimRecordsToThreshold(context);
        refreshRecordService(context);
        return totalDeleted;
    }

    /**
     * Trimming starts only when the row count is at or above the limit. A cutoff then moves
     * forward one day at a time, starting one day after the one-month mark. Each step deletes
     * every row older than the cutoff and takes the deleted rows off a running count, until the
     * count falls below the limit. Example: with a limit of 1000 and 1200 rows, a first step that
     * removes 150 leaves 1050, so the loop goes on; a second that removes 100 leaves 950, and the
     * loop stops.
     */
    private static void trimRecordsToThreshold(Context context) {
        if (context == null) {
            return;
        }
        int perm_record_limit=PermissionRecordUtils.getDbCountThresh(context);
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // A failed count comes back as -1, which falls below any non-negative limit, so
            // trimming is skipped.
            int totalCount = countAllRecords(context);
            if (totalCount < perm_record_limit) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(PermissionRecordUtils.getTodayStartMillis());
            // afternoon holds today's start, the last cutoff the loop tries, so trimming can
            // remove everything before today but never today's rows.
            long afternoon = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, -1);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long day = calendar.getTimeInMillis();
            while (day <= afternoon) {
                // Each step deletes from the start of the table, but delete returns only rows
                // still present, so rows removed at an earlier cutoff are not subtracted twice.
                totalCount -= contentResolver.delete(RecordProviderContract.RECORD_URI,"time <?", new String[]{String.valueOf(day)});
                if (totalCount < perm_record_limit) {
                    break;
                }
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                day = calendar.getTimeInMillis();
            }

        }catch (Exception e)
        {
            Logger2.error("RecordManager", "deal threshold error");
        }

        try
        {
            if (countAllRecords(context) > perm_record_limit) {
                PermissionRecordUtils.clearPermRecord(context);
            }
        }catch (Exception e)
        {
            Logger2.error("RecordManager", "deal threshold error");
        }

    }

    /**
     * Removes every row whose pkg column equals packageName and returns how many were removed, or
     * 0 when the delete throws. refreshRecordsAsync calls this for packages that no longer
     * resolve.
     */
    public static int deleteRecordsByPackage(Context context, String packageName) {
        int deleteCount = 0;
        try
        {
            deleteCount = context.getContentResolver().delete(RecordProviderContract.RECORD_URI, "pkg=?", new String[]{packageName});
        }catch (Exception e)
        {
            Logger2.error("RecordManager", "delete error : " + packageName);
        }
        return deleteCount;
    }

    /**
     * Counts rows per permission over the half-open range, with from included and to left out. The
     * GROUP BY clause is added to the selection text, so the provider returns one row per perm
     * together with its count. A null cursor, no rows or a failure all give an empty map.
     */
    public static Map<String, Integer> countPermissionsInRange(Context context, long from, long to) {
        Map<String, Integer> ret = new HashMap<>();
        String[] projection = new String[]{"perm", "count(_id)"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecordProviderContract.RECORD_URI, projection, "time >= ? AND time < ? GROUP BY perm", new String[]{String.valueOf(from), String.valueOf(to)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    ret.put(cursor.getString(0), cursor.getInt(1));
                }
            }

        }catch (Exception e)
        {
            Logger2.error("RecordManager",e.getMessage());
        } finally {
            if (cursor != null) {
                try
                {
                    cursor.close();
                }catch (Exception e)
                {
                    Logger2.error("RecordManager",e.getMessage());
                }
            }
        }
        return ret;
    }



    /**
     * Returns the total row count from a single count(_id) projection. It gives -1 when the query
     * throws, returns null or has no first row, so callers that compare the result with thresholds
     * must allow for -1.
     */
    public static int countAllRecords(Context context) {
        String[] projection = new String[]{"count(_id)"};
        Cursor cursor = null;
        int totalCount = -1;
        try {
            cursor = context.getContentResolver().query(RecordProviderContract.RECORD_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                totalCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger2.error("RecordManager", "get all record count fail");
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error("RecordManager", e.getMessage());
                }
            }
        }
        return totalCount;
    }

    /**
     * Groups the same way as countPermissionsInRange but by pkg; reportStatistics uses it for the
     * window of the previous day.
     */
    public static Map<String, Integer> countPackagesInRange(Context context, long from, long to) {
        Map<String, Integer> ret = new HashMap<>();
        String[] projection = new String[]{"pkg", "count(_id)"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecordProviderContract.RECORD_URI, projection, "time >= ? AND time < ? GROUP BY pkg", new String[]{String.valueOf(from), String.valueOf(to)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    ret.put(cursor.getString(0), cursor.getInt(1));
                }
            }
        } catch (Exception e) {
            Logger2.error("RecordManager",e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error("RecordManager",e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Builds the history of one package, newest first. A new group starts whenever a row's day of
     * year differs from that of the last group's latest time, so each group covers one day. Within
     * a group, consecutive rows with an equal recordSortKey fold into the last item through
     * addCount instead of adding a new item. recordCount adds one for each new group and one for
     * each new item, and reading stops once it reaches count. count therefore limits entries
     * shown, not rows read.
     */
    public static List<PermissionRecordGroup> queryRecordsByPackage(Context context, String packageName,int filterType, long after, long before, int count) {
        List<PermissionRecordGroup> result = new ArrayList<>();
        String selection ="";
        List<String> selectionArgs=new ArrayList<>();
        // With a nonzero filterType, the res column must equal a mapped value and screen capture
        // rows are left out; filterType 0 applies no result filter at all.
        if(filterType!=0)
        {
            selection=selection + "time >= ? AND time < ? AND pkg = ? ";
            selection=selection + " AND res = ? AND perm != 'capture_or_mirror_screen'";
        }else
        {
            selection=selection + "time >= ? AND time < ? AND pkg = ? ";
        }
        if(filterType==0) {
            selectionArgs = Arrays.asList(String.valueOf(after), String.valueOf(before), packageName);
        }else
        {// map the filter type to the stored result value
            // The mapping: 1 gives "0", 3 gives "2", and any other nonzero value, including 2,
            // gives "-1".
            String modeValue = "-1";
            if(filterType == 1) {
                modeValue = "0";
            }
            else if(filterType == 3)
            {
                modeValue = "2";
            }

            selectionArgs = Arrays.asList(String.valueOf(after), String.valueOf(before), packageName,
                    modeValue);
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecordProviderContract.RECORD_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "time DESC");
            if (cursor != null && cursor.getCount() > 0) {
                int recordCount = 0;
                int pkgIdx = cursor.getColumnIndex("pkg");
                int permIdx = cursor.getColumnIndex("perm");
                int timeIdx = cursor.getColumnIndex("time");
                int resIdx = cursor.getColumnIndex("res");
                while (cursor.moveToNext()) {
                    String perm = cursor.getString(permIdx);
                    PermissionRecordGroup group;
                    // Rows arrive in time DESC order, so the last group in the list is always the
                    // one being filled, and comparing against it alone is enough.
                    if (result.size() == 0 || PermissionRecordUtils.getDayOfYear(cursor.getLong(timeIdx)) != PermissionRecordUtils.getDayOfYear(result.get(result.size() - 1).getLastTime())) {
                        group = new PermissionRecordGroup(context, packageName);
                        result.add(group);
                        recordCount++;
                    } else {
                        group = result.get(result.size() - 1);
                    }
                    // Because rows arrive newest first, each call moves the group's last time
                    // back, and it ends at the oldest row the group took in.
                    group.setLastTime(cursor.getLong(timeIdx));

                    PermissionRecordItem item = new PermissionRecordItem(perm, cursor.getLong(timeIdx), cursor.getInt(resIdx));
                    if (group.getRecordCount() == 0 || recordSortKey(item) != recordSortKey(group.getRecord(group.getRecordCount() - 1))) {
                        // Only the first item of each group is marked hidden; every later item is
                        // added visible.
                        item.setHidden(group.getRecordCount() == 0?true:false);
                        group.addRecord(item);
                        recordCount++;
                    } else {
                        PermissionRecordItem subItem = group.getRecord(group.getRecordCount() - 1);
                        subItem.addCount(1);
                    }
                    if (recordCount >= count) {
                        break;
                    }
                }
                // A group is created only for a row that is then added to it, so each group has a
                // record at index 0 when its date text is set here.
                for (PermissionRecordGroup item : result) {
                    item.refreshItems();
                    item.updateTimeText(context, System.currentTimeMillis());
                    item.getRecord(0).updateDateText(context, System.currentTimeMillis());
                }

            }
        } catch (Exception e) {
            Logger2.error("RecordManager",e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error("RecordManager",e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Builds the history of one permission across apps, newest first. A new group starts when the
     * package or the day of year differs from the last group, so a run of rows from one app on one
     * day forms a group, and a row from another app in between splits it. Rows whose package has
     * no label are skipped and later purged by refreshRecordsAsync. Unlike the other two queries,
     * this one does not leave out screen capture rows when filtered.
     */
    public static List<PermissionRecordGroup> queryRecordsByPermission( Context context, String permission,int filterType, long after, long before, int count) {
        List<PermissionRecordGroup> result = new ArrayList();
        // Two sets of arguments are built: this three-value list for filterType 0, and a
        // four-value array for the result filter. The query picks between them by filterType and
        // uses the same value mapping as the package query.
        List<String> selectionArgs = Arrays.asList(String.valueOf(after), String.valueOf(before), permission);
        String selection="";
        String[] selectionParams = new String[]{String.valueOf(after), String.valueOf(before), permission,
                "-1"};
        if(filterType!=0)
        {
            selection=selection + "time >= ? AND time < ? AND perm = ?";
            selection=selection + " AND res = ?";
            // map the filter type to the stored result value
            String modeValue = "-1";
            if(filterType == 1)
            {
                modeValue = "0";
            }
            else if(filterType == 3)
            {
                modeValue = "2";
            }
            selectionParams = new String[]{String.valueOf(after), String.valueOf(before), permission,
                    modeValue};
        }else
        {
            selection=selection + "time >= ? AND time < ? AND perm = ? ";
        }
        Set<String> invalidPackageNames = new HashSet();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecordProviderContract.RECORD_URI, null, selection, filterType==0?selectionArgs.toArray(new String[selectionArgs.size()]):selectionParams, "time DESC");
            if (cursor != null && cursor.getCount() > 0) {
                int recordCount = 0;
                int pkgIdx = cursor.getColumnIndex("pkg");
                int permIdx = cursor.getColumnIndex("perm");
                int timeIdx = cursor.getColumnIndex("time");
                int resIdx = cursor.getColumnIndex("res");
                // A group is marked expanded only when it is the first new group after a change of
                // day and a group already exists. The very first group is never expanded, even
                // when its row falls on an earlier day than today.
                int currentDay = PermissionRecordUtils.getDayOfYear(System.currentTimeMillis());
                int day = currentDay;
                boolean isRemote = false;

                // Caches the label and the resized icon per package for this call, so each
                // package's icon loads only once. A package whose label is null is never cached,
                // so its label lookup repeats for every one of its rows.
                Map<String, Pair<String, Drawable>> appInfos = new HashMap();
                while (cursor.moveToNext()) {
                    PermissionRecordGroup group;
                    String packName = cursor.getString(pkgIdx);
                    String perm = cursor.getString(permIdx);
                    long lastTime = cursor.getLong(timeIdx);


                    String appName = null;
                    if (appInfos.containsKey(packName)) {
                        appName = (String) ((Pair) appInfos.get(packName)).first;
                    } else {
                        appName = loadAppLabel(context, packName);
                    }
                    if (appName == null) {
                        invalidPackageNames.add(packName);
                    } else {
                        if (day != PermissionRecordUtils.getDayOfYear(cursor.getLong(timeIdx))) {
                            if (result.size() != 0) {
                                isRemote = true;
                            }
                            day = PermissionRecordUtils.getDayOfYear(cursor.getLong(timeIdx));
                        }
                        if (result.size() == 0 || (!packName.equals(result.get(result.size() - 1).getPackageName()) || PermissionRecordUtils.getDayOfYear(lastTime) != PermissionRecordUtils.getDayOfYear(result.get(result.size() - 1).getLastTime()))) {
                            group = new PermissionRecordGroup(context, packName);
                            group.setExpanded(isRemote);
                            result.add(group);
                            recordCount++;
                            isRemote = false;
                        } else {
                            group = result.get(result.size() - 1);
                        }
                        group.setLastTime(cursor.getLong(timeIdx));
                        group.setTitle(appName);
                        if (!appInfos.containsKey(group.getPackageName())) {
                            appInfos.put(group.getPackageName(), new Pair(appName, loadAppIcon(context, group.getPackageName())));
                        }
                        // The icon can be null when loadAppIcon failed, and it is set as it is.
                        group.setIcon((Drawable) ((Pair) appInfos.get(group.getPackageName())).second);
                        PermissionRecordItem subItem = new PermissionRecordItem(perm, cursor.getLong(timeIdx), cursor.getInt(resIdx));
                        if (group.getRecordCount() == 0 || recordSortKey(subItem) != recordSortKey(group.getRecord(group.getRecordCount() - 1))) {
                            group.addRecord(subItem);
                            recordCount++;
                        } else {
                            PermissionRecordItem item = group.getRecord(group.getRecordCount() - 1);
                            item.addCount(1);
                        }
                        // The time text is recomputed against the current time for every row the
                        // group takes in.
                        group.updateTimeText(context, System.currentTimeMillis());
                        if (recordCount >= count) {
                            break;
                        }
                    }
                }
                Iterator it = result.iterator();
                while (it.hasNext()) {
                    ((PermissionRecordGroup) it.next()).refreshItems();
                }
            }
        }catch (Exception e)
        {
            Logger2.error("RecordManager", e.getMessage());
        }  finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error("RecordManager", e.getMessage());
                }
            }
        }
        // Runs even after a failed query, with whatever packages were collected before the
        // failure, and returns at once when there are none.
        refreshRecordsAsync(context, invalidPackageNames);
        return result;
    }

    /**
     * Uses the same grouping, caching, expansion rule and purge as queryRecordsByPermission, but
     * covers all permissions and packages in the range. Its result filter matches the package
     * query, including the screen capture exclusion.
     */
    public static List<PermissionRecordGroup> queryRecordsForPeriod(Context context, int filterType, long after,long before,int count)
    {
        List<PermissionRecordGroup> result = new ArrayList();
        String selection ="";
        List<String> selectionArgs=new ArrayList<>();
        if(filterType!=0)
        {
            selection=selection + "time >= ? AND time < ? ";
            selection=selection + "AND res = ? AND perm != 'capture_or_mirror_screen'";
        }else
        {
            selection=selection + "time >= ? AND time < ? ";
        }
        if(filterType==0) {
            selectionArgs = Arrays.asList(String.valueOf(after), String.valueOf(before));
        }else
        {// map the filter type to the stored result value
            String modeValue = "-1";
            if(filterType == 1) {
                modeValue = "0";
            }
            else if(filterType == 3)
            {
                modeValue = "2";
            }

            selectionArgs = Arrays.asList(String.valueOf(after), String.valueOf(before),
                    modeValue);
        }
        Set<String> invalidPackageNames = new HashSet();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RecordProviderContract.RECORD_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "time DESC");
            if (cursor != null && cursor.getCount() > 0) {
                int recordCount = 0;
                int pkgIdx = cursor.getColumnIndex("pkg");
                int permIdx = cursor.getColumnIndex("perm");
                int timeIdx = cursor.getColumnIndex("time");
                int resIdx = cursor.getColumnIndex("res");
                // The day tracker starts from the day of before rather than the current time, so a
                // first row on that same day is not taken as a change of day.
                int currentDay = PermissionRecordUtils.getDayOfYear(before);
                int day = currentDay;
                boolean isRemote = false;
                Map<String, Pair<String, Drawable>> appInfos = new HashMap();
                while (cursor.moveToNext()) {
                    PermissionRecordGroup group;
                    String packName = cursor.getString(pkgIdx);
                    String perm = cursor.getString(permIdx);
                    long lastTime = cursor.getLong(timeIdx);

                    String appName = null;
                    if (appInfos.containsKey(packName)) {
                        appName = (String) ((Pair) appInfos.get(packName)).first;
                    } else {
                        appName = loadAppLabel(context, packName);
                    }
                    if (appName == null) {
                        invalidPackageNames.add(packName);
                    } else {
                        if (day != PermissionRecordUtils.getDayOfYear(cursor.getLong(timeIdx))) {
                            if (result.size() != 0) {
                                isRemote = true;
                            }
                            day = PermissionRecordUtils.getDayOfYear(cursor.getLong(timeIdx));
                        }
                        if (result.size() == 0 || (!packName.equals(result.get(result.size() - 1).getPackageName()) || PermissionRecordUtils.getDayOfYear(lastTime) != PermissionRecordUtils.getDayOfYear(result.get(result.size() - 1).getLastTime()))) {
                            group = new PermissionRecordGroup(context, packName);
                            group.setExpanded(isRemote ? true : false);
                            result.add(group);
                            recordCount++;
                            isRemote = false;
                        } else {
                            group = result.get(result.size() - 1);
                        }
                        group.setLastTime(cursor.getLong(timeIdx));

                        group.setTitle(appName);

                        if (!appInfos.containsKey(group.getPackageName())) {
                            appInfos.put(group.getPackageName(), new Pair(appName, loadAppIcon(context, group.getPackageName())));
                        }
                        group.setIcon((Drawable) ((Pair) appInfos.get(group.getPackageName())).second);
                        PermissionRecordItem subItem = new PermissionRecordItem(perm, cursor.getLong(timeIdx), cursor.getInt(resIdx));
                        if (group.getRecordCount() == 0 || recordSortKey(subItem) != recordSortKey(group.getRecord(group.getRecordCount() - 1))) {
                            group.addRecord(subItem);
                            recordCount++;
                        } else {
                            PermissionRecordItem item = group.getRecord(group.getRecordCount() - 1);
                            item.addCount(1);
                        }
                        group.updateTimeText(context, System.currentTimeMillis());
                        if (recordCount >= count) {
                            break;
                        }
                    }
                }
                Iterator it = result.iterator();
                while (it.hasNext()) {
                    ((PermissionRecordGroup) it.next()).refreshItems();
                }
            }
        }catch (Exception e)
        {
            Logger2.error("RecordManager", e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger2.error("RecordManager", e.getMessage());
                }
            }
        }
        refreshRecordsAsync(context, invalidPackageNames);
        return result;
    }

    /**
     * Returns the application's icon after resizing by AppIconUtils, or null when the lookup or
     * the resizing throws.
     */
    private static Drawable loadAppIcon(Context context, String packageName) {
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
            icon = AppIconUtils.resizeIcon(context, icon);
        } catch (Exception e) {
            Logger2.error("RecordManager", e.getMessage());
        }
        return icon;
    }

    /**
     * Returns the app's label, or null when packageName is empty, context is null or the lookup
     * throws, as it does for a package that is not installed. The queries treat null as a package
     * to purge.
     */
    private static String loadAppLabel(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName) && context!=null) {
            try
            {
                return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName,128)).toString();
            }catch (Exception e)
            {
                Logger2.error("RecordManager", "get package name error.");
            }
        }
        return null;
    }

    // records of the same result, permission and minute share one key
    public static long recordSortKey(PermissionRecordItem item) {
        // Worked example: a key is the permission's index in permissionList times 10, plus the
        // absolute result value, plus the minute number times 1000. If the index is 3, the result
        // is -2 and the time is 120000 ms, the key is 30 + 2 + 2000 = 2032. Records in the same
        // minute with the same permission and result get the same key. This holds only while
        // index*10 + |type| stays below 1000 and index and type stay small enough not to overlap
        // one another. The lookup passes getPackageName() to indexOf, and a value not found gives
        // -1, which contributes -10.
        return ((long) (PermissionConstants.permissionList.indexOf(item.getPackageName()) * 10)) + ((long) Math.abs(item.getType())) + ((item.getTime() / 1000) / 60) * 1000;
    }

    /**
     * Returns the package's versionName, or "unknown" when pm is null or the lookup throws.
     */
    private static String getAppVersion(PackageManager pm, String pkgName) {
        String unknown = "unknown";
        if (pm == null) {
            return unknown;
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, 128);
            if (packageInfo != null) {
                unknown = packageInfo.versionName;
            }
            return unknown;
        } catch (Exception e) {
            Logger2.error("RecordManager","no app with name: " + pkgName);
            return unknown;
        }
    }



    /**
     * Starts a service in another package through an explicit action and package name, with
     * extra_refresh_db_count set to true. A null context does nothing, and startService is not
     * wrapped here, so its exceptions reach the caller.
     */
    public static void refreshRecordService(Context context) {
        if (context == null) {
            return;
        }

        Logger2.debug("RecordManager", "refreshPermRecordService");
        Intent intent = new Intent("oplus.intent.action.PERMISSSION_RECORD_SERVICE");
        intent.setPackage("com.oplus.securitypermission");
        intent.putExtra("extra_refresh_db_count", true);
        context.startService(intent);
    }

    /**
     * Deletes each package's rows one at a time on a new thread and then sends a single refresh,
     * so the calling query returns without waiting.
     */
    private static void refreshRecordsAsync(final Context context, Set<String> packageNames) {
        if (packageNames.isEmpty()) {
            return;
        }
        // The thread iterates its own copy, so later changes to the caller's set do not reach it.
        final Set<String> copy = new HashSet();
        copy.addAll(packageNames);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String packageName : copy) {
                    RecordManager.deleteRecordsByPackage(context, packageName);
                }
                RecordManager.refreshRecordService(context);
            }
        }).start();
    }

    /**
     * Inserts one row from a bundle that holds caller_pkg, permission, time and result. It returns
     * null when caller_pkg or permission is empty. It returns an empty bundle both after an insert
     * and when any key is missing, in which case nothing is inserted. The insert is not wrapped,
     * so provider exceptions reach the caller.
     */
    public static Bundle insertRecord(Context context,String providerName, Bundle args)
    {
        Bundle res = new Bundle();
        if(args.containsKey("caller_pkg") && args.containsKey("permission") &&
        args.containsKey("time")&&args.containsKey("result"))
        {//check is valid param
            String caller_pkg= args.getString("caller_pkg");
            String permission= args.getString("permission");
            long timeInMill=args.getLong("time");
            int result=args.getInt("result");
            if((TextUtils.isEmpty(caller_pkg)|| TextUtils.isEmpty(permission)))
            {
                return null;
            }
            ContentValues values=new ContentValues();
            // These column names are the ones the queries read back: pkg, perm, time and res.
            values.put("pkg", caller_pkg);
            values.put("perm", permission);
            values.put("time",timeInMill);
            values.put("res",result);
            context.getContentResolver().insert(RecordProviderContract.RECORD_URI, values);
        }

        return res;
    }
}

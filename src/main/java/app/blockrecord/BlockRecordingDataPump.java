/*
 * Loads app block records from a system content provider, keeps only those for installed packages
 * that are not white-listed, and serves them as per-app counts, per-day counts, date groups or a
 * latest time. All state is static: originRecords holds the raw rows of the last load, records
 * holds the filtered copy that the queries read, lastLoadTime throttles reloads, and refCount
 * tracks users. Every query method first calls reloadIfStale, which refills originRecords and
 * hands the filtering to a background thread. release clears the cache once refCount falls to
 * zero.
 */
package app.blockrecord;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.album.AlbumItem;
import app.log.Logger2;
import app.util.AppIconUtils;
import app.util.PackageUtils;
import appinfo.AppListItem;
import appinfo.AppStateItem;
import appinfo.IdCountKey;

public class BlockRecordingDataPump {
    private static final Uri blocklistUri = Uri.parse("content://com.oplus.phonemanager.GrayProductProvider/blocklist");

    /**
     * Starts one minute in the past, so the first reloadIfStale call always loads; release resets
     * it to the same value.
     */
    private static long lastLoadTime = -60000L;

    private static final Uri maliciousDetailUri = Uri.parse("content://com.oplus.startup.provider/malicious_detail_record");

    private static List<AppStateItem> originRecords = new ArrayList<>();
    /**
     * Copy-on-write because the filter thread removes from this list while the query methods may
     * be iterating it.
     */
    private static List<AppStateItem> records = new CopyOnWriteArrayList<>();

    private static int refCount = 0;

    static List getRecords() {
        return records;
    }

    static Set getCandidatePackages(Context context) {
        return collectCandidatePackages(context);
    }

    public static void release() {
        --refCount;

        // Data is cleared only when the count drops to zero or below, so one user's release leaves
        // records loaded for the others.
        if (refCount > 0) {
            return;
        }

        lastLoadTime = -60000L;
        records.clear();
        originRecords.clear();
    }

    /**
     * records is reset to the full origin set at once, and rows whose package is not a candidate
     * are removed later on a new thread; until that thread finishes, readers can still see those
     * rows.
     */
    public static void filterRecordsAsync(Context context) {
        records.clear();
        records.addAll(originRecords);
        Thread thread = new Thread() {
            @Override
            public void run() {
                Logger2.d("BlockRecordingDataPump", "start fliter in thread :  " + getId());
                List<AppStateItem> removeItems = new ArrayList<>();
                Set set = getCandidatePackages(context);
                // Removals are collected first and then applied in a single removeAll.
                for (AppStateItem item : (List<AppStateItem>) getRecords()) {
                    if (!set.contains(item.getPackageName())) {
                        removeItems.add(item);
                    }
                }
                getRecords().removeAll(removeItems);
                Logger2.d("BlockRecordingDataPump", "after fliter,there are " + getRecords().size()
                        + " block-recordings, which in thread : " + getId());
            }
        };
        thread.start();
    }


    public static List<AppListItem> getAppBlockCounts(Context context) {
        reloadIfStale(context);
        List   result = new ArrayList();
        Map   packageBlockCounts = new HashMap();
        // Counts rows per package, so three rows for one package give a count of 3. Packages that
        // are not candidates are dropped before any label or icon lookup.
        for (AppStateItem item : records) {
            Integer previous = (Integer) packageBlockCounts.getOrDefault(item.getPackageName(), 0);
            Integer current = previous + 1;
            packageBlockCounts.put(item.getPackageName(), current);
        }
        Set candidatePackages = collectCandidatePackages(context);

        for (Map.Entry  entry : (Set<Map.Entry>) packageBlockCounts.entrySet()) {
            String packageName = (String) entry.getKey();
            if (!candidatePackages.contains(packageName)) {
                continue;
            }
            String label = PackageUtils.getAppLabel(context, packageName);
            Integer count = (Integer) entry.getValue();
            Drawable iconDrawable = AppIconUtils.getAppIcon(context, packageName);
            AppListItem daily = new AppListItem(packageName, label, count, iconDrawable);
            result.add(daily);
        }
        Logger2.d("BlockRecordingDataPump","obtain block recordings since last fifteen days for every app.size: " + result.size());
        // The returned order comes from AppListItem's natural ordering.
        return ((List<AppListItem>) result.stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList()));
    }

    public static List<IdCountKey>
    getDailyBlockCounts(Context context , String packageName) {
        reloadIfStale(context);
        List<IdCountKey> result = new ArrayList<>();
        // Keyed by end time; the final sort by descending id decides the returned order, not the
        // insertion order.
        Map timeEveryDays = new LinkedHashMap();
        for (AppStateItem item : records) {
            if (!item.getPackageName().equals(packageName)) continue;

            Integer previousCount = (Integer) timeEveryDays.getOrDefault(item.getEndTime(), 0);
            Integer updatedCount = previousCount + 1;
            timeEveryDays.put(item.getEndTime(), updatedCount);
        }

        for (Map.Entry entry : (Set<Map.Entry>) timeEveryDays.entrySet()) {
            IdCountKey daily = new IdCountKey(((Long) entry.getKey()).longValue(), ((Integer) entry.getValue()).intValue());
            result.add(daily);
        }
        Logger2.d("BlockRecordingDataPump","obtain block everyday-recording for " + packageName + " size: " + result.size());
        return result.stream().sorted((day1, day2) -> compareByDateDescending(day1, day2)).collect(Collectors.toList());
    }


    public static List<List<AppStateItem>> getRecordsGroupedByDate(Context context , String packageName) {
        reloadIfStale(context);
        List<List<AppStateItem> > result = new ArrayList();

        // Groups keep the order in which each end time first appears in records, which follows the
        // query's time-descending sort.
        Map<Long, List<AppStateItem>> groupByEndTime = new LinkedHashMap();
        for (AppStateItem item : records) {
            if (!item.getPackageName().equals(packageName)) {
                continue;
            }
            // For an unseen end time getOrDefault supplies a new list that the put then stores;
            // for a seen one the put just writes back the same list.
            List<AppStateItem> list = (List<AppStateItem>) groupByEndTime.getOrDefault(item.getEndTime(), new ArrayList());
            list.add(item);
            groupByEndTime.put(item.getEndTime(), list);
        }

        List<List<AppStateItem> > collect = groupByEndTime.values().stream().collect(Collectors.toList());

        return collect;
    }

    // Installed packages without the white-listed ones.
    private static Set<String> collectCandidatePackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // PackageInfoFlags.of requires API level 33 or higher.
        List<PackageInfo> packages = packageManager.getInstalledPackages(
                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA)
        );

        Set<String> packageNames = new LinkedHashSet<>();
        for (PackageInfo pkg : packages) {
            packageNames.add(pkg.packageName);
        }

        List<AlbumItem> whiteList = WhiteListDao.getWhiteList(context);
        for (AlbumItem item : whiteList) {
            // White-list entries are matched by item name against package names.
            packageNames.remove(item.getName());
        }

        return packageNames;
    }
    public static Long getLatestBlockTime(Context context , String packageName) {
        reloadIfStale(context);

        // Records are loaded newest first, so the first match holds the latest start time and the
        // flag makes every later match skip; with no match, 0 is returned.
        boolean first = false;
        Long time = 0L;
        for (AppStateItem item : records) {
            if (!item.getPackageName().equals(packageName)) {
                continue;
            }
            if (first) {
                continue;
            }
            first = true;
            time = item.getStartTime();
        }
        Logger2.d("BlockRecordingDataPump","lastest block time :" + time);
        return time;
    }

    private static boolean reloadIfStale(Context context) {
        // Math.abs also treats a clock that moved back by a minute or more as stale. Example:
        // after a load at 100000 ms, a call at 130000 ms differs by 30000 and returns false
        // without loading.
        long now = System.currentTimeMillis();
        // Reload at most once per minute.
        if (Math.abs(now - lastLoadTime) < 60000L) {
            return false;
        }

        // Stored before the query runs, so a failed or empty load also blocks another attempt for
        // a minute.
        lastLoadTime = now;

        // Cleared before the provider is reached, so without a client the method returns true with
        // originRecords empty and records left as they were.
        originRecords.clear();
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireUnstableContentProviderClient(maliciousDetailUri);
        if (client == null) {
            return true;
        }
        Cursor cursor = null;
        try {
            String projection[] = new String[]{
                    "called_pkg",
                    "time",
                    "date",
                    "type",
            };

            // Only records of the last 15 days.
            String[] args = new String[]{String.valueOf(System.currentTimeMillis() - 1296000000L)};

            cursor = client.query(maliciousDetailUri,  projection , "date >? " ,
                    args , "time desc");


            while (cursor.moveToNext()) {
                int calledPkgIndex = cursor.getColumnIndex("called_pkg");
                int dateIndex = cursor.getColumnIndex("date");
                int timeIndex = cursor.getColumnIndex("time");
                int typeIndex = cursor.getColumnIndex("type");

                // Column indices are the same on every row, so a missing column stops the loop at
                // the first row and nothing is loaded.
                if (calledPkgIndex < 0 || dateIndex < 0 || timeIndex < 0 || typeIndex < 0) break;

                String pkgName = cursor.getString(calledPkgIndex);
                long dateTime = cursor.getLong(dateIndex);
                long startTime = cursor.getLong(timeIndex);
                String type = cursor.getString(typeIndex);

                // Arguments are the package, the type, the time column as start time and the date
                // column as the fourth value.
                AppStateItem item = new AppStateItem(pkgName, type, startTime, dateTime);
                originRecords.add(item);
            }

            if (cursor != null) {
                cursor.close();
            }
            client.close();

        } catch (Exception e) {
            // On failure any rows already added stay in originRecords, no filtering runs, and
            // false is returned.
            Logger2.d("BlockRecordingDataPump", "get origin block data fail : " + e.getMessage());
            if (cursor != null) {
                cursor.close();
            }
            client.close();
            return false;
        }

        Logger2.d("BlockRecordingDataPump","load " + originRecords.size() + "block-recordings");

        // Filtering starts only after a successful query.
        filterRecordsAsync(context);
        return true;
    }

    public static void acquire() {
        ++refCount;
    }

    /**
     * Positive when dayB has the larger id, so larger ids sort first.
     */
    private static int compareByDateDescending(IdCountKey dayA, IdCountKey dayB) {
        return (int) (dayB.getId() - dayA.getId());
    }

    /**
     * Asks the blocklist provider to run its turnOnService call. A missing provider or a remote
     * failure is only logged, and the finally block closes the client.
     */
    public static void turnOnPhoneManagerService(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireUnstableContentProviderClient(blocklistUri);
        if (client == null) {
            Logger2.d("BlockRecordingDataPump", "open phone manager service fail");
            return ;
        }
        try {
            client.call("turnOnService",  null, null);
        } catch (RemoteException e) {
            Logger2.d("BlockRecordingDataPump", "open phone manager service fail");

        } finally {
            client.close();
        }
    }
}

package app.sort;

import android.app.usage.UsageStats;

import java.util.Comparator;

import model.AppEntry;

/**
 * Orders apps by their usage stats, most recently used first; apps without stats go last.
 */
public class UsageStatsComparator implements Comparator<AppEntry> {
    @Override
    public int compare(AppEntry a, AppEntry b) {
        return Long.compare(lastTimeUsed(b.getUsageStats()), lastTimeUsed(a.getUsageStats()));
    }

    private static long lastTimeUsed(UsageStats stats) {
        return stats == null ? 0L : stats.getLastTimeUsed();
    }
}

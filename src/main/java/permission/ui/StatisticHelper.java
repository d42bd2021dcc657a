/*
 * Gives UI code one static entry point that passes a context to StatisticJobUtils to schedule the
 * statistics job.
 */
package permission.ui;

import android.content.Context;

import com.valberen.securitypermission.statistics.StatisticJobUtils;

/**
 * @description 统计任务辅助类
 */
public class StatisticHelper {
    /**
     * 调度统计任务
     *
     * @param context 上下文
     */
    public static void scheduleStatistics(Context context) {
        StatisticJobUtils.scheduleJob(context);
    }
}

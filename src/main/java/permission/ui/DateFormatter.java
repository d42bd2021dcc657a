/*
 * Static helpers that turn epoch-millisecond timestamps into display strings in the device's
 * default time zone, plus a lookup of the sensitive-permission control switch that tolerates a
 * null context. formatRelativeDate is the only method that combines others: it compares the
 * timestamp with the start of today and falls back to the private yyyy/MM/dd formatter for future
 * or older times.
 */
package permission.ui;

import android.content.Context;

import com.oplus.securitypermission.R;

import pritenix.FeatureFlags;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Locale;

/**
 * @description Date格式化工具
 */
public class DateFormatter {
    /**
     * 格式化至秒
     *
     * @param timestamp 时间戳
     * @return 时:分:秒
     */
    public static String formatTime(long timestamp) {
        Calendar result = Calendar.getInstance(Locale.getDefault());
        result.setTimeInMillis(timestamp);
        // 指定 SimpleDateFormat 的格式
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // A new SimpleDateFormat is built on each call, so callers on different threads never
        // share formatter state; HH gives 24-hour time.
        return sdf.format(result.getTime());
    }

    /**
     * 格式化日期
     *
     * @param timestamp 时间戳
     * @return *yyyy/MM/dd*
     */
    private static String formatDate(long timestamp) {
        Calendar result = Calendar.getInstance(Locale.getDefault());
        result.setTimeInMillis(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(result.getTime());
    }

    /**
     * 格式化"今天"、"昨天"和具体日期
     *
     * @param timestamp 时间戳
     * @param context   上下文
     * @return 今天/昨天/*yyyy/MM/dd*
     */
    public static String formatRelativeDate(long timestamp, Context context) {
        // 获取当前时间和今天0点时间
        long now = System.currentTimeMillis();
        LocalDate todayDate = LocalDate.now();
        LocalDateTime todayStart = LocalDateTime.of(todayDate, LocalTime.MIN);
        // Midnight of today in the system zone, as epoch seconds scaled to milliseconds, so
        // "today" follows the calendar day rather than the last 24 hours.
        long todayMillis = todayStart.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000;
        // 判断时间类型
        if (timestamp > now) {
            // Timestamps after the current instant are not labelled today; they get the full date.
            return formatDate(timestamp);
        } else if (timestamp >= todayMillis) {
            return context.getString(R.string.permission_allowed_today);
        } else if (timestamp >= todayMillis - 24 * 60 * 60 * 1000) { // 1天
            // Reached for timestamps in the fixed 86,400,000 ms window before today's midnight, so
            // on a day with a clock shift this window is exactly 24 hours, not the calendar day.
            return context.getString(R.string.permission_allowed_yesterday);
        } else {
            return formatDate(timestamp);
        }
    }

    /**
     * 格式化至分钟【MM/dd HH:mm】
     *
     * @param timestamp 时间戳
     * @return *MM/dd HH:mm*
     */
    public static String formatMonthDayTime(long timestamp) {
        Calendar result = Calendar.getInstance(Locale.getDefault());
        result.setTimeInMillis(timestamp);
        // 定义日期时间格式化
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
        return sdf.format(result.getTime());
    }

    /**
     * 查询“权限敏感管控”开关
     *
     * @param context 上下文
     * @return true/false
     */
    public static boolean isSensitiveControlEnabled(Context context) {
        // A null context returns false without reaching the switch lookup.
        if (context == null) {
            return false;
        }
        return FeatureFlags.PermissionSwitchRegistry.getSwitch("sensitive_permissions_control").isEnabled(context);
    }
}

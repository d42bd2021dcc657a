/*
 * Returns the epoch time in milliseconds a given number of calendar days from now; a negative
 * value goes back.
 */
package app.util;

import java.util.Calendar;

public class CalendarUtils {

    public static long getMillisAfterDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}

/*
 * Process-wide switches: debugEnabled gates RejectLog output, logEnabled gates analytics
 * reporting.
 */
package app.rejectpolicy;

public class DebugConfig {
    public static boolean debugEnabled = false;
    public static boolean logEnabled = true;
}

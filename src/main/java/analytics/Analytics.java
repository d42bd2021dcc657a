package analytics;

import android.content.Context;

import common.agent.CommonAgent;

import event.TrackEvent;

import java.util.Map;

/**
 * The app's analytics agent. Every event is handed to CommonAgent as a TrackEvent: an optional app
 * id, an optional log tag (such as "2009204" or "KVEvent"), the event id and its key/value
 * parameters.
 */
public class Analytics {

    private static Context sContext;

    /**
     * Keeps the application context, so events reported from activities and services do not hold
     * on to them. Before init, an event goes out with the context its caller gave.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static void record(Context context, String appId, String logTag, String eventId,
            Map<String, ?> params) {
        Context target = sContext != null ? sContext : context;
        CommonAgent.recordCommonEvent(target, new TrackEvent(appId, logTag, eventId, params));
    }

    public static void reportEvent(Context context, String appId, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, appId, logTag, eventId, params);
    }

    public static void reportEvent(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void reportEvent(Context context, String eventId, Map<String, ?> params) {
        record(context, null, null, eventId, params);
    }

    public static void report(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void report(Context context, String eventId, Map<String, ?> params) {
        record(context, null, null, eventId, params);
    }

    public static void reportKvEvent(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void trackEvent(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void track(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void trackInfo(Context context, String eventId, Map<String, ?> params) {
        record(context, null, null, eventId, params);
    }

    public static void logEvent(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void onEvent(Context context, String logTag, String eventId,
            Map<String, ?> params) {
        record(context, null, logTag, eventId, params);
    }

    public static void onEvent(Context context, String logTag, String eventId) {
        record(context, null, logTag, eventId, null);
    }

    public static void recordEvent(Context context, String logTag, String eventId) {
        record(context, null, logTag, eventId, null);
    }
}

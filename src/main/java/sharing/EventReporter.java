/*
 * Sends an analytics event whose only parameter, "from", holds the given string, and logs any
 * exception instead of throwing it.
 */
package sharing;

import android.content.Context;

import app.log.Logger2;

import java.util.HashMap;

import analytics.Analytics;

public class EventReporter {

    public static void reportEvent(Context ctx , String tag, String event) {
        try {
            Analytics.report(ctx, tag, buildFromParams(event));
        } catch (Exception e) {
            // Logger2.error drops empty messages, so an exception without a message passes
            // silently.
            Logger2.error(e.getMessage());
        }
    }


    public static HashMap<String, String> buildFromParams(String strFrom) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", strFrom);
        return params;
    }
}

// Stand-in for the vendor statistics (track) SDK's AgentManager (renamed package manager); the statistics service it uploads to doesn't exist here, so events are only logged.
package manager;

import android.content.Context;
import android.util.Log;

import event.EventRecord;
import event.TrackEvent;

public class AgentManager {
    private static final String TAG = "AgentManager";
    private static final AgentManager INSTANCE = new AgentManager();

    public static AgentManager getInstance() {
        return INSTANCE;
    }

    public void addTrackEvent(Context context, TrackEvent event) {
        Log.d(TAG, "addTrackEvent: " + event);
    }

    public void addEventRecord(Context context, EventRecord record) {
        Log.d(TAG, "addEventRecord: " + record);
    }
}

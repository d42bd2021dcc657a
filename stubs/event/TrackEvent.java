// Stand-in for the vendor statistics (track) SDK's event class TrackEvent (renamed package event): one event to report.
package event;

import java.util.Map;

public class TrackEvent {
    private final String appId;
    private final String logTag;
    private final String eventId;
    private final Map<String, ?> params;

    public TrackEvent(String appId, String logTag, String eventId, Map<String, ?> params) {
        this.appId = appId;
        this.logTag = logTag;
        this.eventId = eventId;
        this.params = params;
    }

    @Override
    public String toString() {
        return "TrackEvent(appId=" + appId + ", logTag=" + logTag + ", eventId=" + eventId + ", params=" + params + ")";
    }
}

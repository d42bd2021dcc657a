// Stand-in for the vendor statistics (track) SDK's event class EventRecord (renamed package event): one process event to report.
package event;

public class EventRecord {
}

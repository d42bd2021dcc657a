package app.permission.data;

/**
 * Access state of one sensor permission group (camera or microphone): the group name and whether
 * sensor privacy lets apps use the sensor.
 */
public class PermissionsState {
    private final String packageName;
    private final boolean granted;

    public PermissionsState(String packageName, boolean granted) {
        this.packageName = packageName;
        this.granted = granted;
    }

    /** The permission group name, e.g. android.permission-group.CAMERA. */
    public String getPackageName() {
        return packageName;
    }

    public boolean isGranted() {
        return granted;
    }
}

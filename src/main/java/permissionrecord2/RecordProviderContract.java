/*
 * Holds the provider's content URIs; RECORD_URI adds the record path segment to the base.
 */
package permissionrecord2;

import android.net.Uri;

public class RecordProviderContract {
    public static final Uri PROVIDER_URI =
            Uri.parse("content://com.valberen.securitypermission.record.provider");
    public static final Uri RECORD_URI = Uri.withAppendedPath(PROVIDER_URI, "record");
}

package permission2;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * URIs of the tables that PermissionProvider serves from permission.db (authority
 * com.valberen.provider.PermissionProvider); the path of each URI is the table name.
 */
public final class PermissionContract {
    private static final String PROVIDER = "content://com.valberen.provider.PermissionProvider/";

    /** pp_permission: one row per package (pkg_name, accept/reject/prompt bit masks, state, trust, one column per permission) and the "all_app_count" row. */
    public static final Uri CONTENT_URI = Uri.parse(PROVIDER + "pp_permission");
    /** pp_suggest_permission: pkg_name, suggest_accept, suggest_reject, suggest_prompt. */
    public static final Uri SUGGEST_PERMISSION_URI = Uri.parse(PROVIDER + "pp_suggest_permission");
    /** privacy_protect: pkg_name and one column per protected short name (call, contact, sms, calendar, location). */
    public static final Uri PRIVACY_URI = Uri.parse(PROVIDER + "privacy_protect");
    /** privacy_suggest: pkg_name, suggest_accept, suggest_reject. */
    public static final Uri SUGGEST_URI = Uri.parse(PROVIDER + "privacy_suggest");
    /** privacy_record: pkg_name and a counter per short name and per deny key (call, call_deny, ...). */
    public static final Uri RECORD_URI = Uri.parse(PROVIDER + "privacy_record");
    /** pp_permission of the older permission provider, copied once into CONTENT_URI. */
    public static final Uri OLD_URI = Uri.parse("content://com.oplus.provider.PermissionProvider/pp_permission");
    /** Tables whose per-package changes are passed on to the auto-revoke service. */
    public static final List<Uri> PROTECT_URIS = Arrays.asList(CONTENT_URI, PRIVACY_URI);
}

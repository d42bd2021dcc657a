package state;

/**
 * State of one permission group for one app, as shown and chosen on the permission pages.
 */
public enum PermissionState {
    PERMS_ALLOWED,
    PERMS_ALLOWED_ALWAYS,
    PERMS_ALLOWED_FOREGROUND_ONLY,
    PERMS_ONETIME,
    PERMS_ASK,
    PERMS_DENIED_ONLY_FOREGROUND,
    PERMS_DENIED
}

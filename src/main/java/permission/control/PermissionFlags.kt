/*
 * Builds a second, narrower set of permission groups by copying group lists from AppNameUtils and
 * then trimming or extending them. It also keeps a separate table of extra groups and a small
 * keyed set of special permissions. The first access to this object runs init, which in turn
 * initializes AppNameUtils, and the copies are snapshots taken at that moment. All lookups
 * afterwards answer group and membership questions from these four maps.
 */
package permission.control

import pritenix.FeatureFlags

object PermissionFlags {
    /**
     * Reverse index of permissionsByGroup only; permissions that appear only in extra groups, such
     * as storage or media permissions, get null from getGroupForPermission.
     */
    private val groupByPermission = mutableMapOf<String, String>()
    private val permissionsByGroup = mutableMapOf<String, List<String>>()
    /**
     * Holds just two entries, and this map alone decides isSpecialPermission.
     */
    private val specialPermissionKeys = mutableMapOf<String, String>()
    /**
     * Kept apart from permissionsByGroup, so these groups appear neither in getGroupNames nor in
     * the reverse index.
     */
    private val extraGroupPermissions = mutableMapOf<String, List<String>>()

    init {
        // The list is copied with toMutableList so that the removals do not alter the list stored
        // in AppNameUtils, and removing an absent name is a no-op. PHONE ends as
        // [READ_PHONE_STATE, READ_PHONE_NUMBERS, CALL_PHONE] plus the call FORWARDING permission.
        permissionsByGroup["android.permission-group.PHONE"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.PHONE").toMutableList().apply {
                remove("com.android.voicemail.permission.ADD_VOICEMAIL")
                remove("android.permission.USE_SIP")
                remove("android.permission.ANSWER_PHONE_CALLS")
                remove("android.permission.ACCEPT_HANDOVER")
                add("oplus.permission.call.FORWARDING")
            }
        // SMS keeps SEND_SMS, RECEIVE_SMS, READ_SMS and RECEIVE_MMS from the base list and appends
        // four more, eight permissions in all.
        permissionsByGroup["android.permission-group.SMS"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.SMS").toMutableList().apply {
                remove("android.permission.RECEIVE_WAP_PUSH")
                remove("android.permission.READ_CELL_BROADCASTS")
                add("android.permission.WRITE_SMS")
                add("android.permission.SEND_MMS")
                add("android.permission.READ_MMS")
                add("android.permission.WRITE_MMS")
            }
        permissionsByGroup["android.permission-group.CONTACTS"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.CONTACTS").toMutableList()
        permissionsByGroup["android.permission-group.CALL_LOG"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.CALL_LOG").toMutableList().apply {
                remove("android.permission.PROCESS_OUTGOING_CALLS")
            }
        permissionsByGroup["android.permission-group.CALENDAR"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.CALENDAR").toMutableList()
        // Included only when addSatellitePermissions ran with a non-empty set before this object
        // was first used; otherwise the group is missing from getGroupNames and isGroupEnabled.
        val satelliteSmsPermissions = AppNameUtils.getPermissionsForGroup("android.permission-group.SATELLITE_SMS").toMutableList()
        if (satelliteSmsPermissions.isNotEmpty()) {
            permissionsByGroup["android.permission-group.SATELLITE_SMS"] = satelliteSmsPermissions
        }
        // Map order follows insertion, PHONE first; if a permission were listed under two groups,
        // the group iterated later would win.
        for ((group, permissions) in permissionsByGroup) {
            for (permission in permissions) {
                groupByPermission[permission] = group
            }
        }
        specialPermissionKeys["com.android.browser.permission.READ_HISTORY_BOOKMARKS"] = "read_browser"
        specialPermissionKeys["android.permission.BIND_VPN_SERVICE"] = "bind_vpn"

        // Every extra group gets an entry even when its list is empty, for example
        // READ_MEDIA_AURAL without media-permission support, so isExtraGroup does not depend on
        // the flags.
        extraGroupPermissions["android.permission-group.STORAGE"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.STORAGE").toMutableList()
        extraGroupPermissions["android.permission-group.READ_MEDIA_AURAL"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.READ_MEDIA_AURAL").toMutableList()
        extraGroupPermissions["android.permission-group.READ_MEDIA_VISUAL"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.READ_MEDIA_VISUAL").toMutableList()
        extraGroupPermissions["android.permission-group.NEARBY_DEVICES"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.NEARBY_DEVICES").toMutableList()
        extraGroupPermissions["android.permission-group.SENSORS"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.SENSORS").toMutableList()
        extraGroupPermissions["android.permission-group.NOTIFICATIONS"] =
            AppNameUtils.getPermissionsForGroup("android.permission-group.NOTIFICATIONS").toMutableList()
    }

    /**
     * Returns a new fixed list on each call. The first two entries have no key in
     * specialPermissionKeys, so isSpecialPermission is false and getSpecialPermissionKey is null
     * for them.
     */
    @JvmStatic
    fun getSpecialPermissions(): List<String> {
        return listOf(
            "oplus.permission.PIN_SHORTCUT",
            "oplus.permission.READ_CLIPBOARD",
            "com.android.browser.permission.READ_HISTORY_BOOKMARKS",
            "android.permission.BIND_VPN_SERVICE"
        )
    }

    @JvmStatic
    fun getSpecialPermissionKey(permission: String): String? {
        return specialPermissionKeys[permission]
    }

    @JvmStatic
    fun getGroupForPermission(permission: String): String? {
        return groupByPermission[permission]
    }

    /**
     * Returns a fresh copy of the keys, so callers can modify it without affecting the map.
     */
    @JvmStatic
    fun getGroupNames(): List<String> {
        return permissionsByGroup.keys.toMutableList()
    }

    /**
     * Also a fresh copy, in the order the groups were walked when the reverse index was built.
     */
    @JvmStatic
    fun getPermissionNames(): List<String> {
        return groupByPermission.keys.toMutableList()
    }

    @JvmStatic
    fun getPermissionsForGroup(group: String): List<String> {
        return permissionsByGroup[group].orEmpty()
    }

    @JvmStatic
    fun isSpecialPermission(permission: String): Boolean {
        return specialPermissionKeys.containsKey(permission)
    }

    @JvmStatic
    fun isGroupedPermission(permission: String): Boolean {
        return groupByPermission.containsKey(permission)
    }

    /**
     * Requires both the global flag and a known group; null, or an extra group such as STORAGE,
     * gives false.
     */
    @JvmStatic
    fun isGroupEnabled(group: String?): Boolean {
        return FeatureFlags.isPermissionSystemEnabled() && permissionsByGroup.containsKey(group)
    }

    /**
     * Names of the extra groups (storage, media, nearby devices, sensors, notifications), in the
     * order they were added.
     */
    @JvmStatic
    fun getExtraGroups(): List<String> {
        return extraGroupPermissions.keys.toList()
    }

    @JvmStatic
    fun isExtraGroup(groupName: String): Boolean {
        return extraGroupPermissions.keys.contains(groupName)
    }
}

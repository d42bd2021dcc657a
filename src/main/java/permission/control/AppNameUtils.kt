/*
 * Builds, once at first use, a static table that maps platform runtime permission names to their
 * permission groups, with entries switched on or off by feature flags. It then derives from that
 * table the reverse lists of permissions for each group. The init block fills permissionToGroup
 * first and then groups its keys in insertion order, and every later lookup reads those two maps.
 * addSatellitePermissions is the only public way to extend them afterwards. getPermissionInfos
 * resolves a group's names through PackageManager, and getMediaAccessPermissions picks the
 * media-selection permissions that apply to one package's request list.
 */
package permission.control

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.util.Log
import pritenix.FeatureFlags
import permission.PermissionGroup

object AppNameUtils {
    /**
     * Used only for the warning logged by addSatellitePermissions.
     */
    private const val TAG = "PermissionMapping"

    private val locationGroups: Map<String, List<String>> = mapOf(
        "android.permission-group.LOCATION" to listOf("location")
    )

    @JvmField
    val primaryGroups: List<String> = listOf(
        "android.permission-group.LOCATION",
        "android.permission-group.CAMERA",
        "android.permission-group.MICROPHONE"
    )

    /**
     * Decided once, when the object is initialized: empty when media permissions are unsupported,
     * otherwise the storage group plus the two media groups.
     */
    @JvmField
    val storageGroups: List<String> = if (!FeatureFlags.supportsMediaPermissions()) {
        emptyList()
    } else {
        listOf(
            "android.permission-group.STORAGE",
            "android.permission-group.READ_MEDIA_AURAL",
            "android.permission-group.READ_MEDIA_VISUAL"
        )
    }

    /**
     * Filled by init only when user-selected media is supported; getMediaAccessPermissions returns
     * it as its fallback.
     */
    private val mediaSelectionPermissions: MutableSet<String> = LinkedHashSet()
    /**
     * Maps each permission name to exactly one group; a later put for the same key replaces the
     * group but keeps the key's original position in iteration order.
     */
    private val permissionToGroup: MutableMap<String, String> = LinkedHashMap()
    /**
     * Reverse index derived from permissionToGroup at the end of init, so each list follows the
     * insertion order of that map.
     */
    private val groupToPermissions: MutableMap<String, MutableList<String>> = LinkedHashMap()
    private val primaryGroupSet: MutableSet<String> = LinkedHashSet()
    private val pendingPermissions: MutableSet<String> = LinkedHashSet()

    /**
     * Registers the given permissions as the SATELLITE_SMS group in both maps. PermissionFlags
     * copies this group only once, when it is first initialized, so a call made after that point
     * is not reflected there. An empty set only logs a warning and leaves both maps unchanged.
     */
    @JvmStatic
    fun addSatellitePermissions(permissions: Set<String>) {
        if (permissions.isEmpty()) {
            Log.w(TAG, "No satellite sms permissions found.")
            return
        }
        val list = mutableListOf<String>()
        // Assigning a new list replaces the group's list from any earlier call, while the earlier
        // permissions keep their entries in permissionToGroup.
        groupToPermissions["android.permission-group.SATELLITE_SMS"] = list
        for (permission in permissions) {
            permissionToGroup[permission] = "android.permission-group.SATELLITE_SMS"
            list.add(permission)
        }
    }

    /**
     * Returns null for any unmapped name, including permissions disabled by a flag and satellite
     * permissions before addSatellitePermissions has run.
     */
    @JvmStatic
    fun getGroupForPermission(permission: String): String? {
        return permissionToGroup[permission]
    }

    /**
     * An unknown group yields an empty list rather than null; a known group returns the stored
     * list itself, which is why PermissionFlags copies it before editing.
     */
    @JvmStatic
    fun getPermissionsForGroup(group: String): List<String> {
        return groupToPermissions[group] ?: emptyList()
    }

    /**
     * Fetches each permission of the group, in list order, with flags 0; an unknown group gives an
     * empty list. A permission the platform does not define aborts the whole call with an
     * IllegalStateException that wraps NameNotFoundException, so callers get either every info or
     * none.
     */
    @JvmStatic
    fun getPermissionInfos(
        pm: PackageManager,
        group: String
    ): List<PermissionInfo> {
        val permissionInfos = mutableListOf<PermissionInfo>()
        for (permission in getPermissionsForGroup(group)) {
            permissionInfos.add(
                try {
                    pm.getPermissionInfo(permission, 0)!!
                } catch (e: PackageManager.NameNotFoundException) {
                    throw IllegalStateException("$permission not defined by platform", e)
                }
            )
        }
        return permissionInfos
    }

    /**
     * A null or unknown group returns false; SATELLITE_SMS counts as defined only after
     * addSatellitePermissions has stored a non-empty set.
     */
    @JvmStatic
    fun isGroupDefined(group: String?): Boolean {
        return groupToPermissions.containsKey(group)
    }

    /**
     * True when the argument equals an entry of primaryGroupSet or the hard-coded PIN_SHORTCUT
     * string; null matches neither and gives false.
     */
    @JvmStatic
    fun isAlwaysGranted(permission: String?): Boolean {
        return permission in primaryGroupSet || "oplus.permission.PIN_SHORTCUT" == permission
    }

    /**
     * requestedPermissions and requestedPermissionsFlags are parallel arrays, so the index found
     * in the first selects the matching flag in the second. For example, a request list of
     * [CAMERA, READ_MEDIA_VISUAL_USER_SELECTED] whose flags[1] has REQUESTED_PERMISSION_IMPLICIT
     * returns only the user-selected permission. If that permission is absent or not implicit, the
     * shared mediaSelectionPermissions set is returned, which is empty without user-selected media
     * support.
     */
    fun getMediaAccessPermissions(group: PermissionGroup): Set<String> {
        val permissions = group.packageInfo.requestedPermissions?.asList().orEmpty()
        val flags = group.packageInfo.requestedPermissionsFlags?.asList().orEmpty()
        val mediaPermissionIndex = permissions.indexOf("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        return if (
            mediaPermissionIndex != -1 &&
            (flags[mediaPermissionIndex] and PackageInfo.REQUESTED_PERMISSION_IMPLICIT) != 0
        ) {
            setOf("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        } else {
            mediaSelectionPermissions
        }
    }

    /**
     * Runs after all the property initializers above, because an object initializes in textual
     * order; moving this block earlier would touch maps that do not yet exist. Each flag is read
     * once here, so a flag that changes later does not alter the tables.
     */
    init {
        permissionToGroup["android.permission.READ_CONTACTS"] = "android.permission-group.CONTACTS"
        permissionToGroup["android.permission.WRITE_CONTACTS"] = "android.permission-group.CONTACTS"
        permissionToGroup["android.permission.GET_ACCOUNTS"] = "android.permission-group.CONTACTS"
        permissionToGroup["android.permission.READ_CALENDAR"] = "android.permission-group.CALENDAR"
        permissionToGroup["android.permission.WRITE_CALENDAR"] = "android.permission-group.CALENDAR"
        permissionToGroup["android.permission.SEND_SMS"] = "android.permission-group.SMS"
        permissionToGroup["android.permission.RECEIVE_SMS"] = "android.permission-group.SMS"
        permissionToGroup["android.permission.READ_SMS"] = "android.permission-group.SMS"
        permissionToGroup["android.permission.RECEIVE_MMS"] = "android.permission-group.SMS"
        permissionToGroup["android.permission.RECEIVE_WAP_PUSH"] = "android.permission-group.SMS"
        permissionToGroup["android.permission.READ_CELL_BROADCASTS"] = "android.permission-group.SMS"
        permissionToGroup["android.permission.READ_EXTERNAL_STORAGE"] = "android.permission-group.STORAGE"
        permissionToGroup["android.permission.WRITE_EXTERNAL_STORAGE"] = "android.permission-group.STORAGE"
        // These two checks are complementary: ACCESS_MEDIA_LOCATION goes to STORAGE without media
        // permissions and to READ_MEDIA_VISUAL with them.
        if (!FeatureFlags.supportsMediaPermissions()) {
            permissionToGroup["android.permission.ACCESS_MEDIA_LOCATION"] = "android.permission-group.STORAGE"
        }
        if (FeatureFlags.supportsMediaPermissions()) {
            permissionToGroup["android.permission.READ_MEDIA_AUDIO"] = "android.permission-group.READ_MEDIA_AURAL"
            permissionToGroup["android.permission.READ_MEDIA_IMAGES"] = "android.permission-group.READ_MEDIA_VISUAL"
            permissionToGroup["android.permission.READ_MEDIA_VIDEO"] = "android.permission-group.READ_MEDIA_VISUAL"
            permissionToGroup["android.permission.ACCESS_MEDIA_LOCATION"] = "android.permission-group.READ_MEDIA_VISUAL"
        }
        if (FeatureFlags.supportsUserSelectedMedia()) {
            permissionToGroup["android.permission.READ_MEDIA_VISUAL_USER_SELECTED"] =
                "android.permission-group.READ_MEDIA_VISUAL"
        }
        permissionToGroup["android.permission.ACCESS_FINE_LOCATION"] = "android.permission-group.LOCATION"
        permissionToGroup["android.permission.ACCESS_COARSE_LOCATION"] = "android.permission-group.LOCATION"
        permissionToGroup["android.permission.ACCESS_BACKGROUND_LOCATION"] = "android.permission-group.LOCATION"
        if (FeatureFlags.supportsRuntimePermissionsV2()) {
            permissionToGroup["android.permission.BLUETOOTH_ADVERTISE"] = "android.permission-group.NEARBY_DEVICES"
            permissionToGroup["android.permission.BLUETOOTH_CONNECT"] = "android.permission-group.NEARBY_DEVICES"
            permissionToGroup["android.permission.BLUETOOTH_SCAN"] = "android.permission-group.NEARBY_DEVICES"
            permissionToGroup["android.permission.UWB_RANGING"] = "android.permission-group.NEARBY_DEVICES"
        }
        if (FeatureFlags.supportsMediaPermissions()) {
            permissionToGroup["android.permission.NEARBY_WIFI_DEVICES"] = "android.permission-group.NEARBY_DEVICES"
        }
        permissionToGroup["android.permission.READ_CALL_LOG"] = "android.permission-group.CALL_LOG"
        permissionToGroup["android.permission.WRITE_CALL_LOG"] = "android.permission-group.CALL_LOG"
        permissionToGroup["android.permission.PROCESS_OUTGOING_CALLS"] = "android.permission-group.CALL_LOG"
        permissionToGroup["android.permission.READ_PHONE_STATE"] = "android.permission-group.PHONE"
        permissionToGroup["android.permission.READ_PHONE_NUMBERS"] = "android.permission-group.PHONE"
        permissionToGroup["android.permission.CALL_PHONE"] = "android.permission-group.PHONE"
        permissionToGroup["com.android.voicemail.permission.ADD_VOICEMAIL"] = "android.permission-group.PHONE"
        permissionToGroup["android.permission.USE_SIP"] = "android.permission-group.PHONE"
        permissionToGroup["android.permission.ANSWER_PHONE_CALLS"] = "android.permission-group.PHONE"
        permissionToGroup["android.permission.ACCEPT_HANDOVER"] = "android.permission-group.PHONE"
        permissionToGroup["android.permission.RECORD_AUDIO"] = "android.permission-group.MICROPHONE"
        if (FeatureFlags.supportsRuntimePermissionsV2()) {
            permissionToGroup["android.permission.RECORD_BACKGROUND_AUDIO"] = "android.permission-group.MICROPHONE"
        }
        permissionToGroup["android.permission.ACTIVITY_RECOGNITION"] = "android.permission-group.ACTIVITY_RECOGNITION"
        permissionToGroup["android.permission.CAMERA"] = "android.permission-group.CAMERA"
        if (FeatureFlags.supportsRuntimePermissionsV2()) {
            permissionToGroup["android.permission.BACKGROUND_CAMERA"] = "android.permission-group.CAMERA"
        }
        permissionToGroup["android.permission.BODY_SENSORS"] = "android.permission-group.SENSORS"
        if (FeatureFlags.supportsMediaPermissions()) {
            permissionToGroup["android.permission.POST_NOTIFICATIONS"] = "android.permission-group.NOTIFICATIONS"
            permissionToGroup["android.permission.BODY_SENSORS_BACKGROUND"] = "android.permission-group.SENSORS"
        }
        if (FeatureFlags.isPermissionInterceptEnabled()) {
            permissionToGroup["com.android.permission.GET_INSTALLED_APPS"] = "android.permission-group.READ_APPLIST"
        }

        // Groups the finished map by value. With both media and user-selected media supported,
        // READ_MEDIA_VISUAL becomes [READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION,
        // READ_MEDIA_VISUAL_USER_SELECTED]. Because each key occurs once, no group list holds
        // duplicates.
        for ((permission, group) in permissionToGroup) {
            val permissionsInGroup = groupToPermissions.getOrPut(group) { mutableListOf() }
            permissionsInGroup += permission
        }
        // Holds the same names as primaryGroups, kept as a set for the membership test in
        // isAlwaysGranted.
        primaryGroupSet += "android.permission-group.LOCATION"
        primaryGroupSet += "android.permission-group.CAMERA"
        primaryGroupSet += "android.permission-group.MICROPHONE"
        // Filled only with user-selected media support; otherwise getMediaAccessPermissions falls
        // back to an empty set.
        if (FeatureFlags.supportsUserSelectedMedia()) {
            mediaSelectionPermissions += "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
            mediaSelectionPermissions += "android.permission.ACCESS_MEDIA_LOCATION"
        }
    }
}

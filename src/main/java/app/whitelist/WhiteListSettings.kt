package app.whitelist

import android.content.Context
import android.provider.Settings
import app.util.TaskDispatcher

/**
 * Reads and writes the package whitelists kept in system settings.
 */
object WhiteListSettings {

    /** Removes a package from the per-user whitelists on a background thread. */
    @JvmStatic
    fun scheduleRemovePackage(context: Context, userId: Int, pkg: String) {
        TaskDispatcher.execute { removePackageFromWhiteLists(context, userId, pkg) }
    }

    private fun removePackageFromWhiteLists(context: Context, userId: Int, pkg: String) {
        // The same three agent names must match the keys used by the system whitelists.
        for (agent in listOf("notification", "accessibility", "file")) {
            val key = "user_white_$agent"
            // Reading drops empty entries, so stray or doubled separators are cleaned on rewrite.
            val updated = readWhiteList(context, key, userId)
                .filterNot { it == pkg }
            // An empty list is written as an empty string rather than deleting the setting.
            Settings.Secure.putStringForUser(context.contentResolver, key, updated.joinToString(":"), userId)
        }
    }

    /** Writes the system whitelists as colon-separated global settings. */
    @JvmStatic
    fun writeSystemWhiteLists(context: Context, infos: Map<String, Set<String>>) {
        // Missing agents are written as empty strings, clearing any earlier system whitelist.
        val systemValues = mapOf(
            "file" to (infos["file"] ?: emptySet()),
            "notification" to (infos["notification"] ?: emptySet()),
            "accessibility" to (infos["accessibility"] ?: emptySet())
        )
        systemValues.forEach { (agent, packages) ->
            val value = packages.joinToString(":")
            Settings.Global.putString(context.contentResolver, "sys_white_$agent", value)
        }
    }

    /** Returns the colon-separated entries of a secure setting, or an empty list when unset. */
    fun readWhiteList(context: Context, uri: String, userId: Int): List<String> {
        // For example "a::b" yields [a, b], and an unset value yields an empty list.
        return Settings.Secure.getStringForUser(context.contentResolver, uri, userId)
            ?.split(":")?.filter { it.isNotEmpty() }.orEmpty()
    }
}

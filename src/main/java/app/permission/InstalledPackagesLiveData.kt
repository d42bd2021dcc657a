/*
 * Publishes the result of ShortcutPermissionManager.getPermissions for the package names from the
 * shared settings source, under the context's user. A change in either the settings source or a
 * PermissionCallbackLiveData requests a refresh, and no package list yields null.
 */
package app.permission

import android.content.Context
import android.os.UserHandle
import app.livedata.ThrottledLiveData
import app.permission2.SecureSettingsLiveSource
import app.shortcut.ShortcutPermissionManager

class InstalledPackagesLiveData(
    private val context: Context,
) : ThrottledLiveData<@JvmSuppressWildcards Map<String, Int>>() {

    private val repository = SecureSettingsLiveSource.getInstance(context)
    private val userHandle = UserHandle.of(context.userId)

    init {
        addSource(repository) { scheduleUpdate() }
        addSource(PermissionCallbackLiveData(context)) { scheduleUpdate() }
    }

    override fun doUpdate() {
        repository.value?.let { packagesInfos ->
            val manager = ShortcutPermissionManager.getInstance(context)
            val packages = packagesInfos.map { it.packageName }
            postValue(manager.getPermissions(packages, userHandle))
        } ?: postValue(null)
    }
}

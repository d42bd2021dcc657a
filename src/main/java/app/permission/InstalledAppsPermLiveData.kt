/*
 * Publishes, for each package in the shared settings source, the permission group built for the
 * installed-apps list permission, keeping only packages for which PermissionGroup.create returns a
 * group. doUpdate rebuilds the whole map, while an app op change for a package rebuilds only the
 * affected entries on top of the current value. Watching the op starts at construction, not on
 * activation, and lasts until stopWatching is called.
 */
package app.permission

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import app.livedata.ThrottledLiveData
import app.permission2.SecureSettingsLiveSource
import app.log.Logger2
import permission.PermissionGroup

class InstalledAppsPermLiveData(
    private val context: Context
) : ThrottledLiveData<@JvmSuppressWildcards Map<String, PermissionGroup>>(), AppOpsManager.OnOpChangedListener {

    private val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
    private var repository: SecureSettingsLiveSource = SecureSettingsLiveSource.getInstance(context)

    init {
        addSource(repository) { scheduleUpdate() }
        appOpsManager.startWatchingMode("android:get_installed_apps", null, this)
    }

    override fun onOpChanged(op: String, packageName: String) {
        // Changes are handled by the overload that also receives the user id
    }

    override fun doUpdate() {
        // With no package list the published map is empty instead of null.
        repository.value?.let { packagesInfos ->
            val permissionGroups = HashMap<String, PermissionGroup>()
            packagesInfos.forEach { packageInfo ->
                PermissionGroup.create(
                    context, "android.permission-group.READ_APPLIST",
                    packageInfo, listOf("com.android.permission.GET_INSTALLED_APPS"),
                )?.let { permissionGroups[packageInfo.packageName] = it }
            }
            postValue(permissionGroups)
        } ?: postValue(emptyMap())
    }

    fun stopWatching() {
        appOpsManager.stopWatchingMode(this)
    }

    override fun onOpChanged(
        op: String,
        packageName: String,
        userId: Int
    ) {
        Logger2.d("GetInstalledAppsPermLiveData", "onOpChanged: $packageName in $userId")
        // A package that cannot be resolved for that user ends the callback with no update.
        val packageUid = try {
            context.packageManager.getPackageUidAsUser(packageName, 0, userId)
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }

        val permissionGroups = value?.toMutableMap() ?: LinkedHashMap()
        // Entries sharing the changed uid are rebuilt and packages missing from the map are added;
        // others keep their old group, and a rebuilt package whose create returns null keeps its
        // previous entry. Example: map {a, b}, a change for a's uid, list a, b, c: a is rebuilt, b
        // is kept, c is added.
        repository.value?.forEach { packageInfo ->
            if (packageUid == packageInfo.applicationInfo!!.uid
                || !permissionGroups.containsKey(packageInfo.packageName)
            ) {
                PermissionGroup.create(
                    context, "android.permission-group.READ_APPLIST",
                    packageInfo, listOf("com.android.permission.GET_INSTALLED_APPS"),
                )?.let { permissionGroups[packageInfo.packageName] = it }
            }
        }
        postValue(permissionGroups)
    }
}

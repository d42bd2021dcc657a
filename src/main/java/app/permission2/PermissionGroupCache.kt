/*
 * Keeps a live map from package name to PermissionGroupRegistry for the installed packages.
 * doUpdate rebuilds the whole map from the package list in installedPackagesLoader. scheduleUpdate
 * requests that full rebuild whenever that list, the InterceptList callbacks or the
 * AutoRevokeManager data change. A permission change for one uid instead rebuilds only that uid's
 * packages on a background thread. The result is merged into a copy of the current map on the main
 * thread.
 */
package app.permission2

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import app.livedata.ThrottledLiveData
import app.jaltalor.AutoRevokeManager
import app.jaltalor.PermissionConstants
import app.util.TaskDispatcher
import com.valberen.securitypermission.PermissionApplication
import lockscreen.InterceptList
import permission.PermissionGroupRegistry
import permission.control.AppLabelUtil
import permission.control.EventRecorder
import permission.control.PackageInfoUtils

/**
 * Caches permission group assignments per package.
 */
object PermissionGroupCache : ThrottledLiveData<MutableMap<String, PermissionGroupRegistry>>() {
    private val application: Application = PermissionApplication.getInstance()

    private val permissionHelper: InterceptList = InterceptList(application)

    @SuppressLint("StaticFieldLeak")
    private val installedPackagesLoader: SecureSettingsLiveSource = SecureSettingsLiveSource.getInstance(application)

    @SuppressLint("StaticFieldLeak")
    private val packageChangeMonitor: AutoRevokeManager = AutoRevokeManager.getInstance(application)

    @SuppressLint("StaticFieldLeak")
    private val packageChangeCallback: AutoRevokeManager.ItemListener = object : AutoRevokeManager.ItemListener {
        override fun onDataChanged() {
            scheduleUpdate()
        }

        override fun onPackagesLoaded(packages: List<PackageInfo>) {
            // Package lists arrive through the addSource observer in init.
        }
    }

    /**
     * This listener receives a uid, so only the packages sharing that uid are rebuilt and not the
     * whole map.
     */
    @SuppressLint("StaticFieldLeak")
    private val permissionsListener = PackageManager.OnPermissionsChangedListener { uid ->
        scheduleUidUpdate(uid)
    }

    @SuppressLint("StaticFieldLeak")
    private val permissionsCallback = InterceptList.InterceptListener {
        scheduleUpdate()
    }

    /**
     * Sources and listeners are registered once, when the object is first accessed.
     */
    init {
        addSource(installedPackagesLoader) { scheduleUpdate() }
        permissionHelper.addListener(permissionsCallback)
        packageChangeMonitor.addItemListener(packageChangeCallback)
        packageChangeMonitor.addPermissionsChangedListener(permissionsListener)
    }

    /** Rebuilds the groups of the uid's packages on a background thread. */
    private fun scheduleUidUpdate(uid: Int) {
        TaskDispatcher.execute { rebuildUidPackages(uid) }
    }

    private fun rebuildUidPackages(uid: Int) {
        // Without a full map, a partial update would publish a map holding only this uid's
        // packages, so the work is skipped until doUpdate has produced one.
        if (value == null) return
        val updates = mutableMapOf<String, PermissionGroupRegistry>()
        val pm = application.packageManager
        // A uid can be shared by several packages, and each is rebuilt; a null result ends the
        // task without posting anything.
        for (pkg in pm.getPackagesForUid(uid) ?: return) {
            val pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
            val ai = pi.applicationInfo ?: continue
            if (EventRecorder.isSkippedPackage(application, pi.packageName, pi) || ai.isSystemApp) continue
            if (!ai.enabled && !AppLabelUtil.isFrozenApp(ai, application)) continue
            val permissions = PackageInfoUtils.getPermissionNames(application, pi)
            val newGroups = PermissionGroupRegistry(application, permissions)
            newGroups.loadGroups(permissions, pi)
            updates[pi.packageName] = newGroups
        }
        // A copy of the current map is updated and set on the main thread, after any full build
        // posted earlier.
        Handler(Looper.getMainLooper()).post {
            // Copying leaves the previously published map untouched, and entries for other
            // packages keep their existing registries.
            val groups = value?.toMutableMap() ?: return@post
            groups.putAll(updates)
            value = groups
        }
    }

    override fun doUpdate() {
        val packages = installedPackagesLoader.value
        // A null or empty list leaves the current value as it is rather than publishing an empty
        // map.
        if (packages == null || packages.isEmpty()) {
            return
        }
        val map = mutableMapOf<String, PermissionGroupRegistry>()
        for (packageInfo in packages) {
            // Permissions listed in PermissionConstants.excludedPermissions are dropped before
            // grouping in this full rebuild.
            val permissions = PackageInfoUtils.getPermissionNames(application, packageInfo).filterNot {
                it in PermissionConstants.excludedPermissions
            }
            val groups = PermissionGroupRegistry(application, permissions)
            groups.loadGroups(permissions, packageInfo)
            map[packageInfo.packageName] = groups
        }
        postValue(map)
    }
}

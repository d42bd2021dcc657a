/*
 * Publishes the package name paired with the Int that ShortcutPermissionManager.getPermission
 * returns for it under the context's user. A fresh value is requested on each activation, and the
 * class is registered with AutoRevokeManager only while it has active observers.
 */
package app.permission

import android.content.Context
import android.os.UserHandle
import app.livedata.ValueTrackingLiveData
import app.jaltalor.AutoRevokeManager
import app.shortcut.ShortcutPermissionManager

/**
 * Live data that tracks a permission value of a given app for the current user
 */
class PackageAppOpLiveData(
    private val context: Context,
    private val packageName: String) :
    ValueTrackingLiveData<@JvmSuppressWildcards Pair<String, Int>>(),
    AutoRevokeManager.ItemListener {

    private val watcher = AutoRevokeManager.getInstance(context)
    private val userHandle = UserHandle.of(context.userId)

    override fun onActive() {
        super.onActive()
        requestUpdate()
        watcher.addItemListener(this)
    }

    override fun onInactive() {
        super.onInactive()
        watcher.removeItemListener(this)
    }

    override fun performUpdate() {
        val permission = ShortcutPermissionManager.getInstance(context)
            .getPermission(packageName, userHandle)
        // setValue rather than postValue, so performUpdate must run on the main thread.
        setValue(Pair(packageName, permission))
    }
}

/*
 * Publishes a map from each package listed by the shared settings source to its clipboard access
 * count from PermissionCache, with a missing count becoming 0. A refresh is requested when the
 * source changes, on each activation, and whenever the read-clipboard app op changes while there
 * are active observers; doUpdate builds the map.
 */
package app.permission

import android.app.AppOpsManager
import android.content.Context
import app.livedata.ThrottledLiveData
import app.permission2.SecureSettingsLiveSource
import app.permission4.PermissionCache

class ClipboardAccessLiveData(
    private val context: Context
) : ThrottledLiveData<@JvmSuppressWildcards Map<String, Int>>(), AppOpsManager.OnOpChangedListener {

    private val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
    private var repository: SecureSettingsLiveSource = SecureSettingsLiveSource.getInstance(context)

    init {
        addSource(repository) { scheduleUpdate() }
    }

    override fun onActive() {
        super.onActive()
        scheduleUpdate()
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_READ_CLIPBOARD, null, this)
    }

    override fun onInactive() {
        super.onInactive()
        appOpsManager.stopWatchingMode(this)
    }

    override fun onOpChanged(op: String, packageName: String) {
        scheduleUpdate()
    }

    override fun doUpdate() {
        // With no package list yet the value is null rather than an empty map. Example: packages a
        // and b with counts {a=3} yield {a=3, b=0}.
        repository.value?.let { packagesInfos ->
            val accessCounts = PermissionCache.getInstance().getCounts(context)
            postValue(packagesInfos.map {
                it.packageName to accessCounts.getOrDefault(it.packageName, 0)
            }.toMap())
        } ?: postValue(null)
    }
}

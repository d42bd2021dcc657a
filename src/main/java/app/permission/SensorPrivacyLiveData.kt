/*
 * Publishes a PermissionsState for the camera or microphone permission group saying whether sensor
 * privacy leaves the sensor usable, or null when the group has no toggle or the toggle is
 * unsupported. While active, it refreshes on sensor privacy changes for that sensor and on changes
 * to a global setting, and onInactive undoes both registrations. getToggle builds a fresh toggle
 * object from the group name on each call, and every toggle reads through the outer
 * privacyManager.
 */
package app.permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.hardware.SensorPrivacyManager
import android.os.Handler
import android.os.Looper
import android.provider.DeviceConfig
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import app.permission.data.PermissionsState

/**
 * Live data that tracks whether a sensor is enabled by the user in sensor privacy settings.
 */
class SensorPrivacyLiveData(
    private val app: Context,
    private val name: String
) : MutableLiveData<PermissionsState>(), SensorPrivacyManager.OnSensorPrivacyChangedListener {

    val privacyManager = app.getSystemService(SensorPrivacyManager::class.java)!!
    private var contentObserver: ContentObserver? = null

    /**
     * Refreshes the access status of the sensor and assigns it to this LiveData
     */
    private fun refresh() {
        // Two cases give null: a group other than camera or microphone, and a toggle that the
        // device or its flag does not support.
        getToggle()?.let {
            if (!it.isToggleSupported()) {
                setValue(null)
            } else {
                setValue(
                    PermissionsState(
                        name, it.isAccessAllowed
                    )
                )
            }
        } ?: kotlin.run { setValue(null) }
    }

    override fun onActive() {
        super.onActive()
        refresh()
        // Groups without a toggle register no privacy listener, so only the settings observer
        // triggers refreshes for them.
        getToggle()?.let { privacyManager.addSensorPrivacyListener(it.sensorType, this) }

        // Also refresh when the stealth security mode setting changes
        contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                refresh()
            }
        }.also {
            app.contentResolver.registerContentObserver(
                Settings.Global.getUriFor("stealth_security_mode"), false, it
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun onInactive() {
        super.onInactive()
        getToggle()?.let { privacyManager.removeSensorPrivacyListener(it.sensorType, this) }
        contentObserver?.let { app.contentResolver.unregisterContentObserver(it) }
    }

    override fun onSensorPrivacyChanged(sensor: Int, isEnabled: Boolean) {
        refresh()
    }

    abstract inner class SensorToggle {

        @get:SuppressLint("MissingPermission")
        val isAccessAllowed: Boolean
        get() {
            // Access counts as allowed only when privacy is not enabled for this sensor.
            return !privacyManager.isSensorPrivacyEnabled(
                1,
                sensorType
            )
        }

        abstract val sensorType: Int

        abstract fun isToggleSupported(): Boolean
    }

    inner class MicrophoneToggle : SensorToggle() {
        override val sensorType: Int
        get() {
            return SensorPrivacyManager.Sensors.MICROPHONE
        }

        override fun isToggleSupported(): Boolean {
            // The toggle counts as supported only if the device supports it and the privacy flag
            // is true; an unset flag defaults to true.
            return privacyManager.supportsSensorToggle(sensorType) && DeviceConfig.getBoolean(
                DeviceConfig.NAMESPACE_PRIVACY, "mic_toggle_enabled", true
            )
        }
    }

    inner class CameraToggle : SensorToggle() {
        override val sensorType: Int
        get() {
            return SensorPrivacyManager.Sensors.CAMERA
        }

        override fun isToggleSupported(): Boolean {
            return privacyManager.supportsSensorToggle(sensorType) && DeviceConfig.getBoolean(
                DeviceConfig.NAMESPACE_PRIVACY, "camera_toggle_enabled", true
            )
        }
    }

    fun getToggle(): SensorToggle? {
        // Any other name, including other permission groups, yields null.
        return when (name) {
            Manifest.permission_group.CAMERA -> CameraToggle()
            Manifest.permission_group.MICROPHONE -> MicrophoneToggle()
            else -> null
        }
    }

    companion object
}

package tv.belsario.tplay.continuity.discovery

import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDiscovery
import tv.belsario.homeos.discovery.HomeDiscoveryListener
import tv.belsario.utils.Logger

/**
 * Manages device discovery using Belsario's HomeDiscovery SDK
 */
class DeviceDiscovery : HomeDiscoveryListener {

    private val logTag = "VZBTPLAY::DeviceDiscovery"

    private val deviceList = mutableListOf<HomeDevice>()
    private var homeDiscovery: HomeDiscovery? = null
    private val updateCallbacks = mutableListOf<UpdateCallback>()

    interface UpdateCallback {
        fun onDevicesUpdated(devices: List<HomeDevice>, hasChanged: Boolean)
    }

    /**
     * Initialize the device discovery
     */
    fun initialize() {
        homeDiscovery = BelsarioContext.getInstance().homeDiscovery
        // If homeDiscovery is null, no listener is added and the device list stays empty.
        homeDiscovery?.addHomeDiscoveryListener(this)
    }

    /**
     * Register for update callbacks
     */
    fun addUpdateCallback(callback: UpdateCallback) {
        updateCallbacks.add(callback)
    }

    /**
     * Unregister update callbacks
     */
    fun removeUpdateCallback(callback: UpdateCallback) {
        updateCallbacks.remove(callback)
    }

    override fun onDeviceListUpdate(devices: List<HomeDevice>) {
        Logger.i(logTag, """Device list updated: ${devices.size} devices found""")
        Logger.d(logTag, """Devices: ${devices.joinToString { it.friendlyName }}""")

        // Compute this before updateDeviceList replaces the previous snapshot that it compares
        // against.
        val hasChanged = hasDeviceListChanged(devices)

        // Update the device list from HomeDiscovery
        updateDeviceList()

        // Notify all registered callbacks
        updateCallbacks.forEach { callback ->
            callback.onDevicesUpdated(getDevices(), hasChanged)
        }
    }

    /**
     * Update the device list from HomeDiscovery
     */
    private fun updateDeviceList() {
        // If discovery or its device list is null, the previous snapshot is kept unchanged.
        homeDiscovery?.devices?.let {
            deviceList.clear()
            deviceList.addAll(it)
        }
    }

    /**
     * Check if the device list has changed (different devices or count)
     */
    private fun hasDeviceListChanged(newDevices: List<HomeDevice>): Boolean {
        if (deviceList.size != newDevices.size) {
            Logger.d(logTag, """Device count changed: ${deviceList.size} -> ${newDevices.size}""")
            return true
        }
        
        // Sizes are equal here, so zip pairs every entry. Order counts, so [A, B] followed by [B,
        // A] is reported as changed.
        val hasChanged = deviceList.zip(newDevices).any { (old, new) -> 
            old.deviceId != new.deviceId 
        }
        
        if (hasChanged) {
            Logger.d(logTag, "Device IDs changed")
        }
        return hasChanged
    }

    /**
     * Get the current list of discovered devices
     */
    fun getDevices(): List<HomeDevice> {
        // Returns the backing list itself, so its contents change on the next update.
        return deviceList
    }

    /**
     * Clean up resources and listeners
     */
    fun cleanup() {
        homeDiscovery?.removeHomeDiscoveryListener(this)
        updateCallbacks.clear()
    }
}

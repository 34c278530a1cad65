package tv.belsario.tplay.continuity.session

import android.annotation.SuppressLint
import android.content.Context
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.VideoClient
import tv.belsario.api.session.VideoStatus
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.utils.Logger

/**
 * Manages session state monitoring for both TV connections and video playback
 */
class SessionStateMonitor {

    private val logTag = "VZBTPLAY::SessionStateMonitor"

    interface StateChangeCallback {
        fun onConnecting(device: HomeDevice)
        fun onConnected(device: HomeDevice)
        fun onDisconnected(device: HomeDevice)
        fun onConnectionFailed(device: HomeDevice)
    }

    // Private state
    private var isConnected = false
    /**
     * Kept so that the same instance can later be removed from the session manager.
     */
    private var currentSessionStateListener: SessionStateListener? = null
    private var videoStatusListener: VideoClient.VideoStatusListener? = null

    /**
     * Start monitoring session state for the given TV device
     */
    fun startMonitoring(context: Context, device: HomeDevice, callback: StateChangeCallback) {
        // Clean up any existing listener first
        stopMonitoring()

        // Create a new local SessionStateListener
        currentSessionStateListener = object : SessionStateListener {
            override fun onSessionStateChanged(sessionState: Int) {
                Logger.i(logTag, """Session state changed to: $sessionState for device: ${device.friendlyName}""")

                when (sessionState) {
                    // Connecting
                    3 -> {
                        Logger.i(logTag, """Connecting to device: ${device.friendlyName}""")
                        callback.onConnecting(device)
                    }

                    // Connected
                    4 -> {
                        Logger.i(logTag, """Connected to device: ${device.friendlyName}""")
                        // Set before the callbacks run, so a later state 2 is handled as a
                        // disconnect.
                        isConnected = true
                        startVideoStatusMonitoring(context)

                        // Log TV connection analytics
                        BelsarioTPlayAnalyticsManager.getInstance().onTVConnected(device)

                        callback.onConnected(device)
                    }

                    // Not connected
                    2 -> {
                        // State 2 counts as a disconnect only after a state 4 has set isConnected.
                        // Otherwise it is reported as a failed connection.
                        if (isConnected) {
                            isConnected = false
                            Logger.i(logTag, """Disconnected from device: ${device.friendlyName}""")

                            // Log TV disconnection analytics
                            BelsarioTPlayAnalyticsManager.getInstance().onTVDisconnected(device)
                            stopVideoStatusMonitoring()
                            callback.onDisconnected(device)
                        } else {
                            Logger.i(logTag, """Failed to connect to device: ${device.friendlyName}""")
                            callback.onConnectionFailed(device)
                        }
                    }

                    else -> {
                        // Other states are ignored
                    }
                }
            }
        }

        // Register the listener with the session manager
        currentSessionStateListener?.let { listener ->
            Logger.i(logTag, """Started monitoring session state for device: ${device.friendlyName}""")
            BelsarioContext.getInstance().sessionManager?.addSessionStateListener(listener)
        }
    }

    /**
     * Stop monitoring session state
     */
    fun stopMonitoring() {
        currentSessionStateListener?.let { listener ->
            Logger.i(logTag, "Stopped monitoring session state")
            BelsarioContext.getInstance().sessionManager?.removeSessionStateListener(listener)
            // Clearing the field makes repeated calls no-ops, so startMonitoring can call this
            // unconditionally.
            currentSessionStateListener = null
        }
    }

    /**
     * Start monitoring video status for analytics
     */
    private fun startVideoStatusMonitoring(context: Context) {
        val analyticsManager = BelsarioTPlayAnalyticsManager.getInstance()
        // A repeated connected state replaces the listener, so the earlier one is removed first.
        stopVideoStatusMonitoring()

        // Create a video status listener
        videoStatusListener = object : VideoClient.VideoStatusListener {
            @SuppressLint("SwitchIntDef")
            override fun onVideoStatusUpdated(videoStatus: VideoStatus) {
                Logger.i(logTag, """Video status changed: $videoStatus""")
                analyticsManager.onVideoStateChanged(videoStatus)
            }
        }
        
        // Add the listener to the current session
        videoStatusListener?.let { listener ->
            Logger.i(logTag, "Started monitoring video status")
            // If there is no current session or video client, nothing is registered, though
            // videoStatusListener stays set.
            BelsarioContext.getInstance().sessionManager?.currentSession?.videoClient?.addVideoStatusListener(listener)
        }
    }

    /**
     * Stop monitoring video status
     */
    private fun stopVideoStatusMonitoring() {
        Logger.i(logTag, "Stopped monitoring video status")
        // Removes the listener from whichever session is current now; the field is cleared either
        // way.
        videoStatusListener?.let { listener ->
            BelsarioContext.getInstance().sessionManager?.currentSession?.videoClient?.removeVideoStatusListener(listener)
            videoStatusListener = null
        }
    }

    /**
     * Reset the connection state (useful when starting fresh)
     */
    fun resetConnectionState() {
        // stopMonitoring leaves this flag alone. Without a reset, the first state 2 for a new
        // device would be reported as a disconnect rather than a failure.
        isConnected = false
    }

    /**
     * Clean up all resources
     */
    fun cleanup() {
        stopMonitoring()
        // Needed because stopMonitoring removes only the session state listener.
        stopVideoStatusMonitoring()
        isConnected = false
    }
}

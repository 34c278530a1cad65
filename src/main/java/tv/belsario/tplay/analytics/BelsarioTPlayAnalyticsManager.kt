package tv.belsario.tplay.analytics

import tv.belsario.api.session.VideoStatus
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.utils.Logger

/**
 * BelsaRio TPlay Analytics Manager
 *
 * Central manager for collecting and dispatching analytics events throughout the BelsaRio TPlay library.
 * Tracks device selection, connections, video states, and user interactions.
 */
class BelsarioTPlayAnalyticsManager {

    private val TAG = "VZBTPLAY::Analytics"

    /**
     * Being a set, adding the same listener twice registers it once and it receives each event
     * once.
     */
    private val listeners = mutableSetOf<BelsarioTPlayAnalyticsListener>()

    companion object {

        private var instance: BelsarioTPlayAnalyticsManager? = null

        // The instance is created on first call and then reused, so listeners added through it
        // stay registered for every later getInstance call.
        @JvmStatic
        fun getInstance(): BelsarioTPlayAnalyticsManager = instance ?: BelsarioTPlayAnalyticsManager()
            .also { instance = it }
    }

    /**
     * Add analytics listener
     */
    fun addListener(listener: BelsarioTPlayAnalyticsListener) {
        listeners.add(listener)
    }

    /**
     * Remove analytics listener
     */
    fun removeListener(listener: BelsarioTPlayAnalyticsListener) {
        // Removing a listener that was never added changes nothing.
        listeners.remove(listener)
    }

    /**
     * Dispatch analytics event to all listeners
     */
    private fun dispatchEvent(event: BelsarioTPlayAnalyticsEvent) {
        // Listeners are called in the order they were added, since mutableSetOf keeps insertion
        // order.
        listeners.forEach { listener ->
            try {
                listener.onEvent(event)
            } catch (e: Exception) {
                // A failing listener is logged and skipped, so the remaining listeners still
                // receive the event. Only Exception is caught; an Error still propagates to the
                // caller.
                Logger.e(TAG, "Error dispatching analytics event to listener", e)
            }
        }
    }

    // =========================================================================================
    // Device Selection Analytics
    // =========================================================================================

    /**
     * Track when device selection dialog is shown
     */
    fun trackDeviceSelectionShown(devices: List<HomeDevice>) {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.DeviceSelectionDialogShown(devices))
    }

    /**
     * Track when device list is updated in dialog
     */
    fun trackDeviceSelectionUpdated(devices: List<HomeDevice>) {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.DeviceSelectionDialogUpdated(devices))
    }

    /**
     * Track when device selection dialog is dismissed
     */
    fun trackDeviceSelectionDismissed() {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.DeviceSelectionDialogDismissed)
    }

    // =========================================================================================
    // User Selection Analytics
    // =========================================================================================

    /**
     * Track when user selects a TV from the dialog
     */
    fun trackTVSelected(device: HomeDevice) {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.UserSelection.TVSelected(device))
    }

    /**
     * Track when user selects playback on mobile
     */
    fun trackMobileSelected() {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.UserSelection.MobileSelected)
    }

    // =========================================================================================
    // TV Connection Analytics
    // =========================================================================================

    /**
     * Track when connection to TV is initiated
     */
    fun onTVConnecting(device: HomeDevice) {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.TVConnection.Connecting(device))
    }

    /**
     * Track when successfully connected to TV
     */
    fun onTVConnected(device: HomeDevice) {
        dispatchEvent(BelsarioTPlayAnalyticsEvent.TVConnection.Connected(device))
    }

    /**
     * Track when connection to TV fails
     */
    fun onTVConnectionFailed(device: HomeDevice, error: String? = null) {
        // A null error is forwarded as null; no default text is filled in.
        dispatchEvent(BelsarioTPlayAnalyticsEvent.TVConnection.Failed(device, error))
    }

    /**
     * Track when disconnected from TV
     */
    fun onTVDisconnected(device: HomeDevice, reason: String? = null) {
        // A null reason is forwarded as null.
        dispatchEvent(BelsarioTPlayAnalyticsEvent.TVConnection.Disconnected(device, reason))
    }

    // =========================================================================================
    // Video Control Analytics
    // =========================================================================================

    /**
     * Track video state changes from TV session
     */
    fun onVideoStateChanged(videoStatus: VideoStatus) {
        // Only values 1 to 9 map to named states; any other value, including 0 or a negative one,
        // is reported as UNKNOWN rather than failing.
        val playerState = when (videoStatus.playerState) {
            1 ->  BelsarioTPlayAnalyticsEvent.VideoState.STARTED
            2 ->  BelsarioTPlayAnalyticsEvent.VideoState.PLAYING
            3 ->  BelsarioTPlayAnalyticsEvent.VideoState.PAUSED
            4 ->  BelsarioTPlayAnalyticsEvent.VideoState.BUFFERING
            5 ->  BelsarioTPlayAnalyticsEvent.VideoState.LOADING
            6 ->  BelsarioTPlayAnalyticsEvent.VideoState.ERROR
            7 ->  BelsarioTPlayAnalyticsEvent.VideoState.STOPPED
            8 ->  BelsarioTPlayAnalyticsEvent.VideoState.ENDED
            9 ->  BelsarioTPlayAnalyticsEvent.VideoState.STOPPED_ON_DISCONNECT
            else ->  BelsarioTPlayAnalyticsEvent.VideoState
                .UNKNOWN
        }

        // Title and guid are passed through unchanged. errorMessage carries a fixed text only when
        // the state is ERROR and is null for every other state.
        dispatchEvent(
            BelsarioTPlayAnalyticsEvent.VideoStateChanged(
                videoTitle = videoStatus.title,
                videoDeepLink = videoStatus.guid,
                state = playerState,
                position = videoStatus.streamPosition,
                duration = videoStatus.streamDuration,
                error = if (playerState == BelsarioTPlayAnalyticsEvent.VideoState.ERROR) "Video playback error" else null
            )
        )
    }
}

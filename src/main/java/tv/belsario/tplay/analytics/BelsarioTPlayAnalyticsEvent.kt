/*
 * Defines a closed hierarchy of analytics events in four groups: device-selection dialog events,
 * the user's choice between a TV and mobile, TV connection lifecycle events, and video state
 * changes. Because the class is sealed, a `when` over an event can cover every subtype without an
 * else branch.
 */
package tv.belsario.tplay.analytics

import tv.belsario.homeos.discovery.HomeDevice

/**
 * Represents analytics events that can be tracked throughout the app.
 */
sealed class BelsarioTPlayAnalyticsEvent {
    // Device selection dialog events.
    data class DeviceSelectionDialogShown(val devices: List<HomeDevice>) : BelsarioTPlayAnalyticsEvent()

    data class DeviceSelectionDialogUpdated(val devices: List<HomeDevice>) : BelsarioTPlayAnalyticsEvent()

    object DeviceSelectionDialogDismissed : BelsarioTPlayAnalyticsEvent()

    sealed class UserSelection: BelsarioTPlayAnalyticsEvent() {
        data class TVSelected(val device: HomeDevice) : UserSelection()

        object MobileSelected : UserSelection()
    }

    sealed class TVConnection: BelsarioTPlayAnalyticsEvent() {
        // TVConnection events.
        data class Connecting(val device: HomeDevice) : TVConnection()

        data class Connected(val device: HomeDevice) : TVConnection()

        /**
         * The error and the reason may be null, so listeners must handle a failure or disconnect
         * that carries no text.
         */
        data class Failed(val device: HomeDevice, val error: String?) : TVConnection()

        data class Disconnected(val device: HomeDevice, val reason: String?) : TVConnection()
    }

    /**
     * Position and duration default to 0 and error to null, so events without playback details can
     * leave them out.
     */
    data class VideoStateChanged(
        val videoTitle: String,
        val videoDeepLink: String,
        val state: VideoState,
        val position: Long = 0,
        val duration: Long = 0,
        val error: String? = null,
    ) : BelsarioTPlayAnalyticsEvent() {
    }

    enum class VideoState {
        STARTED,
        PLAYING,
        PAUSED,
        BUFFERING,
        LOADING,
        ENDED,
        STOPPED,
        STOPPED_ON_DISCONNECT,
        ERROR,
        UNKNOWN,
    }
}

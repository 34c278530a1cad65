/*
 * Closed set of exception types describing why starting a video failed. Each one has a default
 * message, and only DeviceConnectionError also carries a reason, which has no default and must be
 * supplied.
 */
package tv.belsario.tplay

sealed class StartVideoError(message: String) : Exception(message) {

    data class DeviceSelectionCancelled(
        override val message: String = "User dismissed device selection"
    ) : StartVideoError(message)

    data class DeviceConnectionCancelled(
        override val message: String = "Device connection cancelled"
    ) : StartVideoError(message)

    data class DeviceConnectionError(
        override val message: String = "Failed to connect to device",
        val reason: String
    ) : StartVideoError(message)

    data class UnknownError(
        override val message: String = "Unknown error"
    ) : StartVideoError(message)
}

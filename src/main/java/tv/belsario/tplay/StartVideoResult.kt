/*
 * Outcome of starting a video: either the destination it reached, or a StartVideoError.
 */
package tv.belsario.tplay

sealed class StartVideoResult {

    enum class Destination {
        TV,
        MOBILE
    }

    data class Success(
        val destination: Destination,
    ) : StartVideoResult()

    data class Failure(
        val error: StartVideoError
    ) : StartVideoResult()
}

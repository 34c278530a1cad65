/*
 * Video details with separate mobile and TV deep links; provider alone is mutable and may be set
 * later.
 */
package tv.belsario.tplay

data class TPlayVideoInfo(
    val id: String = "",
    val mobileDeepLinkUrl: String,
    val tvDeepLinkUrl: String,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val isLive: Boolean = false,
    var provider: Provider? = null
) {
    enum class Provider {
        PLEX,
        TBS,
        TNT
    }
}

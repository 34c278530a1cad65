/*
 * Holds the texts, links and thumbnail address for one ad.
 */
package tv.belsario.tplay.adPlugin

data class AdMetadata(
    val title: String,
    val description: String,
    val ctaText: String,
    val ctaUrl: String,
    val fullScreenAdWebPage: String,
    val thumbnailUrl: String,
)

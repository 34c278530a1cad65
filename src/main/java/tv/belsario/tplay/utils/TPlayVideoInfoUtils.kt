package tv.belsario.tplay.utils

import android.net.Uri
import tv.belsario.api.ScreenType
import tv.belsario.tplay.TPlayVideoInfo
import tv.belsario.utils.Logger

/**
 * Utility class for TPlayVideoInfo operations
 */
object TPlayVideoInfoUtils {
    
    private const val TAG = "VZBTPLAY::VideoInfoUtils"
    
    /**
     * Fill in the videoInfo ID if the current ID is empty
     * Uses the TV deep link URL without query parameters as the fallback ID
     * 
     * @param videoInfo The videoInfo object to update
     * @return The updated videoInfo object (same object if no changes needed)
     */
    fun updateVideoInfoId(videoInfo: TPlayVideoInfo): TPlayVideoInfo {
        // Any non-empty id, even whitespace, is kept unchanged.
        if (videoInfo.id.isNotEmpty()) {
            return videoInfo
        }

        val baseUrl = removeQueryParams(videoInfo.tvDeepLinkUrl)
        Logger.d(TAG, "Updated videoInfo id from empty to: $baseUrl")

        
        // The original object is left untouched. Links that differ only in query or fragment end
        // up with the same id.
        return videoInfo.copy(id = baseUrl)
    }
    
    /**
     * Append UTM parameter to tvDeepLinkUrl based on provider and screen type
     * 
     * @param url The TV deep link URL to enhance
     * @param provider The content provider (only Plex supports UTM tracking)
     * @param screenType The screen type for determining UTM source
     * @return The URL with UTM parameter appended (or original URL if conditions not met)
     */
    fun appendUTMParameterToUrl(
        url: String, 
        provider: TPlayVideoInfo.Provider?,
        screenType: ScreenType?
    ): String {
        // Only Plex provider supports UTM tracking
        if (provider != TPlayVideoInfo.Provider.PLEX) {
            Logger.d(TAG, "Skipping UTM params - not a Plex provider")
            return url
        }

        // Get UTM source based on ScreenType
        val utmSource = getUTMSourceFromScreenType(screenType)
        // Reached for a null screenType or an unrecognized type name. The url comes back
        // unchanged.
        if (utmSource == null) {
            Logger.w(TAG, "Could not determine UTM source for screenType: ${screenType?.typeName}")
            return url
        }

        // Append UTM source parameter to deep link
        val updatedUrl = appendUTMParameter(url, utmSource)
        Logger.d(TAG, "Updated URL with UTM: $updatedUrl")
        
        return updatedUrl
    }

    /**
     * Removes query parameters from a URL to create a base identifier
     * e.g., "media://video/movie/xyz123?utm_source=belsario&year=2024" -> "media://video/movie/xyz123"
     */
    private fun removeQueryParams(url: String): String {
        return try {
            val uri = Uri.parse(url)
            // Build URI without query parameters
            Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        } catch (e: Exception) {
            Logger.e(TAG, "Error removing query params from URL: $url", e)
            url // Return original URL if parsing fails
        }
    }

    /**
     * Maps ScreenType name to UTM source string
     */
    private fun getUTMSourceFromScreenType(screenType: ScreenType?): String? {
        val typeName = screenType?.typeName?.lowercase()
        Logger.d(TAG, "ScreenType typeName: $typeName")

        // These are case-insensitive substring checks tried in this order, so a name containing
        // both "samsungtv_tizen" and "roku" maps to the first match.
        return when {
            typeName?.contains("samsungtv_tizen") == true -> "samsung-belsario"
            typeName?.contains("roku") == true -> "roku-belsario"
            typeName?.contains("firetv") == true -> "firetv-belsario"
            else -> {
                Logger.w(TAG, "Unknown screen type for UTM mapping - typeName: $typeName")
                null
            }
        }
    }

    /**
     * Appends a UTM source parameter to the provided URL
     */
    private fun appendUTMParameter(url: String, utmSource: String): String {
        return try {
            val uri = Uri.parse(url)
            val separator = if (uri.query.isNullOrEmpty()) "?" else "&"
            "$url${separator}utm_source=$utmSource"
        } catch (e: Exception) {
            Logger.e(TAG, "Error appending UTM parameter to URL: $url", e)
            url // Return original URL if appending fails
        }
    }
}

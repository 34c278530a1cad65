package tv.belsario.tplay

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.utils.Logger

/**
 * KochavaManager - Handles Kochava attribution requests for content with provider-specific configurations
 *
 * This manager:
 * - Checks if Kochava is enabled based on VideoInfo.Provider and DeviceType
 * - Makes GET requests to Kochava control endpoint
 * - Runs requests on the IO dispatcher and logs their timing
 */
class KochavaManager(private val context: Context) {

    companion object {
        private const val TAG = "VZBTPLAY::KochavaManager"
        private const val BASE_KOCHAVA_URL = "https://control.kochava.com/v1/cpi/click"

        /**
         * Configuration mapping per provider and device type
         */
        private val KOCHAVA_CONFIG = mapOf(
            TPlayVideoInfo.Provider.PLEX to mapOf(
                HomeDeviceType.ROKU to KochavaConfig(
                    campaignId = "YOUR_KOCHAVA_ROKU_CAMPAIGN_ID",
                    networkId = "15914"
                ),
                HomeDeviceType.FIRE_TV to KochavaConfig(
                    campaignId = "YOUR_KOCHAVA_ANDROID_CAMPAIGN_ID",
                    networkId = "15914"
                )
            )
        )
    }

    /**
     * Configuration data class for Kochava parameters per provider-device combination
     */
    data class KochavaConfig(
        val campaignId: String,
        val networkId: String,
        val pbr: String = "1"
    )

    /**
     * Make Kochava attribution request if enabled for this provider and device type
     * Includes timing logs to monitor performance impact
     */
    suspend fun makeAttributionRequest(
        provider: TPlayVideoInfo.Provider,
        device: HomeDevice,
        siteId: String? = null
    ): Unit = withContext(Dispatchers.IO) {
        /**
         * Taken before any check, so the duration logged in the catch below covers config lookup
         * and URL building as well as the request.
         */
        val startTime = System.currentTimeMillis()
        try {
            // A provider with no entry at all returns quietly at debug level. A provider that is
            // present but lacks this device type reaches the warning below instead.
            if (!isKochavaEnabledForProvider(provider)) {
                Logger.d(TAG, "[${getCurrentTimestamp()}] Kochava attribution not enabled for provider: $provider")
                return@withContext
            }

            // Get device type and corresponding config for this provider
            val deviceType = device.deviceType
            // Null when either the provider or this device type has no entry.
            val config = getKochavaConfig(provider, deviceType)

            if (config == null) {
                Logger.w(TAG, "[${getCurrentTimestamp()}] No Kochava configuration found for provider: $provider, device type: $deviceType")
                return@withContext
            }
            // Build Kochava URL with required parameters
            val url = buildKochavaUrl(config, device.deviceId, siteId)
            Logger.i(TAG, "[${getCurrentTimestamp()}] Making Kochava attribution request for device: ${device.friendlyName} (${deviceType}), provider: $provider")
            Logger.d(TAG, "[${getCurrentTimestamp()}] Kochava URL: $url")

            // False on an IOException or a non-2xx code. Any other exception lands in the catch
            // below, which logs it with the elapsed time and does not rethrow.
            val requestSuccess = performHttpRequest(url)

            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime

            if (requestSuccess) {
                Logger.i(TAG, "[${getCurrentTimestamp()}] Kochava attribution request completed successfully in ${duration}ms - Device: ${device.friendlyName}")
            } else {
                Logger.w(TAG, "[${getCurrentTimestamp()}] Kochava attribution request failed in ${duration}ms - Device: ${device.friendlyName}")
            }

        } catch (e: Exception) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            Logger.e(TAG, "[${getCurrentTimestamp()}] Exception during Kochava attribution request in ${duration}ms - Device: ${device.friendlyName}", e)
        }
    }

    /**
     * Check if Kochava is enabled for this provider (any device type)
     */
    private fun isKochavaEnabledForProvider(provider: TPlayVideoInfo.Provider): Boolean {
        // If provider exists in our config, it's enabled
        return KOCHAVA_CONFIG.containsKey(provider)
    }

    /**
     * Get Kochava configuration for a specific provider and device type
     */
    private fun getKochavaConfig(provider: TPlayVideoInfo.Provider, deviceType: HomeDeviceType): KochavaConfig? {
        return KOCHAVA_CONFIG[provider]?.get(deviceType)
    }

    /**
     * Build the complete Kochava URL with required parameters
     */
    private fun buildKochavaUrl(config: KochavaConfig, deviceId: String, siteId: String?): String {
        val urlBuilder = StringBuilder(BASE_KOCHAVA_URL)

        // Add required query parameters
        urlBuilder.append("?campaign_id=${config.campaignId}")
        // campaignId, networkId and pbr are appended unencoded, so they must already be URL-safe.
        // deviceId and siteId are encoded.
        urlBuilder.append("&network_id=${config.networkId}")
        urlBuilder.append("&pbr=${config.pbr}")
        urlBuilder.append("&device_id=${URLEncoder.encode(deviceId, "UTF-8")}")

        // Add optional metadata parameters if available
        if (!siteId.isNullOrBlank()) {
            // Only reached for a non-blank siteId. Null or blank omits site_id entirely.
            urlBuilder.append("&site_id=${URLEncoder.encode(siteId, "UTF-8")}")
        }

        // For example, campaignId "c1", networkId "n" and deviceId "a b" with no siteId give
        // "...click?campaign_id=c1&network_id=n&pbr=1&device_id=a+b".
        return urlBuilder.toString()
    }

    /**
     * Perform the actual HTTP GET request
     * Returns true if request was successful (2xx response), false otherwise
     */
    private suspend fun performHttpRequest(url: String): Boolean = withContext(Dispatchers.IO) {
        // Declared outside try so finally can disconnect it. It stays null if URL parsing or
        // openConnection throws.
        var connection: HttpURLConnection? = null
        val appUid = Process.myUid() // App UID, used as the traffic stats tag
        try {
            TrafficStats.setThreadStatsTag(appUid)
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Each limit is 10 s, so a stalled request can take about 20 s before a
                // SocketTimeoutException, an IOException, returns false.
                connectTimeout = 10000 // 10 seconds
                readTimeout = 10000 // 10 seconds
                setRequestProperty("User-Agent", "BelsarioTPlay-Android")
            }
            // Reading the code sends the request and blocks until headers arrive.
            val responseCode = connection.responseCode
            Logger.d(TAG, "Kochava request response code: $responseCode")

            // Consider 2xx status codes as success
            return@withContext responseCode in 200..299

        } catch (e: IOException) {
            Logger.e(TAG, "Error performing Kochava HTTP request", e)
            return@withContext false
        } finally {
            // Runs on every exit path, including exceptions not caught here.
            connection?.disconnect()
        }
    }

    /**
     * Get current timestamp for logging
     */
    private fun getCurrentTimestamp(): String {
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe and
        // this runs on IO dispatcher threads.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
    }
}

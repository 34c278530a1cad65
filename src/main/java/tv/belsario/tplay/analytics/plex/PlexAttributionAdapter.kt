package tv.belsario.tplay.analytics.plex

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsEvent
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsListener
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.utils.Logger

/**
 * PlexAttributionAdapter - Bridge for Belsario TPlay Analytics to Plex Attribution
 *
 * Sends a GET request to Plex attribution endpoint when TV or Mobile is selected.
 *
 * Usage:
 *   // For TMobile/Belsario:
 *   PlexAttributionAdapter(PlexAttributionAdapter.Config.tmobileBelsario())
 *
 *   // For custom integrations:
 *   PlexAttributionAdapter(PlexAttributionAdapter.Config.custom(
 *       apiKey = "your-api-key",
 *       campaignName = "your_campaign",
 *       campaignId = "your_campaign_id",
 *       adType = "your_ad_type",
 *       product = "your_product"  // optional, defaults to "belsario"
 *   ))
 */
class PlexAttributionAdapter(
    private val config: Config
) : BelsarioTPlayAnalyticsListener {

    /**
     * Configuration for Plex Attribution requests.
     *
     * @property product The product parameter (typically "belsario")
     * @property apiKey The API key for authentication
     * @property campaignName The campaign name
     * @property campaignId The campaign ID
     * @property adType The ad type identifier
     */
    data class Config(
        val product: String,
        val apiKey: String,
        val campaignName: String,
        val campaignId: String,
        val adType: String
    ) {
        companion object {
            /**
             * Pre-configured settings for TMobile/Belsario integration.
             */
            @JvmStatic
            fun tmobileBelsario(): Config = Config(
                product = "belsario",
                apiKey = "YOUR_PLEX_API_KEY",
                campaignName = "tmobile_belsario",
                campaignId = "tmobile_belsario",
                adType = "tmobile_belsario"
            )

            /**
             * Create custom settings for other integrations.
             *
             * @param apiKey The API key for authentication
             * @param campaignName The campaign name
             * @param campaignId The campaign ID
             * @param adType The ad type identifier
             * @param product Optional product parameter (defaults to "belsario")
             */
            @JvmStatic
            @JvmOverloads
            fun custom(
                apiKey: String,
                campaignName: String,
                campaignId: String,
                adType: String,
                product: String = "belsario"
            ): Config = Config(
                product = product,
                apiKey = apiKey,
                campaignName = campaignName,
                campaignId = campaignId,
                adType = adType
            )
        }
    }

    companion object {
        private const val TAG = "VZBTPLAY::PlexAttribution"
        private const val BASE_URL = "https://plex.adsmeasurement.com/v1/click"
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val READ_TIMEOUT_MS = 10000
    }

    init {
        // Each adapter registers itself on construction, so creating an instance is enough to
        // start sending attribution requests.
        BelsarioTPlayAnalyticsManager.getInstance().addListener(this)
    }

    override fun onEvent(event: BelsarioTPlayAnalyticsEvent) {
        when (event) {
            is BelsarioTPlayAnalyticsEvent.UserSelection.TVSelected -> {
                // A blank friendly name becomes "unknown". The name only appears in log lines and
                // is never sent in the URL.
                val deviceName = event.device.friendlyName.ifBlank { "unknown" }
                // The request runs on Dispatchers.IO, so onEvent returns before the HTTP call
                // ends, and the result is only logged.
                CoroutineScope(Dispatchers.IO).launch {
                    fireAttributionRequest("tv", deviceName)
                }
            }

            is BelsarioTPlayAnalyticsEvent.UserSelection.MobileSelected -> {
                CoroutineScope(Dispatchers.IO).launch {
                    fireAttributionRequest("mobile", "phone")
                }
            }

            else -> { /* Ignore other events */
            }
        }
    }

    /**
     * Catching Exception here keeps any failure from escaping the launched coroutine, so it is
     * logged instead.
     */
    private suspend fun fireAttributionRequest(deviceType: String, deviceName: String) =
        withContext(Dispatchers.IO) {
            val timestamp = getCurrentTimestamp()
            // Duration covers URL building and the whole HTTP exchange. For example, a start of
            // 1000 and an end of 1120 logs 120ms.
            val startTime = System.currentTimeMillis()

            Logger.i(TAG, "[${timestamp}] Firing attribution request for $deviceType - $deviceName")

            try {
                val url = buildUrl(deviceType)
                Logger.d(TAG, "[${timestamp}] Attribution URL: $url")

                val success = performHttpRequest(url)
                val duration = System.currentTimeMillis() - startTime

                if (success) {
                    Logger.i(
                        TAG,
                        "[${timestamp}] Attribution request completed successfully in ${duration}ms"
                    )
                } else {
                    Logger.w(TAG, "[${timestamp}] Attribution request failed in ${duration}ms")
                }
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                Logger.e(
                    TAG,
                    "[${timestamp}] Attribution request error in ${duration}ms: ${e.message}",
                    e
                )
            }
        }

    /**
     * Parameters are appended in a fixed order with values exactly as stored, e.g.
     * BASE_URL?product=belsario&api_key=...&campaign_name=...&campaign_id=...&ad_type=...&device_type=tv.
     */
    private fun buildUrl(deviceType: String): String {
        val sb = StringBuilder()
        sb.append(BASE_URL)
        sb.append("?product=${config.product}")
        sb.append("&api_key=${config.apiKey}")
        sb.append("&campaign_name=${config.campaignName}")
        sb.append("&campaign_id=${config.campaignId}")
        sb.append("&ad_type=${config.adType}")
        sb.append("&device_type=$deviceType")
        return sb.toString()
    }

    private suspend fun performHttpRequest(urlString: String): Boolean = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("User-Agent", "BelsarioTPlay-Android")

            // Reading responseCode sends the request and blocks until headers arrive. The body is
            // never read. Connect and read each time out after 10 s, so a stalled server can hold
            // the call about 20 s.
            val responseCode = connection.responseCode
            Logger.d(TAG, "Attribution response code: $responseCode")

            // Only 2xx counts as success, so 3xx, 4xx and 5xx all return false.
            responseCode in 200..299
        } catch (e: IOException) {
            Logger.e(TAG, "HTTP request error: ${e.message}", e)
            false
        } finally {
            // Runs on every path and releases the connection whether or not the request succeeded.
            connection?.disconnect()
        }
    }

    private fun getCurrentTimestamp(): String {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and requests can
        // run at the same time on IO threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return formatter.format(Date())
    }
}

/*
 * Forwards in-process metrics broadcasts about app launch failures to the analytics manager as TV
 * connection failures. register() attaches the receiver to LocalBroadcastManager for one action,
 * and unregister() detaches it. A flag keeps repeated calls to either method from acting twice.
 * onReceive parses the event's JSON string extra and passes APP_LAUNCH_FAILURE events on to
 * handleConnectionFailure. That method builds a HomeDevice from the screen attributes and uses the
 * failure value as the error message. Errors are logged and swallowed at each stage, so a bad
 * broadcast never escapes the receiver.
 */
package tv.belsario.tplay.continuity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.metrics.MetricsEvent
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.utils.Logger

/**
 * Listener for TPlay-specific metrics events.
 * Listens for app launch failure events and sends them to TPlay's analytics manager.
 */
class TPlayMetricsEventListener(private val context: Context) : BroadcastReceiver() {
    private val tag = "VZBTPLAY::MetricsEventListener"

    /**
     * Repeated register() calls add no duplicate registration. unregister() does nothing unless
     * the receiver is currently registered.
     */
    private var isRegistered = false

    fun register() {
        if (!isRegistered) {
            val filter = IntentFilter("tv.belsario.METRICS_EVENT_NOTIFICATION")
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
            isRegistered = true
            Logger.i(tag, "Registered metrics event listener")
        }
    }

    fun unregister() {
        if (isRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            isRegistered = false
            Logger.i(tag, "Unregistered metrics event listener")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent also returns here, because intent?.action is then null and does not equal
        // the action string.
        if (intent?.action != "tv.belsario.METRICS_EVENT_NOTIFICATION") {
            return
        }

        try {
            // A missing extra gives null and an empty one gives "". Both are logged as a warning
            // and dropped.
            val attributesJson = intent.getStringExtra("tv.belsario.EXTRA.METRICS_EVENT")
            if (attributesJson.isNullOrEmpty()) {
                Logger.w(tag, "Received metrics notification with empty attributes")
                return
            }

            // Malformed JSON makes this constructor throw JSONException, which the catch below
            // logs.
            val attributes = JSONObject(attributesJson)
            // optString returns "" when the key is absent, so the emptiness check below also
            // catches a missing event name.
            val eventName = attributes.optString("EVENT")
            
            if (eventName.isNullOrEmpty()) {
                Logger.w(tag, "Received metrics notification without event name")
                return
            }

            Logger.d(tag, "Received metrics event: $eventName")

            // Handle APP_LAUNCH_FAILURE events
            if (eventName == MetricsEvent.APP_LAUNCH_FAILURE.name) {
                handleConnectionFailure(attributes)
            }

        } catch (e: Exception) {
            Logger.e(tag, "Error processing metrics notification", e)
        }
    }

    /**
     * Handles APP_LAUNCH_FAILURE metrics event.
     * Extracts device information and error details, then calls TPlay's analytics.
     */
    private fun handleConnectionFailure(attributes: JSONObject) {
        // This method has its own try block, so a failure while building the device or calling
        // analytics is logged separately from parse errors in onReceive.
        try {
            Logger.d(tag, "Processing connection failure event with attributes: $attributes")

            // Extract device information using constants
            val device = createDeviceFromAttributes(attributes)
            // The fallback "Unknown Error" applies when the failure key is absent.
            val errorMessage = attributes.optString(KEY_FAILURE_VALUE, "Unknown Error")

            // Call TPlay's analytics manager
            BelsarioTPlayAnalyticsManager.getInstance().onTVConnectionFailed(device, errorMessage)

        } catch (e: Exception) {
            Logger.e(tag, "Error handling connection failure", e)
        }
    }

    /**
     * Constants for metrics event attribute keys.
     */
    companion object {
        /**
         * These keys name the fields read from the event JSON when it is turned into a HomeDevice
         * and error message.
         */
        private const val KEY_SCREEN_DEVICE_ID = "SCREEN_DEVICE_ID"
        private const val KEY_SCREEN_FRIENDLY_NAME = "SCREEN_FRIENDLY_NAME"
        private const val KEY_SCREEN_MANUFACTURER = "SCREEN_MANUFACTURER"
        private const val KEY_SCREEN_MODEL_NAME = "SCREEN_MODEL_NAME"
        private const val KEY_SCREEN_MODEL_NUMBER = "SCREEN_MODEL_NUMBER"
        private const val KEY_SCREEN_DEVICE_TYPE = "SCREEN_DEVICE_TYPE"
        private const val KEY_FAILURE_VALUE = "FAILURE_VALUE"
    }

    /**
     * Creates a HomeDevice from the metrics attributes using constants.
     * 
     * @param attributes The JSON attributes from the metrics event
     * @return HomeDevice instance, with defaults for missing fields
     */
    private fun createDeviceFromAttributes(attributes: JSONObject): HomeDevice {
        // The device ID defaults to an empty string, while every other text field defaults to
        // "Unknown".
        val deviceId = attributes.optString(KEY_SCREEN_DEVICE_ID, "")
        val friendlyName = attributes.optString(KEY_SCREEN_FRIENDLY_NAME, "Unknown")
        val manufacturer = attributes.optString(KEY_SCREEN_MANUFACTURER, "Unknown")
        val modelName = attributes.optString(KEY_SCREEN_MODEL_NAME, "Unknown")
        val modelNumber = attributes.optString(KEY_SCREEN_MODEL_NUMBER, "Unknown")
        val deviceType = attributes.optString(KEY_SCREEN_DEVICE_TYPE, "Unknown")

        // Uppercasing makes the match case-insensitive, so a lowercase form of a listed string
        // still maps to its type. Any other value, including the "Unknown" default, maps to
        // HomeDeviceType.UNKNOWN.
        val homeDeviceType = when (deviceType.uppercase()) {
            "SAMSUNG" -> HomeDeviceType.SAMSUNG_TIZEN
            "ROKU" -> HomeDeviceType.ROKU
            "FIRETV" -> HomeDeviceType.FIRE_TV
            else -> HomeDeviceType.UNKNOWN
        }

        // The arguments are positional, with model name and number placed before manufacturer.
        // Reordering them could silently swap the string fields.
        return HomeDevice(deviceId, friendlyName, modelName, modelNumber, manufacturer, homeDeviceType)
    }
}

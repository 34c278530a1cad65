/*
 * Acts as the SDK's single entry point: it builds its components once per process and then passes
 * video start requests to a PlaybackFlowCoordinator. `init` must run before `getInstance`. Within
 * `initializeSDK` the order matters. `initializeBelsarioSDK` assigns `continuityManager` before
 * the coordinator is built with it, so moving that call later would hand the coordinator null.
 * Configuration loading starts on an IO coroutine and is not awaited, so `init` returns before any
 * config has been read.
 */
package tv.belsario.tplay

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import tv.belsario.api.ISDKStartCallback
import tv.belsario.api.BelsarioContext
import tv.belsario.api.BelsarioOptions
import tv.belsario.tplay.analytics.plex.PlexAttributionAdapter
import tv.belsario.tplay.config.ConfigManager
import tv.belsario.tplay.continuity.SmartPlayAdapter
import tv.belsario.tplay.continuity.BelsarioContinuityManager
import tv.belsario.tplay.continuity.session.SessionStateMonitor
import tv.belsario.tplay.playback.PlaybackFlowCoordinator
import tv.belsario.tplay.ui.dialogs.DialogCoordinator
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Main SDK entry point
 */
class BelsarioTPlay private constructor() {
    private val TAG = "VZBTPLAY::BelsarioTPlay"


    // Core components - kotlin init
    lateinit var configManager: ConfigManager
        private set
    /**
     * The coordinator keeps the reference it was given at construction, so assigning a new manager
     * here later does not reach it.
     */
    var continuityManager: BelsarioContinuityManager? = null

    /**
     * Assigned only inside `initializeSDK`. The instance is published only after that finishes, so
     * callers going through `getInstance` always see these set.
     */
    private lateinit var sessionStateMonitor: SessionStateMonitor
    private lateinit var playbackFlowCoordinator: PlaybackFlowCoordinator
    
    companion object {
        /**
         * Volatile, so a thread calling `getInstance` without the lock still sees the instance
         * written inside `init`'s synchronized block.
         */
        @Volatile
        private var instance: BelsarioTPlay? = null
        private var isInitialized = false
        
        /**
         * Get the singleton instance. Must call init() first.
         */
        @JvmStatic
        fun getInstance(): BelsarioTPlay {
            // Throws until `init` has finished building the instance.
            return instance ?: throw IllegalStateException(
                "BelsarioTPlay must be initialized first. Call BelsarioTPlay.init(application, appId, options)"
            )
        }
        
        /**
         * Initialize the SDK
         */
        @JvmStatic
        fun init(application: Application, appId: String, options: BelsarioTPlayOptions = BelsarioTPlayOptions()) {
            // The unlocked check skips the lock once the SDK is set up. The second check inside
            // the lock stops two concurrent first callers from both building an instance.
            if (!isInitialized) {
                synchronized(this) {
                    if (!isInitialized) {
                        // The flag is set before construction. If `initializeSDK` throws, the flag
                        // stays true and `instance` stays null, so later `init` calls do nothing
                        // and `getInstance` keeps throwing.
                        isInitialized = true
                        // `instance` is assigned only after `apply` returns, so no caller can
                        // obtain a half-initialized object.
                        instance = BelsarioTPlay().apply {
                            initializeSDK(application, appId, options)
                        }
                    }
                }
            }
        }
    }
    
    private fun initializeSDK(application: Application, appId: String, options: BelsarioTPlayOptions) {
        Logger.d(TAG, "Initializing BelsarioTPlay SDK")

        // Components get the Application context, which lives as long as the process.
        val context = application.applicationContext

        // Initialize core components
        configManager = ConfigManager(context)

        // Initialize Belsario SDK
        initializeBelsarioSDK(application, appId, options)
        
        // Initialize UI components
        val dialogCoordinator = DialogCoordinator.getInstance()
        
        // Initialize session monitoring
        sessionStateMonitor = SessionStateMonitor()

        val belsarioContext = BelsarioContext.getInstance()
        val homeFlows = belsarioContext.getHomeFlows()
        
        // Initialize playback flow coordinator with all required parameters
        playbackFlowCoordinator = PlaybackFlowCoordinator(
            homeFlows,
            sessionStateMonitor,
            dialogCoordinator,
            continuityManager,
            options
        )

        // Setup attribution adapters
        setupPlexAttribution()

        // Runs in the background. `init` does not wait for it, so code that reads `configManager`
        // right after `init` may see it before `load` has completed.
        loadConfigurationsAsync()

        Logger.d(TAG, "BelsarioTPlay SDK initialized successfully")
    }

    private fun initializeBelsarioSDK(application: Application, appId: String, options: BelsarioTPlayOptions) {

        continuityManager = BelsarioContinuityManager.getInstance()
        continuityManager?.initialize(
            application,
            SmartPlayAdapter(application.applicationContext),
            options
        )
        // Initialize Belsario SDK
        continuityManager?.handleSDKStart(application.applicationContext, appId,  BelsarioOptions.Builder()
                .build(),
        false, object :  ISDKStartCallback<Unit> {
            // Both callbacks only log. A failed SDK start does not stop initialization, and the
            // coordinator is still created.
            override fun onSuccess() {
                Logger.d(TAG, "Belsario SDK started successfully with app ID: $appId")

            }
            override fun onFailure(error: BelsarioError) {
                Logger.e(TAG, "Failed to start Belsario SDK: ${error.message}")
            }
        })
    }
    
    private fun loadConfigurationsAsync() {
        // Off the main thread: each config file is downloaded, or read from its bundled copy.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Any exception is caught and logged, so a failed load leaves the coroutine
                // finished without crashing. The scope is not retained, so this job cannot be
                // cancelled from here.
                configManager.load()
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to load configurations", e)
            }
        }
    }
    
    /**
     * Start video playback
     */
    suspend fun startVideo(
        activityContext: Context,  // Use Activity context for proper UI presentation
        videoInfo: TPlayVideoInfo
    ): StartVideoResult {
        return playbackFlowCoordinator.startVideo(activityContext, videoInfo)
    }
    
    
    /**
     * Clear subscriber ID
     */
    fun clearSubscriberId() {
        try {
            // Clears the ID by overwriting the `subscriber_id` custom event attribute instead of
            // removing the key.
            val attributes = mutableMapOf<String, Any?>(
                "subscriber_id" to ""
            )
            
            val belsarioContext = BelsarioContext.getInstance()
            belsarioContext.addCustomEventAttributes(JSONObject(attributes))
            
            Logger.i(TAG, "Subscriber ID cleared")
            
        } catch (e: Exception) {
            // Errors are logged and swallowed, so the caller gets no signal that clearing failed.
            Logger.e(TAG, "Error clearing subscriber ID", e)
        }
    }

    /**
     * Setup Plex attribution adapter
     */
    private fun setupPlexAttribution() {
        // Setup failures are logged and do not abort SDK initialization.
        try {
            val config = PlexAttributionAdapter.Config.tmobileBelsario()
            PlexAttributionAdapter(config)
            Logger.d(TAG, "Plex attribution enabled")
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to setup Plex attribution", e)
        }
    }
}

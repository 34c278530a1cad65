/*
 * Owns the process-wide setup and start sequence of the underlying SDK for T-Play. initialize must
 * run first: it stores the application and adapter, enables verbose logging in debug mode,
 * initialises the SDK context, registers metrics, connects device discovery to the open dialogs,
 * and installs the ad plugin with its layout rules. handleSDKStart then starts the SDK for an app
 * id, or returns at once when that id has already started. startSdk stops any running session and
 * starts afresh under a five-second timeout, reporting through the callback. currentAppId and
 * isBelsarioSDKStarted are the shared state that decides whether a start can be skipped.
 */
package tv.belsario.tplay.continuity

import android.app.Application
import android.content.Context
import android.os.Handler
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import tv.belsario.api.ISDKStartCallback
import tv.belsario.api.ISmartPlayAdapter
import tv.belsario.api.BelsarioContext
import tv.belsario.api.BelsarioOptions
import tv.belsario.api.plugin.player.LayoutAction
import tv.belsario.api.plugin.player.LayoutRule
import tv.belsario.api.plugin.player.PlayerCardPluginEvent
import tv.belsario.api.plugin.player.PlayerCardPluginViewType
import tv.belsario.api.session.SessionStateListener
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.tplay.BelsarioTPlayOptions
import tv.belsario.tplay.adPlugin.AdPlugin
import tv.belsario.tplay.continuity.discovery.DeviceDiscovery
import tv.belsario.tplay.ui.dialogs.DialogCoordinator
import tv.belsario.tplay.ui.dialogs.LoadingDialog
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * The private constructor forces every caller through getInstance, so discovery, the adapter and
 * the start state are shared by the whole process.
 */
class BelsarioContinuityManager private constructor() {
    /**
     * Stored by initialize; a null value means defaults, and debugMode is read only there.
     */
    private var belsarioTPlayOptions: BelsarioTPlayOptions? = null

    /**
     * Set once in initialize and used there for SDK init and for the metrics listener.
     */
    private lateinit var application: Application
    internal lateinit var smartPlayAdapter: ISmartPlayAdapter

    /**
     * True together with currentAppId means a start for that id completed; the two are always
     * written together, in onSuccess and in callOnFailure.
     */
    internal var isBelsarioSDKStarted = false
    internal var currentAppId: String? = null

    /**
     * One discovery per process; getDevices reads its current list, which only has meaning after
     * initialize has set it up.
     */
    private val deviceDiscovery = DeviceDiscovery()

    companion object {
        private const val TAG = "VZBTPLAY::BelsarioSdkManager"
        @Volatile
        private var instance: BelsarioContinuityManager? = null

        fun getInstance(): BelsarioContinuityManager {
            // Double-checked locking: the @Volatile read skips the lock once the instance exists,
            // and the second check inside the lock keeps two racing threads from building two
            // managers.
            return instance ?: synchronized(this) {
                instance ?: BelsarioContinuityManager().also { instance = it }
            }
        }
    }

    /**
     * Must run before handleSDKStart, because startSdk reads the lateinit smartPlayAdapter and
     * would otherwise throw UninitializedPropertyAccessException.
     */
    fun initialize(
        application: Application,
        smartPlayAdapter: ISmartPlayAdapter,
        belsarioTPlayOptions: BelsarioTPlayOptions?
    ) {
        this.application = application
        this.smartPlayAdapter = smartPlayAdapter
        this.belsarioTPlayOptions = belsarioTPlayOptions

        // Verbose logging is switched on before init so that init's own output is logged too.
        if (belsarioTPlayOptions?.debugMode == true) {
            Logger.d(TAG, "Enabling verbose logging")
            BelsarioContext.getInstance().enableVerboseLogging()
        }
        Logger.d(TAG, "Initializing Belsario SDK")
        BelsarioContext.getInstance().init(application)
        // The listener receives the application context, so it holds no activity.
        TPlayMetricsEventListener(application.applicationContext).register()
        // Discovery needs the SDK's HomeDiscovery, which exists once init has run. A changed list
        // refreshes whichever device dialog is open.
        deviceDiscovery.initialize()
        deviceDiscovery.addUpdateCallback(object : DeviceDiscovery.UpdateCallback {
            override fun onDevicesUpdated(devices: List<HomeDevice>, hasChanged: Boolean) {
                if (hasChanged) {
                    DialogCoordinator.getInstance().updateDeviceSelectionDialog(devices)
                    DialogCoordinator.getInstance().updateCastIconDialog(devices)
                }
            }
        })
        // The rules name views by string id, so the ad plugin's id and core_player must match the
        // strings used in createRules exactly, or no rule will fire.
        BelsarioContext.getInstance().playerCardPluginManager.apply {
            register(AdPlugin())
            configure(createRules())
        }
    }

    /**
     * Delegates to discovery and returns whatever list it currently holds.
     */
    fun getDevices(): List<HomeDevice> = deviceDiscovery.getDevices()

    /**
     * Show and Hide fire on every ready or not-ready event, but the two tap rules fire only when
     * the tapped view is MINI, so tapping the large view does nothing and tapping the mini view
     * swaps the two.
     */
    private fun createRules(): List<LayoutRule> {
        // Each condition lambda gets two arguments, the second being the current map from view id
        // to view type. For example, after Ad Show the ad is FULL_MINUS_MINI and core_player is
        // MINI. Tapping core_player passes its condition and swaps them. Tapping the now-minimized
        // ad then swaps them back. Ad Hide names only core_player.
        return listOf(
            /*
             * RULE: Ad Show
             *
             * When the ad plugin is ready to show, the ad takes the
             * full-minus-mini view and the core player is minimized.
             */
            LayoutRule(
                "Ad Show",
                PlayerCardPluginEvent.OnReadyToShow("com.belsario.demo.ad"),
                { _, _ -> true },
                listOf(
                    LayoutAction(
                        "com.belsario.demo.ad",
                        PlayerCardPluginViewType.FULL_MINUS_MINI
                    ),
                    LayoutAction(
                        "core_player",
                        PlayerCardPluginViewType.MINI
                    )
                )
            ),

            /*
             * RULE: Ad Hide
             *
             * When the ad plugin is not ready to show, the core player
             * is expanded to full screen again.
             */
            LayoutRule(
                "Ad Hide",
                PlayerCardPluginEvent.OnNotReadyToShow("com.belsario.demo.ad"),
                { _, _ ->  true },
                listOf(
                    LayoutAction(
                        "core_player",
                        PlayerCardPluginViewType.FULL
                    )
                )
            ),

            /*
             * RULE: Core Player Expand
             *
             * When the minimized core player is tapped, it takes the
             * full-minus-mini view and the ad is minimized.
             */
            LayoutRule(
                "Core Player Expand",
                PlayerCardPluginEvent.OnViewTapped("core_player"),
                { _, layout ->
                    layout["core_player"] == PlayerCardPluginViewType.MINI
                },
                listOf(
                    LayoutAction(
                        "core_player",
                        PlayerCardPluginViewType.FULL_MINUS_MINI
                    ),
                    LayoutAction(
                        "com.belsario.demo.ad",
                        PlayerCardPluginViewType.MINI
                    )
                )
            ),

            /*
             * RULE: Ad Expand
             *
             * When the minimized ad is tapped, it takes the
             * full-minus-mini view and the core player is minimized.
             */
            LayoutRule(
                "Ad Expand",
                PlayerCardPluginEvent.OnViewTapped("com.belsario.demo.ad"),
                { _, layout ->
                    layout["com.belsario.demo.ad"] == PlayerCardPluginViewType.MINI
                },
                listOf(
                    LayoutAction(
                        "com.belsario.demo.ad",
                        PlayerCardPluginViewType.FULL_MINUS_MINI
                    ),
                    LayoutAction(
                        "core_player",
                        PlayerCardPluginViewType.MINI
                    )
                )
            )
        )
    }

    /**
     * Starts the SDK for an app id. belsarioOptions defaults to a freshly built options object,
     * and the loading dialog is shown unless the caller opts out. The callback is invoked either
     * before this method returns, for an already started id, or later, when the start coroutine
     * finishes.
     */
    fun handleSDKStart(
        context: Context,
        appId: String,
        belsarioOptions: BelsarioOptions = BelsarioOptions.Builder().build(),
        showLoadingDialog: Boolean = true,
        callback: ISDKStartCallback<Unit>
    ) {
        // Only the same appId with a completed start is skipped; a different appId, or a state
        // cleared by callOnFailure, restarts the SDK fully.
        if (appId == currentAppId && isBelsarioSDKStarted) {
            Logger.d(TAG, "Belsario SDK already started with appId: $appId")
            // Here success is reported synchronously, before handleSDKStart returns, unlike the
            // coroutine path.
            callback.onSuccess()
            return
        }
        Logger.d(TAG, "Starting Belsario SDK with appId: $appId")
        startSdk(context, appId, belsarioOptions, showLoadingDialog, callback)
    }

    /**
     * Runs the whole restart inside one main-thread coroutine; the options default here is never
     * used, because handleSDKStart always passes its own.
     */
    private fun startSdk(
        context: Context,
        appId: String,
        belsarioOptions: BelsarioOptions = BelsarioOptions.Builder().build(),
        showLoadingDialog: Boolean,
        callback: ISDKStartCallback<Unit>
    ) {
        // Every path dismisses the dialog, either in the success runnable or in callOnFailure.
        val loadingDialog = if (showLoadingDialog) {
            // Shown before the coroutine is launched, so it appears immediately.
            LoadingDialog(context).apply { show() }
        } else null

        // Main dispatcher, so the failure reporting and dialog dismissal in the catch blocks run
        // on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // TimeoutCancellationException is itself an Exception, so this catch must stay
                // ahead of the generic one or timeouts would be reported with the timeout's own
                // message.
                withTimeout(5000) { // 5 seconds timeout
                    // Bridges the callback API into the coroutine. The coroutine continues only
                    // when the continuation is resumed by success, by failure or by a thrown
                    // exception, or is cancelled by the timeout.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        try {
                            BelsarioContext.getInstance().apply {
                                sessionManager?.removeSessionStateListener(object :
                                    SessionStateListener {
                                    override fun onSessionStateChanged(state: Int) {
                                    }
                                })
                                // Any current session is disconnected and the SDK stopped before
                                // start, so the restart with the new appId begins from a clean
                                // state.
                                sessionManager?.disconnectSession()
                                this.stop()
                                this.start(appId, smartPlayAdapter, belsarioOptions, object :
                                    ISDKStartCallback<Unit> {
                                    override fun onSuccess() {
                                        Logger.d(TAG, "Belsario SDK started successfully with appId: $appId")
                                        // The state flags are set at once, but the caller hears of
                                        // success only 500 ms later, in the posted runnable.
                                        currentAppId = appId
                                        isBelsarioSDKStarted = true

                                        // Guards against resuming twice, which would throw, for
                                        // example if the start callback fires after the timeout
                                        // has already completed the continuation.
                                        if (continuation.isCompleted.not()) {
                                            // Handler() binds to the looper of the thread that
                                            // calls onSuccess.
                                            Handler().postDelayed({
                                                // A timeout within the delay has already
                                                // reported failure, so success is not sent too.
                                                if (continuation.isCompleted) return@postDelayed
                                                // The caller's onSuccess runs before the dialog is
                                                // dismissed and before the coroutine resumes.
                                                callback.onSuccess()
                                                loadingDialog?.dismiss()
                                                // Resuming ends the coroutine normally, so neither
                                                // catch block runs.
                                                continuation.resume(Unit)
                                            }, 500) // 500ms delay
                                        }
                                    }

                                    // Unlike success, failure leaves currentAppId and
                                    // isBelsarioSDKStarted untouched here; callOnFailure clears
                                    // them once the exception reaches the catch block.
                                    override fun onFailure(error: BelsarioError) {
                                        if (continuation.isCompleted.not()) {
                                            // Only the error message is carried forward, and it
                                            // becomes the text passed to callOnFailure.
                                            continuation.resumeWithException(Exception(error.message))
                                        }
                                    }
                                })
                            }
                        } catch (e: Exception) {
                            // A synchronous throw from stop or start fails the start the same way
                            // as an onFailure callback.
                            if (continuation.isCompleted.not()) {
                                continuation.resumeWithException(e)
                            }
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Logger.e(TAG, "SDK start timed out for app ID: $appId")
                // The user sees fixed text on a timeout, whatever stage the SDK had reached.
                callOnFailure("Please check your WiFi connection.", loadingDialog, callback)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to start sdk for app ID: $appId: ${e.message}")
                // An exception without a message falls back to the text Failed to start.
                callOnFailure(e.message ?: "Failed to start", loadingDialog, callback)
            }
        }
    }

    /**
     * Clearing currentAppId and isBelsarioSDKStarted makes the next handleSDKStart do a full restart
     * even for the same appId.
     */
    internal fun callOnFailure(message: String, loadingDialog: LoadingDialog?, callback: ISDKStartCallback<Unit>) {
        currentAppId = null
        isBelsarioSDKStarted = false
        // Skipped when no dialog was requested.
        loadingDialog?.dismiss()
        // The error is built from the fixed heading plus the message, so an SDK failure carrying
        // message X reaches the caller as that heading followed by X.
        callback.onFailure(BelsarioError("Failed to start Belsario SDK:", message))
    }
}

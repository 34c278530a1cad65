/*
 * Starts a video either on a TV through the Belsario SDK or on the phone through a deep link, and
 * reports the outcome as a StartVideoResult. startVideo suspends on a single continuation that is
 * passed through the SDK start callback, the device selection dialog and the session state monitor
 * until one of them resumes it. After the SDK starts, the session manager's state picks the path.
 * A connection already in progress ends the flow with an error. An existing connection plays at
 * once. Otherwise the dialog offers a device, the phone, or cancellation. The device selection
 * step nests its own continuation, and its result becomes the outer result.
 */
package tv.belsario.tplay.playback

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.belsario.api.ISDKStartCallback
import tv.belsario.api.LayoutsConfig
import tv.belsario.api.BelsarioContext
import tv.belsario.api.BelsarioOptions
import tv.belsario.api.BelsarioRequest
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.flows.HomeFlowOptions
import tv.belsario.homeos.flows.HomeFlowState
import tv.belsario.homeos.flows.HomeFlowType
import tv.belsario.homeos.flows.HomeFlows
import tv.belsario.tplay.StartVideoError
import tv.belsario.tplay.StartVideoResult
import tv.belsario.tplay.TPlayVideoInfo
import tv.belsario.tplay.BelsarioTPlayOptions
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.tplay.continuity.BelsarioContinuityManager
import tv.belsario.tplay.continuity.session.SessionStateMonitor
import tv.belsario.tplay.ui.dialogs.DialogCoordinator
import tv.belsario.tplay.utils.TPlayVideoInfoUtils
import tv.belsario.tplay.utils.BelsarioTPlayAppMapper
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Coordinator for managing the playback flow of TPlay videos.
 * Handles the sequence of operations for starting video playback,
 * including SDK initialization, device discovery, and connection flows.
 */
internal class PlaybackFlowCoordinator(
    private val homeFlows: HomeFlows,
    private val sessionStateMonitor: SessionStateMonitor,
    private val dialogCoordinator: DialogCoordinator,
    private val belsarioSdkManager: BelsarioContinuityManager?,
    private val options: BelsarioTPlayOptions?
) {
    private val TAG = "VZBTPLAY::PlaybackFlow"

    /**
     * Starts the playback flow for a given video.
     * Handles SDK initialization, device discovery, and connection management.
     *
     * @param activityContext The activity context
     * @param videoInfo The video information to play
     * @return StartVideoResult indicating success or failure
     */
    suspend fun startVideo(activityContext: Context, videoInfo: TPlayVideoInfo): StartVideoResult {
        // The caller stays suspended until some later callback resumes this continuation, not when
        // this block returns; resuming happens on the SDK, dialog or monitor path, or in the catch
        // below for a synchronous failure.
        return suspendCancellableCoroutine { continuation ->
            try {
                Logger.d(TAG, "Starting playback for video ${videoInfo.tvDeepLinkUrl}")

                // Initialize Belsario SDK
                val belsarioOptions = createBelsarioOptions(videoInfo)
                // This runs after createBelsarioOptions, so an unknown provider fails there first.
                // Either IllegalArgumentException ends the flow through the catch below.
                val appId = determineAppId(videoInfo.tvDeepLinkUrl)

                // Start SDK and handle device discovery
                startBelsarioSDK(activityContext, appId, belsarioOptions, videoInfo, continuation)

                // The handler is registered only after the SDK start has been requested, and it
                // only logs, so cancelling the caller does not stop the SDK start or any dialog
                // already under way.
                continuation.invokeOnCancellation {
                    Logger.d(TAG, "Playback cancelled")
                }

            } catch (e: Exception) {
                Logger.e(TAG, "Error during playback start: ${e.message}")
                // A callback may already have resumed the continuation before the exception
                // surfaced, and a second resume throws, so the failure is delivered only while it
                // is still active.
                if (continuation.isActive) {
                    continuation.resume(
                        StartVideoResult.Failure(
                            StartVideoError.UnknownError(
                                e.localizedMessage ?: "Exception while starting video"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Creates BelsarioOptions configured based on the current settings and video info.
     */
    private fun createBelsarioOptions(videoInfo: TPlayVideoInfo): BelsarioOptions {
        // This writes the provider back into the caller's videoInfo object, and a deep link the
        // mapper cannot place throws IllegalArgumentException here, before any SDK work.
        videoInfo.provider = determineProvider(videoInfo.tvDeepLinkUrl)

        // The options start from the builder defaults, and the only setting changed is the layouts
        // config with the Fire TV channel type set to DEVICE_IP.
        val belsarioOptions = BelsarioOptions.Builder().build()

        Logger.i(TAG, "Setting Fire TV channel type to DEVICE_IP")
        val layoutsConfig = LayoutsConfig()
        layoutsConfig.setFireTVChannelType(LayoutsConfig.FireTVChannelType.DEVICE_IP)
        belsarioOptions.setLayoutsConfig(layoutsConfig)

        return belsarioOptions
    }

    /**
     * Starts the Belsario SDK with the provided configuration.
     * Creates and manages callback for SDK initialization result.
     */
    private fun startBelsarioSDK(
        activityContext: Context,
        appId: String,
        belsarioOptions: BelsarioOptions,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        // With no continuity manager the safe call skips both the SDK start and the creation of
        // its callback.
        belsarioSdkManager?.handleSDKStart(
            activityContext, appId, belsarioOptions, true,
            createSDKCallback(activityContext, videoInfo, continuation)
        )
    }

    /**
     * Creates a callback handler for SDK start events.
     * Manages success and failure paths for SDK initialization.
     */
    private fun createSDKCallback(
        activityContext: Context,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ): ISDKStartCallback<Unit> {
        // Each SDK outcome is handed on with the same context, video and outer continuation, so
        // whichever path runs next is the one that resumes startVideo.
        return object : ISDKStartCallback<Unit> {
            override fun onSuccess() {
                Logger.d(TAG, "Belsario SDK started successfully")
                handleSDKStartSuccess(activityContext, videoInfo, continuation)
            }

            override fun onFailure(error: BelsarioError) {
                Logger.e(TAG, "Failed to start Belsario SDK: ${error.message}")
                handleSDKStartFailure(activityContext, videoInfo, continuation)
            }
        }
    }

    /**
     * Handles successful SDK initialization.
     */
    private fun handleSDKStartSuccess(
        activityContext: Context,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        // This scope has its own job on the main dispatcher, so the work is not a child of the
        // caller's coroutine, and cancelling startVideo does not cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Connecting is tested before connected. If getSessionManager returns null, both
                // comparisons with true are false and the device selection branch runs.
                when {
                    BelsarioContext.getInstance().getSessionManager()?.isConnecting() == true -> {
                        Logger.d(TAG, "Already connecting to device")
                        // This hands the pending connection to the SDK's cast icon handling and
                        // ends the flow with a connection error, as this video is not started.
                        // activityContext must be an Activity, otherwise the cast throws and the
                        // catch reports UnknownError.
                        BelsarioContext.getInstance().getSessionManager()
                            ?.onCastIconClicked(activityContext as Activity)
                        resumeAlreadyConnecting(continuation)
                    }

                    BelsarioContext.getInstance().getSessionManager()?.isConnected() == true -> {
                        Logger.d(
                            TAG,
                            "Already connected to device ${
                                BelsarioContext.getInstance()
                                    .getSessionManager()?.getCurrentSession()?.getBelsarioScreen()
                                    ?.getScreenInfo()?.getFriendlyName()
                            }"
                        )
                        playVideoOnConnectedDevice(activityContext, videoInfo, continuation)
                    }

                    else -> {
                        Logger.d(TAG, "Not connected, showing device selection")
                        // This suspends the launched coroutine until a dialog callback resumes the
                        // inner continuation of showDeviceSelection. The result it returns, such
                        // as Success(TV), Success(MOBILE) or a Failure, is passed straight on.
                        val result = showDeviceSelection(activityContext, videoInfo)
                        if (continuation.isActive) {
                            continuation.resume(result)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Error handling existing devices: ${e.message}")
                if (continuation.isActive) {
                    continuation.resume(
                        StartVideoResult.Failure(
                            StartVideoError.UnknownError(
                                e.localizedMessage ?: "Error handling sdk start success"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Plays video on an already connected device.
     */
    private fun playVideoOnConnectedDevice(
        activityContext: Context,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        // The request is built from the video info returned by updateVideoInfoId, with its TV deep
        // link as the second argument and 0L as the third.
        val updatedVideoInfo = TPlayVideoInfoUtils.updateVideoInfoId(videoInfo)
        val belsarioRequest = BelsarioRequest(
            updatedVideoInfo,
            updatedVideoInfo.tvDeepLinkUrl,
            0L
        )
        Logger.i(TAG, "Starting video ${updatedVideoInfo.tvDeepLinkUrl} on TV")

        // Success with Destination.TV is reported as soon as smartPlay returns, without waiting
        // for any sign that the TV started playing.
        BelsarioContext.getInstance().smartPlay(activityContext, belsarioRequest)
        if (continuation.isActive) {
            continuation.resume(StartVideoResult.Success(StartVideoResult.Destination.TV))
        }
    }

    /**
     * Handles SDK start failures by showing device selection.
     */
    private fun handleSDKStartFailure(
        activityContext: Context,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // A failed SDK start still shows the dialog, so the user can choose the phone or one
            // of whatever devices the manager reports.
            val result = showDeviceSelection(activityContext, videoInfo)
            if (continuation.isActive) {
                continuation.resume(result)
            }
        }
    }

    /**
     * Shows the device selection dialog.
     */
    private suspend fun showDeviceSelection(
        context: Context,
        videoInfo: TPlayVideoInfo
    ): StartVideoResult {
        // This inner continuation belongs to the dialog step. Its callbacks resume it with the
        // chosen path's result, and the caller then resumes the outer startVideo continuation with
        // that value.
        return suspendCancellableCoroutine { continuation ->
            try {
                // Get devices from the SDK manager
                val devices = belsarioSdkManager?.getDevices() ?: emptyList()

                // Show device selection dialog with callbacks
                dialogCoordinator.showDeviceSelectionDialog(
                    context = context,
                    devices = devices,
                    title = videoInfo.title,
                    subtitle = videoInfo.subtitle ?: "",
                    onDeviceSelected = { device ->
                        handleDeviceSelection(context, device, videoInfo, continuation)
                    },
                    onWatchOnPhone = {
                        handleWatchOnPhone(context, videoInfo, continuation)
                    },
                    onXSelected = {
                        continuation.resume(
                            StartVideoResult.Failure(StartVideoError.DeviceSelectionCancelled())
                        )
                    },
                    onDismiss = {
                        Logger.v(TAG, "Device selection dialog dismissed")
                    }
                )

                // Like the outer handler, this only logs and does not close the dialog.
                continuation.invokeOnCancellation {
                    Logger.d(TAG, "Device selection cancelled")
                }

            } catch (e: Exception) {
                Logger.e(TAG, "Error in device selection: ${e.message}")
                if (continuation.isActive) {
                    continuation.resume(
                        StartVideoResult.Failure(
                            StartVideoError.UnknownError(
                                e.localizedMessage ?: "Exception while handling device selection"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Handles device selection and initiates connection flow.
     */
    private fun handleDeviceSelection(
        context: Context,
        device: HomeDevice,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        try {
            // A connection that began while the dialog was open is checked again here. It ends the
            // flow the same way as at SDK start, and a non-Activity context makes the cast throw,
            // which the catch reports.
            when {
                BelsarioContext.getInstance().getSessionManager()?.isConnecting() == true -> {
                    Logger.d(TAG, "Already connecting to device")
                    BelsarioContext.getInstance().getSessionManager()
                        ?.onCastIconClicked(context as Activity)
                    resumeAlreadyConnecting(continuation)
                }

                else -> {
                    Logger.d(TAG, "Starting cast flow for device: ${device.friendlyName}")
                    // The cast flow is started before the monitor is attached, and the
                    // continuation is left pending for the monitor callbacks to resume.
                    startCastFlow(context, device)
                    monitorConnectionAndPlayback(context, device, videoInfo, continuation)
                }
            }
        } catch (e: Exception) {
            // Failures on this path become DeviceConnectionError, with the exception's simple
            // class name as the reason. For example, a context that is not an Activity gives
            // "ClassCastException".
            Logger.e(TAG, "Error handling device selection: ${e.message}")
            if (continuation.isActive) {
                continuation.resume(
                    StartVideoResult.Failure(
                        StartVideoError.DeviceConnectionError(
                            message = e.localizedMessage ?: "Failed to start cast flow",
                            reason = e.javaClass.simpleName
                        )
                    )
                )
            }
        }
    }

    /**
     * Handles watch on phone option.
     */
    private fun handleWatchOnPhone(
        context: Context,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        // The phone launch runs in its own main-dispatcher coroutine, and its result resumes the
        // dialog's continuation.
        CoroutineScope(Dispatchers.Main).launch {
            val result = launchMobileApp(context, videoInfo)
            continuation.resume(result)
        }
    }

    /**
     * Launches the mobile app for video playback.
     */
    private suspend fun launchMobileApp(
        context: Context,
        videoInfo: TPlayVideoInfo
    ): StartVideoResult {
        return suspendCancellableCoroutine { continuation ->
            try {
                // The intent is a plain ACTION_VIEW of the mobile deep link, so the system decides
                // which installed app handles it.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(videoInfo.mobileDeepLinkUrl)
                }
                // Only ActivityNotFoundException is turned into a Failure. Success with
                // Destination.MOBILE follows as soon as startActivity returns.
                context.startActivity(intent)

                if (continuation.isActive) {
                    continuation.resume(StartVideoResult.Success(StartVideoResult.Destination.MOBILE))
                }
            } catch (e: ActivityNotFoundException) {
                Logger.e(TAG, "Did not find app to launch deeplink: ${e.message}")
                if (continuation.isActive) {
                    continuation.resume(
                        StartVideoResult.Failure(
                            StartVideoError.UnknownError(
                                e.localizedMessage ?: "Exception while handling watch on phone"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Starts the cast flow for the selected device.
     */
    private fun startCastFlow(context: Context, device: HomeDevice) {
        // Any current session is disconnected first, so the home flow starts at SELECT_DEVICE for
        // the chosen device rather than keeping a previous connection.
        BelsarioContext.getInstance().getSessionManager()?.disconnectSession()
        homeFlows.startFlow(
            context,
            HomeFlowType.CAST,
            HomeFlowState.SELECT_DEVICE,
            HomeFlowOptions(device)
        )
    }

    /**
     * Monitors device connection and starts playback once connected.
     */
    private fun monitorConnectionAndPlayback(
        context: Context,
        device: HomeDevice,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        Logger.d(TAG, "Monitoring connection state for device: ${device.friendlyName}")
        // The callback holds the context, the video and the dialog's continuation. onConnected and
        // onConnectionFailed resume it, and the other two callbacks leave it pending.
        sessionStateMonitor.startMonitoring(context, device, object :
            SessionStateMonitor.StateChangeCallback {
            override fun onConnecting(device: HomeDevice) {
                // Connecting is only reported to analytics and does not affect the result.
                BelsarioTPlayAnalyticsManager.getInstance().onTVConnecting(device)
            }

            override fun onConnected(device: HomeDevice) {
                // Playback is posted to run 250 ms after the connection is reported, on the looper
                // of the thread that receives onConnected.
                Handler().postDelayed({
                    playVideoOnNewConnection(context, videoInfo, continuation)
                }, 250)
            }

            override fun onConnectionFailed(device: HomeDevice) {
                handleConnectionFailure(device, continuation)
            }

            override fun onDisconnected(device: HomeDevice) {
                // Only log disconnection, don't resume continuation
                Logger.i(TAG, "Device disconnected after connection: ${device.friendlyName}")
            }
        })
    }

    /**
     * Plays video on newly connected device.
     */
    private fun playVideoOnNewConnection(
        context: Context,
        videoInfo: TPlayVideoInfo,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        // This builds the same request as playVideoOnConnectedDevice and reports Success with
        // Destination.TV as soon as smartPlay returns.
        val updatedVideoInfo = TPlayVideoInfoUtils.updateVideoInfoId(videoInfo)
        val belsarioRequest = BelsarioRequest(
            updatedVideoInfo,
            updatedVideoInfo.tvDeepLinkUrl,
            0L
        )
        Logger.i(TAG, "Starting video ${updatedVideoInfo.tvDeepLinkUrl} on TV")

        BelsarioContext.getInstance().smartPlay(context, belsarioRequest)
        if (continuation.isActive) {
            continuation.resume(StartVideoResult.Success(StartVideoResult.Destination.TV))
        }
    }

    /**
     * Handles connection failures and cancellations.
     */
    private fun handleConnectionFailure(
        device: HomeDevice,
        continuation: CancellableContinuation<StartVideoResult>
    ) {
        Logger.d(TAG, "Failed to connect to device: ${device.friendlyName}")
        // A failed connection is reported as DeviceConnectionCancelled, not DeviceConnectionError,
        // and only while the continuation is still pending.
        if (continuation.isActive) {
            continuation.resume(
                StartVideoResult.Failure(StartVideoError.DeviceConnectionCancelled())
            )
        }
    }

    /**
     * Ends a flow that found a connection already in progress.
     */
    private fun resumeAlreadyConnecting(continuation: CancellableContinuation<StartVideoResult>) {
        // The error carries only the reason "Already connecting to device". Both callers hand the
        // pending connection to the session manager's cast icon handling before calling this.
        if (continuation.isActive) {
            continuation.resume(
                StartVideoResult.Failure(
                    StartVideoError.DeviceConnectionError(reason = "Already connecting to device")
                )
            )
        }
    }

    /**
     * Determines the appropriate app ID based on the deep link URL.
     * Looks up supported apps from BelsarioTPlayOptions and maps to app ID via BelsarioTPlayAppMapper.
     */
    private fun determineAppId(deepLinkUrl: String): String {
        // Find the first supported provider whose key appears in the deep link
        val provider = options?.supportedApps?.entries?.find { (key, _) ->
            deepLinkUrl.contains(key, ignoreCase = true)
        }?.key ?: throw IllegalArgumentException("Unknown provider in deep link URL: $deepLinkUrl")

        return BelsarioTPlayAppMapper.getAppId(provider)
            ?: throw IllegalArgumentException("No app ID found for provider: $provider")
    }

    /**
     * Determines the provider type from the deep link URL.
     */
    private fun determineProvider(deepLinkUrl: String): TPlayVideoInfo.Provider {
        // Unlike determineAppId, this does not consult supportedApps. It relies only on the
        // mapper, and a null result throws IllegalArgumentException.
        return BelsarioTPlayAppMapper.getProviderFromDeepLink(deepLinkUrl)
            ?: throw IllegalArgumentException("Unknown provider in deep link URL: $deepLinkUrl")
    }
}

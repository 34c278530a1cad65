/*
 * Plays the example video through T-Play's startVideo flow and checks the StartVideoResult the
 * activity records on each path. The paths covered are: a TV tapped, a TV already connected, a TV
 * still connecting, watching on the phone with and without an app for the link, cancelling, an
 * unreachable TV, and unsupported and listed providers. A last test covers how SessionStateMonitor
 * reports a session's states. Most tests go through openDeviceDialog, which sets the network,
 * starts the activity and taps play; before the dialog shows, the flow restarts the SDK with the
 * provider's app id. Results arrive through posted callbacks, so every action is followed by idle.
 */
package tv.belsario.tplay

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.tplay.TestWorld.idle
import tv.belsario.tplay.TestWorld.roku
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsEvent.TVConnection
import tv.belsario.tplay.continuity.BelsarioContinuityManager
import tv.belsario.tplay.continuity.session.SessionStateMonitor
import tv.belsario.tplay.example.ExampleActivity
import tv.belsario.tplay.playback.PlaybackFlowCoordinator
import tv.belsario.tplay.ui.dialogs.DialogCoordinator

class StartVideoTest : ExampleAppTest() {
    private val sdk get() = BelsarioContext.getInstance()

    /** The network shows [devices], the example's play action runs, and the device dialog opens. */
    private fun openDeviceDialog(vararg devices: HomeDevice): Pair<ExampleActivity, Dialog> {
        TestWorld.network(*devices)
        val activity = TestWorld.startActivity()
        return activity to TestWorld.openDeviceDialog(activity)
    }

    /**
     * Rows come in the order discovery reported the TVs, so index 0 is the first device given to
     * openDeviceDialog.
     */
    private fun Dialog.deviceButton(index: Int) =
        findViewById<LinearLayout>(R.id.devicesContainer).getChildAt(index) as Button

    @Test
    fun `tapping a TV connects it and plays the video there, after restarting the SDK with the provider's app id`() {
        idle()
        // Before any video, the SDK runs with the example app's own id.
        assertEquals("EXAMPLE_APP_ID", sdk.appId)
        val (activity, dialog) = openDeviceDialog(roku)

        // The first dialog shown is the loading dialog of the provider restart; it cannot be
        // cancelled, and it has closed by the time the device dialog is up.
        val loading = ShadowDialog.getShownDialogs().first()
        assertFalse(shadowOf(loading).isCancelable)
        assertFalse(loading.isShowing)
        // The plex deep link made the flow restart the SDK with the Plex app id before the device
        // dialog opened.
        assertEquals("BELSARIO_PLEX_APP_ID", sdk.appId)
        assertEquals("Big Buck Bunny", dialog.findViewById<TextView>(R.id.titleTextView).text)
        assertEquals("2008 - Animation", dialog.findViewById<TextView>(R.id.subtitleTextView).text)
        assertEquals("Living Room Roku", dialog.deviceButton(0).text)

        dialog.deviceButton(0).performClick()
        idle()

        assertEquals(StartVideoResult.Success(StartVideoResult.Destination.TV), activity.lastResult)
        assertEquals("Success(destination=TV)", activity.resultView.text)
        val screen = sdk.sessionManager.currentSession.belsarioScreen
        assertEquals("Living Room Roku", screen.screenInfo.friendlyName)
        // The TV receives the deep link with a utm_source naming the Roku appended to its query.
        assertEquals("plex://movie/big-buck-bunny?year=2008&utm_source=roku-belsario", screen.loadedVideoURL)
    }

    @Test
    fun `when already connected the video plays at once, with no dialog`() {
        val (activity, dialog) = openDeviceDialog(roku)
        dialog.deviceButton(0).performClick()
        idle()
        // Counted after the first play, so the second play can be shown to add no dialog.
        val dialogsShown = ShadowDialog.getShownDialogs().size
        // Cleared so the assert below can only see the result of the second play.
        activity.lastResult = null

        activity.playButton.performClick()
        idle()

        assertEquals(StartVideoResult.Success(StartVideoResult.Destination.TV), activity.lastResult)
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun `a TV still connecting ends startVideo with a connection error, at the TV tap and at the start`() {
        val connecting = StartVideoResult.Failure(StartVideoError.DeviceConnectionError(reason = "Already connecting to device"))
        val (activity, dialog) = openDeviceDialog(roku)
        // A connect started outside the flow, with just one main-looper task run, leaves the
        // session still connecting when the TV is tapped.
        sdk.sessionManager.connect(activity, roku)
        shadowOf(Looper.getMainLooper()).runOneTask()

        dialog.deviceButton(0).performClick()
        idle()
        assertEquals(connecting, activity.lastResult)

        activity.lastResult = null
        activity.playButton.performClick()
        // A connect is begun again before the looper runs, so the flow finds the TV still
        // connecting at its very start.
        sdk.sessionManager.connect(activity, roku)
        idle()
        assertEquals(connecting, activity.lastResult)
    }

    @Test
    fun `watch on phone opens the mobile link`() {
        val (activity, dialog) = openDeviceDialog(roku)

        dialog.findViewById<Button>(R.id.watchOnPhoneButton).performClick()
        idle()

        assertEquals(StartVideoResult.Success(StartVideoResult.Destination.MOBILE), activity.lastResult)
        // Robolectric records the started activity instead of launching it; its data must be the
        // video's mobile deep link.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(ExampleActivity.PLEX_VIDEO.mobileDeepLinkUrl, intent.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `watch on phone with no app for the link fails`() {
        val (activity, dialog) = openDeviceDialog(roku)
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, and
        // the flow reports that as an UnknownError.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

        dialog.findViewById<Button>(R.id.watchOnPhoneButton).performClick()
        idle()

        assertTrue((activity.lastResult as StartVideoResult.Failure).error is StartVideoError.UnknownError)
    }

    @Test
    fun `the close button cancels the device selection`() {
        val (activity, dialog) = openDeviceDialog()
        // With an empty network the dialog opens with no rows, so closing it is the only way out.
        assertEquals(0, dialog.findViewById<LinearLayout>(R.id.devicesContainer).childCount)

        dialog.findViewById<ImageButton>(R.id.closeButton).performClick()
        idle()

        assertEquals(StartVideoResult.Failure(StartVideoError.DeviceSelectionCancelled()), activity.lastResult)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `a TV that cannot be reached fails the connection and reaches analytics as TVConnection Failed`() {
        val events = TestWorld.recordAnalytics()
        val (activity, dialog) = openDeviceDialog(roku)
        // The TV leaves the network just as it is tapped.
        sdk.homeDiscovery.reportDevices(emptyList())

        // The row still points at the Roku reported earlier, so the connection attempt fails and
        // ends in DeviceConnectionCancelled.
        dialog.deviceButton(0).performClick()
        idle()

        assertEquals(StartVideoResult.Failure(StartVideoError.DeviceConnectionCancelled()), activity.lastResult)
        assertFalse(sdk.sessionManager.isConnected)
        val failed = events.filterIsInstance<TVConnection.Failed>().single()
        assertEquals("roku-1", failed.device.deviceId)
        assertEquals("Device not reachable", failed.error)
    }

    @Test
    fun `a deep link of no supported provider fails`() {
        idle()
        val activity = TestWorld.startActivity()

        // tbs is not among the default options' providers, so the flow fails without restarting
        // the SDK, and the app id stays the example's.
        activity.play(ExampleActivity.PLEX_VIDEO.copy(tvDeepLinkUrl = "tbs://show/123"))
        idle()

        val error = (activity.lastResult as StartVideoResult.Failure).error
        assertEquals("Unknown provider in deep link URL: tbs://show/123", error.message)
        assertEquals("EXAMPLE_APP_ID", sdk.appId)
    }

    @Test
    fun `a provider the app lists is started with that provider's app id`() {
        idle()
        val activity = TestWorld.startActivity()
        // Built by hand with options that list tbs, so the same deep link is accepted this time.
        val coordinator = PlaybackFlowCoordinator(
            sdk.homeFlows, SessionStateMonitor(), DialogCoordinator.getInstance(),
            BelsarioContinuityManager.getInstance(), BelsarioTPlayOptions(supportedApps = mapOf("tbs" to "any"))
        )

        // startVideo suspends, so it is launched on Main and driven by idle; the test checks only
        // the state it reaches, not its result.
        CoroutineScope(Dispatchers.Main).launch {
            coordinator.startVideo(activity, ExampleActivity.PLEX_VIDEO.copy(tvDeepLinkUrl = "tbs://show/123"))
        }
        idle()

        // The restart used the id for tbs, and the flow got as far as the device dialog.
        assertEquals("BELSARIO_TBS_APP_ID", sdk.appId)
        assertTrue(DialogCoordinator.getInstance().isDeviceSelectionDialogShowing())
    }

    @Test
    fun `state 2 after 4 is a disconnect, state 2 before 4 a failed connection`() {
        idle()
        TestWorld.network(roku)
        val calls = mutableListOf<String>()
        val monitor = SessionStateMonitor()
        monitor.startMonitoring(RuntimeEnvironment.getApplication(), roku, object : SessionStateMonitor.StateChangeCallback {
            override fun onConnecting(device: HomeDevice) { calls.add("connecting") }
            override fun onConnected(device: HomeDevice) { calls.add("connected") }
            override fun onDisconnected(device: HomeDevice) { calls.add("disconnected") }
            override fun onConnectionFailed(device: HomeDevice) { calls.add("failed") }
        })

        // Connect, then disconnect, gives connecting, connected, disconnected; with the TV off the
        // network, a second connect gives connecting, then failed.
        sdk.sessionManager.connect(RuntimeEnvironment.getApplication(), roku)
        idle()
        sdk.sessionManager.disconnectSession()
        idle()
        TestWorld.network()
        sdk.sessionManager.connect(RuntimeEnvironment.getApplication(), roku)
        idle()

        assertEquals(listOf("connecting", "connected", "disconnected", "connecting", "failed"), calls)
    }
}

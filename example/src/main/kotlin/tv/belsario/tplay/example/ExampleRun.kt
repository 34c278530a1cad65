/*
 * Drives the example app end to end under Robolectric. The offline network hook is installed once
 * for the class, and one TV is reported to home discovery. The activity is built, Play is tapped,
 * then the first device in the dialog is tapped. The outcome is printed rather than asserted.
 * Every step is followed by idling the main looper, because showing the dialog, connecting and
 * delivering the result are all posted to it.
 */
package tv.belsario.tplay.example

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.tplay.FakeInternet
import tv.belsario.tplay.R

/**
 * Runs the example app under Robolectric (`mvn -B -q test -Dtest=ExampleRun`): the stand-in SDK's
 * network has one Roku TV; the run taps Play, picks the TV and prints what happened.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    companion object {
        @JvmStatic
        @BeforeClass
        fun offline() = FakeInternet.install()
    }

    /**
     * Advances the paused main looper by two seconds of virtual time, running every task posted
     * within that window, delayed ones included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun run() {
        val roku = HomeDevice("roku-1", "Living Room Roku", "Roku Ultra", "4800", "Roku", HomeDeviceType.ROKU)
        // The device is reported before the activity exists, so the dialog opened by Play already
        // lists it.
        BelsarioContext.getInstance().homeDiscovery.reportDevices(listOf(roku))
        idle()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        activity.playButton.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val devices = dialog.findViewById<LinearLayout>(R.id.devicesContainer)
        // With a single reported device, its button is the first child of the devices container.
        val tvButton = devices.getChildAt(0) as Button
        println("Device dialog: \"${dialog.findViewById<TextView>(R.id.titleTextView).text}\", TVs: ${tvButton.text}")
        tvButton.performClick()
        idle()

        println("Result shown: ${activity.resultView.text}")
        // Reads which link the connected session's screen was asked to load, showing what actually
        // reached the TV.
        println("The TV plays: ${BelsarioContext.getInstance().sessionManager.currentSession.belsarioScreen.loadedVideoURL}")
    }
}

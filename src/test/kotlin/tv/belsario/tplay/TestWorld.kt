/*
 * Holds two fixed TVs and the helpers every test uses to build a scene: setting the network,
 * starting the example activity, opening or reading dialogs, connecting through the cast flow and
 * recording analytics. Helpers that trigger posted callbacks run the main looper before returning.
 * reset clears the static singletons and shared state by reflection. ExampleAppTest calls reset
 * after each test and installs FakeInternet once per class before any test runs.
 */
package tv.belsario.tplay

import android.app.Dialog
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.homeos.flows.HomeFlowOptions
import tv.belsario.homeos.flows.HomeFlowState
import tv.belsario.homeos.flows.HomeFlowType
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsEvent
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsListener
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.tplay.continuity.BelsarioContinuityManager
import tv.belsario.tplay.example.ExampleActivity
import tv.belsario.tplay.ui.dialogs.DialogCoordinator
import tv.belsario.utils.Logger

/** The TVs of the tests' network, and the helpers that drive the example app. */
object TestWorld {
    /**
     * The ids and friendly names here are the values tests assert on, such as roku-1 in the
     * analytics test.
     */
    val roku = HomeDevice("roku-1", "Living Room Roku", "Roku Ultra", "4800", "Roku", HomeDeviceType.ROKU)
    val samsung = HomeDevice("tizen-1", "Bedroom TV", "QN90", "QN55", "Samsung", HomeDeviceType.SAMSUNG_TIZEN)

    /** Runs the main looper, with the clock moved on so delayed posts run too. */
    fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The TVs that answer on the network now. */
    fun network(vararg devices: HomeDevice) {
        // Replaces the whole device list, so network() with no arguments empties it.
        BelsarioContext.getInstance().homeDiscovery.reportDevices(devices.toList())
        idle()
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible.
     */
    fun startActivity(): ExampleActivity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The example's play action runs, and the device dialog opens. */
    fun openDeviceDialog(activity: ExampleActivity): Dialog {
        activity.playButton.performClick()
        idle()
        return latestDialog()
    }

    /** The example activity, with [device] on the network and connected through the cast flow. */
    fun connectedActivity(device: HomeDevice = roku): ExampleActivity {
        network(device)
        val activity = startActivity()
        // Starts the SDK's cast flow at device selection with the device given in the options,
        // then idle lets the connection complete.
        BelsarioContext.getInstance().homeFlows.startFlow(
            activity, HomeFlowType.CAST, HomeFlowState.SELECT_DEVICE, HomeFlowOptions(device)
        )
        idle()
        return activity
    }

    /**
     * The listener is never removed; reset drops the analytics manager that holds it, so it goes
     * with the test.
     */
    fun recordAnalytics(): MutableList<BelsarioTPlayAnalyticsEvent> {
        val events = mutableListOf<BelsarioTPlayAnalyticsEvent>()
        BelsarioTPlayAnalyticsManager.getInstance().addListener(object : BelsarioTPlayAnalyticsListener {
            override fun onEvent(event: BelsarioTPlayAnalyticsEvent) {
                events.add(event)
            }
        })
        return events
    }

    /**
     * The singletons live as long as the JVM, and Robolectric makes a new Application for each
     * test: cleared after each test, the next one starts as a freshly started app.
     */
    fun reset() {
        // Field names must match the private statics of these classes, or teardown fails with
        // NoSuchFieldException.
        clear(BelsarioTPlay::class.java, "instance")
        // The init flag is a static of its own, cleared so that init can run again in the next
        // test.
        BelsarioTPlay::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        clear(BelsarioContinuityManager::class.java, "instance")
        clear(DialogCoordinator::class.java, "sharedInstance")
        clear(BelsarioTPlayAnalyticsManager::class.java, "instance")
        clear(BelsarioContext::class.java, "instance")
        // The LocalBroadcastManager keeps the first context it was given, so it is cleared along
        // with the rest and the next test's Application gets a fresh one.
        clear(LocalBroadcastManager::class.java, "instance")
        // init turned verbose logging on, and InitTest checks that, so it is switched off again
        // here.
        Logger.setVerbose(false)
        FakeInternet.answers.clear()
        FakeInternet.requests.clear()
    }

    /**
     * Passing null as the owner object works only because every field cleared is static.
     */
    private fun clear(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}

/**
 * The tests' base: Robolectric with the example app, no internet, and the singletons cleared after
 * each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ExampleAppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun offline() = FakeInternet.install()
    }

    @After
    fun tearDown() = TestWorld.reset()
}

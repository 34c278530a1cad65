/*
 * Drives the example activity under Robolectric to check the device dialogs: the cast-icon list of
 * discovered TVs with its rows disabled, the selection dialog whose rows can be tapped, the
 * standalone disabled-device dialog, when DeviceDiscovery flags a change, and how
 * DialogCoordinator keeps one dialog of each kind. Each test sets the network through
 * TestWorld.network. That call reports the devices to the SDK's HomeDiscovery and runs the main
 * looper, so an open dialog is read only after its update has been delivered. Rows are read
 * straight from the devicesContainer layout, and every child there is taken to be a Button.
 */
package tv.belsario.tplay

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.tplay.TestWorld.idle
import tv.belsario.tplay.TestWorld.network
import tv.belsario.tplay.TestWorld.roku
import tv.belsario.tplay.TestWorld.samsung
import tv.belsario.tplay.continuity.discovery.DeviceDiscovery
import tv.belsario.tplay.ui.dialogs.CastIconDialog
import tv.belsario.tplay.ui.dialogs.DialogCoordinator

class DeviceDialogsTest : ExampleAppTest() {
    /**
     * Casts each child to Button, so a child of any other type fails the test with a
     * ClassCastException rather than being skipped.
     */
    private fun Dialog.rows(): List<Button> = findViewById<LinearLayout>(R.id.devicesContainer).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as Button }
    }

    private fun Dialog.title() = findViewById<TextView>(R.id.titleTextView).text.toString()

    @Test
    fun `the cast button lists the TVs, disabled, and follows discovery while open`() {
        // Both TVs are on the network before the activity starts, so the dialog is filled as it
        // opens; the order roku, samsung is the row order asserted below.
        network(roku, samsung)
        val activity = TestWorld.startActivity()

        assertTrue(activity.castButton.performClick())
        val dialog = TestWorld.latestDialog()
        assertEquals("Devices Available", dialog.title())
        assertEquals(listOf("Living Room Roku", "Bedroom TV"), dialog.rows().map { it.text.toString() })
        assertTrue(dialog.rows().none { it.isEnabled })
        // Opening the cast dialog turns on an active scan; the last steps check it is off again
        // once the dialog has gone.
        assertTrue(BelsarioContext.getInstance().homeDiscovery.isActiveScan)

        // An empty network while the dialog is open: the same dialog changes its title and swaps
        // the device section for the no-devices section instead of closing.
        network()
        assertEquals("No Devices Available", dialog.title())
        assertEquals(View.VISIBLE, dialog.findViewById<FrameLayout>(R.id.noDevicesSectionContainer).visibility)
        assertEquals(View.GONE, dialog.findViewById<FrameLayout>(R.id.devicesAvailableSectionContainer).visibility)

        // A second click while the dialog shows must not open another one, so the shown count
        // stays at 1.
        activity.castButton.performClick()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        (activity.castButton.parent as ViewGroup).removeView(activity.castButton)
        // Detaching the cast button from the view tree closes its dialog and stops the scan, once
        // the looper has run the posted work.
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(BelsarioContext.getInstance().homeDiscovery.isActiveScan)
    }

    @Test
    fun `when connected the cast button leaves the click to the SDK's button`() {
        val activity = TestWorld.connectedActivity()
        var sdkClick = false
        // This listener takes the place of the SDK's own handler on the button; when connected,
        // the click must reach it and no app dialog may open.
        activity.castButton.setOnClickListener { sdkClick = true }

        assertTrue(activity.castButton.performClick())

        assertTrue(sdkClick)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun `the device selection dialog follows discovery while open`() {
        network()
        val dialog = TestWorld.openDeviceDialog(TestWorld.startActivity())
        assertTrue(dialog.rows().isEmpty())

        network(samsung)

        assertEquals(listOf("Bedroom TV"), dialog.rows().map { it.text.toString() })
        // Unlike the cast-icon list, rows here are enabled, since tapping one picks the TV.
        assertTrue(dialog.rows().single().isEnabled)
    }

    @Test
    fun `the disabled device dialog shows greyed rows and closes`() {
        val activity = TestWorld.startActivity()

        DisabledDeviceSelectionDialog(activity, listOf(roku, samsung)).show()
        val dialog = TestWorld.latestDialog()

        val rows = dialog.rows()
        assertEquals(listOf("Living Room Roku", "Bedroom TV"), rows.map { it.text.toString() })
        // The disabled dialog greys every row by an alpha of 0.5 as well as disabling it.
        assertTrue(rows.all { !it.isEnabled && it.alpha == 0.5f })
        // Index 0 of compoundDrawables is the left drawable: the Roku row has none, the Samsung
        // row has one.
        assertNull(rows[0].compoundDrawables[0])
        assertNotNull(rows[1].compoundDrawables[0])
        dialog.findViewById<ImageButton>(R.id.closeButton).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `discovery reports a change only for other devices or another order`() {
        // Runs the main looper first, so the app's posted start-up work is done before this
        // DeviceDiscovery is set up.
        idle()
        val changes = mutableListOf<Boolean>()
        DeviceDiscovery().apply {
            initialize()
            addUpdateCallback(object : DeviceDiscovery.UpdateCallback {
                override fun onDevicesUpdated(devices: List<HomeDevice>, hasChanged: Boolean) {
                    changes.add(hasChanged)
                }
            })
        }

        network(roku, samsung)
        network(roku, samsung)
        network(samsung, roku)
        network(samsung)

        // Trace: the first report is new (true); the same two again give false; the same two
        // reversed give true, because order counts; dropping roku gives true.
        assertEquals(listOf(true, false, true, true), changes)
    }

    @Test
    fun `the coordinator shows one device dialog at a time and ignores a late unregister`() {
        val activity = TestWorld.startActivity()
        val coordinator = DialogCoordinator.getInstance()
        // Two calls in a row: the coordinator keeps the first dialog and shows no second one.
        repeat(2) {
            coordinator.showDeviceSelectionDialog(activity, emptyList(), "Title", null, {}, {}, {}, {})
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        val older = CastIconDialog(activity, emptyList()) {}
        older.show()
        val newer = CastIconDialog(activity, emptyList()) {}
        newer.show()
        // Unregistering the older dialog after the newer one has shown must leave the newer one
        // registered, so the update below still reaches it.
        coordinator.unregisterCastIconDialog(older)
        coordinator.updateCastIconDialog(listOf(roku))

        // Given one TV, the newer dialog's title changes from No Devices Available to Devices
        // Available.
        assertEquals("Devices Available", TestWorld.latestDialog().title())
        assertTrue(coordinator.isCastIconDialogShowing())
    }
}

/*
 * Keeps at most one tracked Device-Selection dialog and one tracked Cast-Icon dialog, shared
 * through the single instance that getInstance() creates lazily. The show methods refuse to open a
 * second copy while the tracked one is still showing. They also wrap the caller's onDismiss so
 * that the tracked reference is cleared first. The update methods push fresh device lists into
 * whichever tracked dialog is still showing. The register pair lets outside code hand in its own
 * Cast-Icon dialog, and dismissAll closes and forgets both.
 */
package tv.belsario.tplay.ui.dialogs

import android.content.Context
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.utils.Logger

/**
 * Single owner of all TPlay dialogs (Device-Selection + Cast-Icon).
 *
 * Singleton via getInstance().
 */
class DialogCoordinator private constructor() {

    private val tag = "VZBTPLAY::DialogCoordinator"

    /**
     * Null when no Device-Selection dialog is tracked; it is set only after show() returns, and
     * cleared by the wrapped onDismiss or by dismissAll.
     */
    private var activeDeviceSelectionDialog: DeviceSelectionDialog? = null

    /**
     * Tracked Cast-Icon dialog, set by showCastIconDialog or registerCastIconDialog and cleared by
     * the wrapped onDismiss, by unregisterCastIconDialog or by dismissAll.
     */
    private var activeCastIconDialog: CastIconDialog? = null

    /**
     * Show the Device-Selection dialog, unless one is already showing.
     */
    fun showDeviceSelectionDialog(
        context: Context,
        devices: List<HomeDevice> = emptyList(),
        title: String,
        subtitle: String?,
        onDeviceSelected: (HomeDevice) -> Unit,
        onWatchOnPhone: () -> Unit,
        onXSelected: () -> Unit,
        onDismiss: () -> Unit
    ) {
        // A tracked dialog that has stopped showing does not block here; execution falls through
        // and a new dialog replaces it.
        if (activeDeviceSelectionDialog?.isShowing == true) {
            Logger.d(tag, "Device selection dialog already showing")
            return
        }

        // The caller's onDismiss is wrapped so the reference is cleared before it runs, which
        // means a callback that reopens the dialog at once gets past the guard above.
        val dialog = DeviceSelectionDialog(
            context = context,
            devices = devices,
            onDeviceSelected = onDeviceSelected,
            onWatchOnPhone = onWatchOnPhone,
            onXSelected = onXSelected,
            onDismiss = {
                activeDeviceSelectionDialog = null
                onDismiss()
            },
            title = title,
            subtitle = subtitle
        )
        dialog.show()
        // Assigned after show(), so if show() throws, no reference is kept.
        activeDeviceSelectionDialog = dialog
    }

    /**
     * Show the Cast-Icon dialog, unless one is already showing.
     */
    fun showCastIconDialog(
        context: Context,
        devices: List<HomeDevice>,
        onDismiss: () -> Unit
    ) {
        if (activeCastIconDialog?.isShowing() == true) {
            Logger.d(tag, "Cast icon dialog already showing")
            return
        }

        val dialog = CastIconDialog(
            context = context,
            devices = devices,
            onDismiss = {
                activeCastIconDialog = null
                onDismiss()
            }
        )
        dialog.show()
        activeCastIconDialog = dialog
    }

    /** Refresh the Device-Selection dialog's device list, if one is active. */
    fun updateDeviceSelectionDialog(devices: List<HomeDevice>) {
        // Does nothing when no dialog is tracked or the tracked one has closed; an empty list is
        // passed on as it is.
        activeDeviceSelectionDialog?.let { dialog ->
            if (dialog.isShowing) {
                Logger.d(tag, "Updating device selection dialog with ${devices.size} devices")
                dialog.updateDevices(devices)
            }
        }
    }

    /** Refresh the Cast-Icon dialog's device list, if one is active. */
    fun updateCastIconDialog(devices: List<HomeDevice>) {
        activeCastIconDialog?.let { dialog ->
            if (dialog.isShowing()) {
                Logger.d(tag, "Updating cast icon dialog with ${devices.size} devices")
                dialog.updateDevices(devices)
            }
        }
    }

    fun isDeviceSelectionDialogShowing(): Boolean = activeDeviceSelectionDialog?.isShowing ?: false

    fun isCastIconDialogShowing(): Boolean = activeCastIconDialog?.isShowing() ?: false

    // -- Cast-Icon registry --

    /** Register an externally-constructed Cast-Icon dialog. */
    fun registerCastIconDialog(dialog: CastIconDialog) {
        Logger.v(tag, "Registering cast icon dialog")
        // Overwrites any tracked Cast-Icon dialog without dismissing it.
        activeCastIconDialog = dialog
    }

    /** Unregister the Cast-Icon dialog if it is the active one. */
    fun unregisterCastIconDialog(dialog: CastIconDialog) {
        Logger.v(tag, "Unregistering cast icon dialog")
        // Clears the slot only if it still holds this dialog, so a late unregister from an older
        // dialog leaves a newer registration in place.
        if (activeCastIconDialog == dialog) {
            activeCastIconDialog = null
        }
    }

    /** Dismiss every dialog this coordinator owns. */
    fun dismissAll() {
        // Each slot is set to null explicitly after dismiss(), whether or not the dialog's own
        // dismiss callback also clears it.
        activeDeviceSelectionDialog?.dismiss()
        activeDeviceSelectionDialog = null
        activeCastIconDialog?.dismiss()
        activeCastIconDialog = null
    }

    companion object {
        /**
         * Volatile together with the second null check inside synchronized means concurrent first
         * calls create only one instance, and every thread sees it fully built.
         */
        @Volatile
        private var sharedInstance: DialogCoordinator? = null

        @JvmStatic
        fun getInstance(): DialogCoordinator {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: DialogCoordinator().also { sharedInstance = it }
            }
        }
    }
}

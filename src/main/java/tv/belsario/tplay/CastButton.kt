/*
 * Extends RemoteButton so a click falls through to the base behaviour only while the shared
 * session manager reports a connection; otherwise it opens a CastIconDialog built from the
 * continuity manager's devices. The open dialog is tracked in one field. The dialog's own callback
 * clears that field, and the field and listener set are both torn down when the view leaves its
 * window.
 */
package tv.belsario.tplay

import android.content.Context
import android.util.AttributeSet
import tv.belsario.api.CastingState
import tv.belsario.api.RemoteButton
import tv.belsario.api.BelsarioContext
import tv.belsario.tplay.ui.dialogs.CastIconDialog
import tv.belsario.tplay.ui.dialogs.DialogCoordinator
import tv.belsario.utils.Logger

class CastButton : RemoteButton {
    private val tag = "VZBTPLAY::CastButton"

    private val stateChangeListeners = mutableSetOf<(CastingState) -> Unit>()

    private var activeCastDialog: CastIconDialog? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * A null session manager counts as not connected. Returning true then reports the click as
     * handled without calling the base implementation.
     */
    override fun performClick(): Boolean {
        val sessionManager = BelsarioContext.getInstance().sessionManager
        if (sessionManager?.isConnected == true) {
            Logger.d(tag, "Already connected, showing device status card or playback controls")
            return super.performClick()
        }

        Logger.d(tag, "Not connected")
        showCastDialog()
        return true
    }

    private fun showCastDialog() {
        // A null dialog and a hidden dialog both pass this check, so repeated clicks never open a
        // second visible dialog.
        if (activeCastDialog?.isShowing() != true) {
            val devices = BelsarioTPlay.getInstance().continuityManager?.getDevices() ?: emptyList()
            val castDialog = CastIconDialog(context, devices) {
                activeCastDialog = null
                Logger.d(tag, "cleared activeCastDialog")
            }
            castDialog.show()
            activeCastDialog = castDialog
        } else {
            Logger.d(tag, "Dialog already showing")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Logger.d(tag, "onDetachedFromWindow")
        activeCastDialog?.let {
            DialogCoordinator.getInstance().unregisterCastIconDialog(it)
            it.dismiss()
        }
        activeCastDialog = null
        stateChangeListeners.clear()
    }
}

/*
 * Builds a modal dialog that lists discovered home devices as disabled buttons with icons, or
 * shows a "no devices" section when the list is empty. show() must be called first. It creates the
 * Dialog, sizes its window, fills the views, starts active discovery and registers with
 * DialogCoordinator. The dismiss listener undoes the last two steps and then runs the caller's
 * onDismiss callback. updateDevices swaps the held list and rebuilds the title, sections and
 * buttons on the existing dialog. The scroll view height follows the device count.
 */
package tv.belsario.tplay.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.tplay.R
import tv.belsario.utils.Logger

/**
 * devices is replaced by updateDevices, and every view setup step reads it, so the views reflect
 * whichever list was set last.
 */
class CastIconDialog(
    private val context: Context,
    private var devices: List<HomeDevice> = emptyList(),
    private val onDismiss: () -> Unit
) {
    private val log_tag = "VZBTPLAY::CastIconDialog"

    private var dialog: Dialog? = null
    /**
     * Assigned only by setupDevicesList, which runs only for a non-empty list.
     * setDynamicScrollViewHeight does nothing while it is null.
     */
    private var devicesList: LinearLayout? = null // Container holding the device buttons

    /**
     * createDialog must run first, because configureDialogWindow and initializeDialogViews reach
     * the views only through dialog and skip their work while it is null.
     */
    fun show() {
        createDialog()
        configureDialogWindow()
        initializeDialogViews()

        // Start active discovery to update available devices
        BelsarioContext.getInstance().startActiveDiscovery()

        dialog?.show()

        DialogCoordinator.getInstance().registerCastIconDialog(this)
    }

    /**
     * Does nothing if show was never called. Otherwise it fires the OnDismissListener, which does
     * all the cleanup.
     */
    fun dismiss() {
        dialog?.dismiss()
    }

    fun isShowing(): Boolean = dialog?.isShowing ?: false

    private fun createDialog() {
        dialog = Dialog(context, DIALOG_THEME).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Outside touches do not close the dialog. The close button or the back key do, and
            // both reach the dismiss listener.
            setCanceledOnTouchOutside(false)
            setContentView(R.layout.dialog_cast_icon)

            // Cleanup runs in a fixed order: unregister from the coordinator, stop discovery, then
            // notify the caller.
            setOnDismissListener {
                Logger.i(log_tag, "OnDismissListener invoked, calling onDismiss callback")
                DialogCoordinator.getInstance().unregisterCastIconDialog(this@CastIconDialog)
                // Stop active discovery when dialog is dismissed
                BelsarioContext.getInstance().stopActiveDiscovery()
                onDismiss()
            }
        }
    }

    private fun configureDialogWindow() {
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full screen width, with the height taken from the content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                     WindowManager.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.7f)
            setGravity(Gravity.CENTER)
        }
    }

    private fun initializeDialogViews() {
        dialog?.let { dialog ->
            setupTitle(dialog)
            setupSectionsVisibility(dialog)
            setupCloseButton(dialog)
        }
    }

    private fun setupTitle(dialog: Dialog) {
        val title = when {
            devices.isEmpty() -> "No Devices Available"
            else -> "Devices Available"
        }
        dialog.findViewById<TextView>(R.id.titleTextView).text = title
    }

    /**
     * Exactly one of the two sections is visible. The button list is rebuilt only for a non-empty
     * list, so an empty update just hides the old buttons.
     */
    private fun setupSectionsVisibility(dialog: Dialog) {
        val devicesAvailableSection = dialog.findViewById<FrameLayout>(R.id.devicesAvailableSectionContainer)
        val noDevicesSection = dialog.findViewById<FrameLayout>(R.id.noDevicesSectionContainer)

        if (devices.isEmpty()) {
            devicesAvailableSection.visibility = View.GONE
            noDevicesSection.visibility = View.VISIBLE
        } else {
            devicesAvailableSection.visibility = View.VISIBLE
            noDevicesSection.visibility = View.GONE

            // Setup devices list
            setupDevicesList(dialog)
        }
    }

    private fun setupDevicesList(dialog: Dialog) {
        // Setup dynamic devices
        devicesList = dialog.findViewById(R.id.devicesContainer)
        devicesList?.apply {
            // Clears earlier buttons so that a rebuild from updateDevices does not add duplicates.
            removeAllViews()
            devices.forEachIndexed { index, device ->
                val button = createDeviceButton(device)
                // Replaces the layout params set in createDeviceButton, so the last button ends up
                // with no bottom margin.
                applyMarginIfNotLast(button, index, devices.size)
                addView(button)
            }
        }

        // Set scroll view height based on device count
        setDynamicScrollViewHeight()
    }

    private fun setupCloseButton(dialog: Dialog) {
        dialog.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
    }

    // Method to update devices list dynamically
    fun updateDevices(newDevices: List<HomeDevice>) {
        Logger.i(log_tag, "Updating devices list with ${newDevices.size} devices: ${newDevices.joinToString { it.friendlyName }}")
        devices = newDevices

        dialog?.let { dialog ->
            // Update the title text based on device availability
            setupTitle(dialog)
            setupSectionsVisibility(dialog)
            
            // Update scroll view height accordingly
            if (devices.isNotEmpty()) {
                setDynamicScrollViewHeight()
            }
        }
    }

    private fun setDynamicScrollViewHeight() {
        // If the container's parent is not a ScrollView, the cast yields null and no height is
        // changed.
        val scrollView = devicesList?.parent as? ScrollView
        scrollView?.let {
            val deviceCount = devices.size
            val buttonHeight = context.resources.getDimensionPixelSize(R.dimen.button_height_48)
            val buttonMargin = context.resources.getDimensionPixelSize(R.dimen.padding_12)
            val singleDeviceHeight = buttonHeight + buttonMargin
            
            // Set height based on device count and reapply the ScrollView layout params
            val layoutParams = it.layoutParams
            // Example: if button_height_48 gives 144 px and padding_12 gives 36 px, one row is
            // 180. That makes the height 180 for one device, 360 for two and 450 for any larger
            // count. Zero devices matches no branch and leaves the height as it was.
            when {
                deviceCount == 1 -> layoutParams.height = singleDeviceHeight
                deviceCount == 2 -> layoutParams.height = singleDeviceHeight * 2
                // For three or more devices the height shows two full rows plus half of a third,
                // so the list visibly continues beyond the view.
                deviceCount >= 3 -> layoutParams.height = (singleDeviceHeight * 2.5).toInt() // 2.5x for 3+ devices
            }
            it.layoutParams = layoutParams
        }
    }

    @SuppressLint("InflateParams")
    private fun createDeviceButton(device: HomeDevice): Button {
        // Create a Context wrapper with theme for View.inflate
        val themedContext = ContextThemeWrapper(context, R.style.VZBTPlayTransparentDialog)
        return (View.inflate(themedContext, R.layout.device_button, null) as Button).apply {
            // Apply LayoutParams with margins to the button itself
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                this@CastIconDialog.context.resources.getDimensionPixelSize(R.dimen.button_height_48)
            ).apply {
                // This bottom margin is overwritten when setupDevicesList calls
                // applyMarginIfNotLast.
                setMargins(0, 0, 0, this@CastIconDialog.context.resources.getDimensionPixelSize(R.dimen.padding_12))
            }

            text = device.friendlyName

            // Set icon based on device type
            setDeviceIcon(this, device.deviceType)

            // Disabled, greyed out, 70% opacity
            isEnabled = false
            alpha = 0.7f
        }
    }

    private fun setDeviceIcon(button: Button, deviceType: HomeDeviceType) {
        // Only these three device types get an icon. Every other type leaves the button without
        // one.
        val iconResource = when (deviceType) {
            HomeDeviceType.SAMSUNG_TIZEN -> R.drawable.app_ic_samsung_active
            HomeDeviceType.FIRE_TV -> R.drawable.app_ic_firetv_active
            HomeDeviceType.ROKU -> R.drawable.app_ic_roku_active
            // Default case: no icon for other device types
            else -> null
        }

        // Only set icon if we have one, otherwise leave button without icon
        iconResource?.let {
            val drawable = ContextCompat.getDrawable(button.context, it)?.apply {
                // setCompoundDrawables uses the drawable's own bounds, so they are set here to a
                // 48 dp square. At density 2.0 that is 96 by 96 px.
                setBounds(0, 0, dpToPx(48), dpToPx(48))
            }
            // Places the icon on the left side of the text.
            button.setCompoundDrawables(drawable, null, null, null)
        }
    }

    private fun applyMarginIfNotLast(button: Button, index: Int, totalDevices: Int) {
        // With three devices, only index 2 counts as last.
        val isLastButton = index == totalDevices - 1
        val bottomMargin = if (isLastButton) {
            0 // No margin for last button
        } else {
            button.context.resources.getDimensionPixelSize(R.dimen.padding_12)
        }
        
        button.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            button.context.resources.getDimensionPixelSize(R.dimen.button_height_48)
        ).apply {
            setMargins(0, 0, 0, bottomMargin)
        }
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero. For example, 48 dp at density 1.5 gives 72 px, and
        // a product of 71.9 gives 71.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * This is the same style used for the themed context in createDeviceButton.
         */
        @StyleRes
        private val DIALOG_THEME: Int = R.style.VZBTPlayTransparentDialog
    }
}

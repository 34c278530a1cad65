/*
 * Builds and shows a modal dialog that lists discovered home devices as disabled buttons, and runs
 * active device discovery while it is open. show() creates the dialog, sizes its window, fills its
 * views and then starts discovery. The dismiss listener stops discovery and calls onDismiss.
 * updateDevices replaces the device list and redraws the title, the two sections and the device
 * buttons in the same dialog. While the dialog is null, devices are only stored and no view work
 * happens.
 */
package tv.belsario.tplay

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.utils.Logger

/**
 * Cast icon dialog
 * Shows the dialog and handles all dialog related functionality
 */
class CastIconDialog(
    private val context: Context,
    private var devices: List<HomeDevice>,
    private val onDismiss: () -> Unit
) {

    private val tag = "VZBTPLAY::CastIconDialog"

    /**
     * Null until show() runs createDialog, so dismiss() and isShowing() fall back to doing nothing
     * or false, and updateDevices only stores the list.
     */
    private var dialog: Dialog? = null

    /**
     * The order matters: the other steps read the dialog that createDialog assigns, and window
     * settings and view lookups need the content view set first. Content is filled before the
     * dialog appears, and discovery starts only after it is shown.
     */
    fun show() {
        createDialog()
        configureDialogWindow()
        initializeDialogViews()
        showDialog()

        // Refresh the device discovery (Active Scan)
        BelsarioContext.getInstance().startActiveDiscovery()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    /**
     * Reports false if show() has never been called.
     */
    fun isShowing(): Boolean = dialog?.isShowing ?: false
    
    /**
     * Updates the devices list and refreshes the dialog content
     */
    fun updateDevices(newDevices: List<HomeDevice>) {
        Logger.i(tag, "Updating devices list with ${newDevices.size} devices: ${newDevices.joinToString { it.friendlyName }}")
        // Stored even before show(), so initializeDialogViews later draws this list.
        this.devices = newDevices

        // Update dialog content if the dialog has been created
        dialog?.let { updateDialogContent(it) }
    }

    /**
     * Sets the dismiss listener, so every way of closing (close button, back key, dismiss())
     * stops active discovery and calls onDismiss, undoing what show() started.
     */
    private fun createDialog() {
        // setContentView runs inside apply so the layout exists before any findViewById call in
        // the later steps.
        dialog = Dialog(context, R.style.TransparentDialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(false)
            setContentView(R.layout.dialog_cast_icon)
        }

        dialog?.setOnDismissListener {
            Logger.i(tag, "OnDismissListener invoked")
            BelsarioContext.getInstance().stopActiveDiscovery()
            onDismiss()
        }

    }

    private fun configureDialogWindow() {
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // Darkens what lies behind the full-width, centered window to 70 percent.
            setDimAmount(0.7f)
            setGravity(Gravity.CENTER)
        }
    }

    private fun initializeDialogViews() {
        dialog?.let { dialog ->
            setupCloseButton(dialog)
            updateDialogContent(dialog)
        }
    }

    // ##################################
    // # Update View
    // ##################################

    private fun updateDialogContent(dialog: Dialog) {

        // update the title
        val titleTextView = dialog.findViewById<TextView>(R.id.titleTextView)
        // An empty list gives the no_devices_available title, and any other size gives
        // devices_available.
        titleTextView.text = if (devices.isEmpty()) {
            context.getString(R.string.no_devices_available)
        } else {
            context.getString(R.string.devices_available)
        }

        // section for devices available
        val devicesAvailableSection = dialog.findViewById<LinearLayout>(R.id.devicesAvailableSection)
        // This section and noDevicesSection below are always exclusive: exactly one is visible for
        // a given list.
        devicesAvailableSection.visibility = if (devices.isNotEmpty()) View.VISIBLE else View.GONE

        // Show the proper message based on the state
        val noDevicesSection = dialog.findViewById<LinearLayout>(R.id.noDevicesSection)
        noDevicesSection.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE

        // add the list of devices
        if (devices.isNotEmpty()) {
            // When the list becomes empty, old buttons stay in the container but are hidden along
            // with their section.
            setupDevicesList(dialog)
        }
    }

    private fun setupDevicesList(dialog: Dialog) {
        val devicesList = dialog.findViewById<LinearLayout>(R.id.devicesContainer)
        devicesList?.let { container ->
            container.removeAllViews()
            // With three devices, only index 2 equals size - 1, so only the third button is built
            // as the last item.
            devices.forEachIndexed { index, device ->
                addDeviceButton(device, container, index == devices.size - 1)
            }
        }
    }

    private fun addDeviceButton(device: HomeDevice, container: LinearLayout, isLastItem: Boolean) {
        val button = createButton(isLastItem)
        setupDeviceButton(button, device)

        // Add the button to the container
        container.addView(button)
    }

    private fun setupDeviceButton(button: Button, device: HomeDevice) {
        button.apply {
            text = device.friendlyName
            setDeviceIcon(this, device.deviceType)

            // At the moment, no clicks are allowed on this dialog.
            isEnabled = false
            alpha = 0.5f
        }
    }

    private fun createButton(isLastItem: Boolean): Button {
        val button = Button(context)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Adds a bottom gap between buttons and leaves none after the final one.
        if (!isLastItem) {
            params.setMargins(0, 0, 0, button.resources.getDimensionPixelSize(R.dimen.padding_16))
        }
        button.layoutParams = params
        button.setPadding(
            button.resources.getDimensionPixelSize(R.dimen.padding_12),
            button.resources.getDimensionPixelSize(R.dimen.padding_10),
            button.resources.getDimensionPixelSize(R.dimen.padding_12),
            button.resources.getDimensionPixelSize(R.dimen.padding_10)
        )

        // Apply button style
        applyButtonStyle(button)

        return button
    }

    private fun applyButtonStyle(button: Button) {
        button.apply {
            background = ContextCompat.getDrawable(context, R.drawable.bg_device_button)
            setTextColor(Color.WHITE)
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            // If the font can't be loaded, the bold default typeface set on the line above stays
            // in effect.
            ResourcesCompat.getFont(context, R.font.t_play_sdk_product_sans_bold)?.let { setTypeface(it) }
            isAllCaps = false
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.padding_8)
        }
    }

    private fun setDeviceIcon(button: Button, deviceType: HomeDeviceType) {
        // A value of 0 marks a device type with no icon.
        val iconResource = when (deviceType) {
            HomeDeviceType.SAMSUNG_TIZEN -> R.drawable.vzb_ic_samsung_active
            HomeDeviceType.FIRE_TV -> R.drawable.vzb_ic_firetv_active
            else -> 0
        }
        
        if (iconResource != 0) {
            val drawable = ContextCompat.getDrawable(button.context, iconResource)
            // setCompoundDrawables uses the drawable's bounds as given, so a 24 dp square is set
            // here; without bounds the icon would not appear at the intended size.
            drawable?.setBounds(0, 0, dpToPx(24), dpToPx(24))
            button.setCompoundDrawables(drawable, null, null, null)
        } else {
            // Explicitly leaves the start side without an icon for other device types.
            button.setCompoundDrawables(null, null, null, null)
        }
    }
    
    private fun dpToPx(dp: Int): Int {
        // Converts using screen density and truncates. For example, at a density of 2.75, 24 dp
        // gives 66 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private fun setupCloseButton(dialog: Dialog) {
        // This goes through dismiss(), so the dismiss listener stops discovery and calls
        // onDismiss.
        dialog.findViewById<ImageButton>(R.id.closeButton).setOnClickListener { dismiss() }
    }

    private fun showDialog() {
        dialog?.show()
    }
}

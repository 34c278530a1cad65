package tv.belsario.tplay

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.utils.Logger

/**
 * A custom dialog for device selection that displays a list of available Belsario-enabled devices
 * and additional options for the user.
 * 
 * @property context The context used to create the dialog
 * @property devices The list of available Belsario devices
 * @property onDeviceSelected Callback invoked when a device is selected
 * @property onWatchOnPhone Callback invoked when "Watch on Phone" option is selected
 * @property onXSelected Callback invoked when X (close) button is selected
 * @property onDismiss Callback invoked when the dialog is dismissed
 * @property movieTitle The title of the movie/media being played
 */
class DeviceSelectionDialog(
    private val context: Context,
    private var devices: List<HomeDevice>,
    private val onDeviceSelected: (HomeDevice) -> Unit,
    private val onWatchOnPhone: () -> Unit,
    private val onXSelected: () -> Unit,
    private val onDismiss: () -> Unit,
    private val movieTitle: String
) {

    /** Logging TAG used in this class */
    private val TAG = "VZBTPLAY::BelsarioTPlay"

    companion object {
        /** Dialog theme resource ID for transparent background */
        private val DIALOG_THEME = R.style.TransparentDialog
    }

    private var dialog: Dialog? = null
    private var devicesList: LinearLayout? = null

    /**
     * Shows the device selection dialog.
     * 
     * This method creates the dialog, configures its appearance, and initializes all views.
     * It also starts Belsario's active discovery and tracks the device
     * selection dialog shown event.
     */
    fun show() {
        // createDialog must run first: the two following steps and the show below reach the dialog
        // through a null-safe call and silently do nothing while it is null.
        createDialog()
        configureDialogWindow()
        initializeDialogViews()
        
        // Start discovery
        BelsarioContext.getInstance().startActiveDiscovery()
        
        // Discovery is started before the dialog appears. The matching stop is in the dismiss
        // listener, so every way of closing the dialog stops it.
        dialog?.show()
        
        // Track dialog shown
        BelsarioTPlayAnalyticsManager.getInstance().trackDeviceSelectionShown(devices)
    }

    /**
     * Dismisses the device selection dialog.
     */
    fun dismiss() {
        dialog?.dismiss()
    }

    /**
     * Checks if the dialog is currently showing.
     * 
     * @return true if the dialog is showing, false otherwise
     */
    fun isShowing(): Boolean {
        // Before show() has run there is no dialog, so this reports false rather than failing.
        return dialog?.isShowing ?: false
    }

    /**
     * Creates the dialog instance with the appropriate theme and configuration.
     * 
     * This method initializes the dialog with a transparent background theme,
     * sets content view and disables cancel on touch outside.
     */
    private fun createDialog() {
        // The no-title feature is requested inside this block before setContentView, which Android
        // requires.
        dialog = Dialog(context, DIALOG_THEME).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // This only blocks taps outside the dialog. The back key can still cancel it, and that
            // also goes through the dismiss listener.
            setCanceledOnTouchOutside(false)
            setContentView(R.layout.dialog_device_selection)
        }
        
        // Every close path reaches this listener: device pick, watch on phone, the close button
        // and back. The button handlers run their own callback first and then dismiss, so
        // onDismiss always comes after them.
        dialog?.setOnDismissListener {
            Logger.i(TAG, "OnDismissListener invoked, calling onDismiss callback")
            BelsarioContext.getInstance().stopActiveDiscovery()
            onDismiss()
        }
    }

    /**
     * Configures the dialog window with the appropriate properties.
     * 
     * Sets transparent background, full width, auto height, background dim amount,
     * and centers the dialog on the screen.
     */
    private fun configureDialogWindow() {
        dialog?.window?.apply {
            // A transparent window background lets the layout's own background and shape show
            // instead of the default window frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            // A dim of 0.7 darkens everything behind the dialog to 70%.
            setDimAmount(0.7f)
            setGravity(Gravity.CENTER)
        }
    }

    /**
     * Initializes all views in the dialog.
     * 
     * This method sets up the title, devices section visibility, watch on phone button,
     * and close button.
     */
    private fun initializeDialogViews() {
        dialog?.let { dlg ->
            setupTitle(dlg)
            setupSectionsVisibility(dlg)
            setupWatchOnPhoneButton(dlg)
            setupCloseButton(dlg)
        }
    }

    /**
     * Sets up the dialog title with the provided movie title.
     * 
     * @param dialog The dialog containing the title view
     */
    private fun setupTitle(dialog: Dialog) {
        dialog.findViewById<TextView>(R.id.titleTextView).text = movieTitle
    }

    /**
     * Sets up the visibility of sections based on device availability.
     * 
     * If no devices are available, shows the "No Devices" section.
     * Otherwise, shows the "Available Devices" section and populates the list.
     * 
     * @param dialog The dialog containing the section views
     */
    private fun setupSectionsVisibility(dialog: Dialog) {
        val devicesAvailableSection = dialog.findViewById<LinearLayout>(R.id.devicesAvailableSection)
        val noDevicesSection = dialog.findViewById<LinearLayout>(R.id.noDevicesSection)

        // With an empty list the device container is not cleared, only hidden. Its old buttons are
        // removed on the next non-empty rebuild.
        if (devices.isEmpty()) {
            devicesAvailableSection.visibility = View.GONE
            noDevicesSection.visibility = View.VISIBLE
        } else {
            devicesAvailableSection.visibility = View.VISIBLE
            noDevicesSection.visibility = View.GONE
            setupDevicesList(dialog)
        }
    }

    /**
     * Sets up the list of available devices.
     * 
     * Clears any existing device buttons and creates new ones for each device.
     * 
     * @param dialog The dialog containing the devices container
     */
    private fun setupDevicesList(dialog: Dialog) {
        devicesList = dialog.findViewById<LinearLayout>(R.id.devicesContainer)
        devicesList?.let { container ->
            container.removeAllViews()
            devices.forEach { device ->
                addDeviceButton(device, container)
            }
        }
    }

    /**
     * Adds a button for a device to the devices container.
     * 
     * @param device The device to add
     * @param container The container to add the button to
     */
    private fun addDeviceButton(device: HomeDevice, container: LinearLayout) {
        val button = createButton().apply {
            setupDeviceButton(this, device)
        }
        container.addView(button)
    }

    /**
     * Sets up a button for a device.
     * 
     * Sets the device name, appropriate icon, and click listener.
     * 
     * @param button The button to set up
     * @param device The device to associate with the button
     */
    private fun setupDeviceButton(button: Button, device: HomeDevice) {
        button.text = device.friendlyName
        setDeviceIcon(button, device.deviceType)
        // The click order is the caller's callback, then analytics, then dismiss, which in turn
        // fires onDismiss.
        button.setOnClickListener {
            onDeviceSelected(device)
            BelsarioTPlayAnalyticsManager.getInstance().trackTVSelected(device)
            dismiss()
        }
    }

    /**
     * Sets up the Watch on Phone button.
     * 
     * @param dialog The dialog containing the button
     */
    private fun setupWatchOnPhoneButton(dialog: Dialog) {
        dialog.findViewById<Button>(R.id.watchOnPhoneButton).setOnClickListener {
            onWatchOnPhone()
            BelsarioTPlayAnalyticsManager.getInstance().trackMobileSelected()
            dismiss()
        }
    }

    /**
     * Sets up the close button.
     * 
     * @param dialog The dialog containing the button
     */
    private fun setupCloseButton(dialog: Dialog) {
        dialog.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            onXSelected()
            BelsarioTPlayAnalyticsManager.getInstance().trackDeviceSelectionDismissed()
            dismiss()
        }
    }

    /**
     * Updates the list of available devices.
     * 
     * This method can be called externally to refresh the device list
     * without showing/hiding the dialog.
     * 
     * @param newDevices The new list of devices to display
     */
    fun updateDevices(newDevices: List<HomeDevice>) {
        Logger.i(TAG, "Updating devices list with ${newDevices.size} devices: ${newDevices.joinToString { it.friendlyName }}")
        // If this runs before show(), there is no dialog, so only the list is stored and show()
        // renders it. After a dismiss the old dialog is still held, so its views are rebuilt
        // without being shown.
        devices = newDevices
        dialog?.let { dlg ->
            setupSectionsVisibility(dlg)
        }
    }

    /**
     * Creates a button with the appropriate styling.
     * 
     * @return A styled button
     */
    private fun createButton(): Button {
        return Button(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.padding_16))
            }
            // Clearing the default minimum height lets the padding and text alone decide the
            // button height.
            minHeight = 0
            setPadding(
                resources.getDimensionPixelSize(R.dimen.padding_12),
                resources.getDimensionPixelSize(R.dimen.padding_10),
                resources.getDimensionPixelSize(R.dimen.padding_12),
                resources.getDimensionPixelSize(R.dimen.padding_10)
            )
            applyButtonStyle(this)
        }
    }

    /**
     * Applies the standard button style to a button.
     * 
     * @param button The button to style
     */
    private fun applyButtonStyle(button: Button) {
        button.apply {
            background = ContextCompat.getDrawable(context, R.drawable.bg_device_button)
            setTextColor(Color.WHITE)
            textSize = 16f
            // This bold style is kept only when the font below fails to load. A loaded font
            // replaces the typeface as it is.
            setTypeface(typeface, Typeface.BOLD)
            ResourcesCompat.getFont(context, R.font.t_play_sdk_product_sans_bold)?.let { 
                typeface = it 
            }
            // Device names are shown with their original case.
            isAllCaps = false
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.padding_8)
        }
    }

    /**
     * Sets the appropriate icon for a device button based on its type.
     * 
     * @param button The button to set the icon for
     * @param deviceType The type of device
     */
    private fun setDeviceIcon(button: Button, deviceType: HomeDeviceType) {
        // Any other device type gets no icon. Zero is used as the "none" marker because Android
        // resource IDs are never 0.
        val iconRes = when (deviceType) {
            HomeDeviceType.SAMSUNG_TIZEN -> R.drawable.vzb_ic_samsung_active
            HomeDeviceType.FIRE_TV -> R.drawable.vzb_ic_firetv_active
            else -> 0
        }
        
        if (iconRes != 0) {
            // setCompoundDrawables draws nothing unless bounds are set. Here the icon is a 24 dp
            // square, for example 66 px at a density of 2.75.
            val drawable = ContextCompat.getDrawable(button.context, iconRes)?.apply {
                setBounds(0, 0, dpToPx(button, 24), dpToPx(button, 24))
            }
            button.setCompoundDrawables(drawable, null, null, null)
        } else {
            button.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Converts dp to pixels.
     * 
     * @param button The view to use for obtaining the display metrics
     * @param dp The dp value to convert
     * @return The equivalent pixel value
     */
    private fun dpToPx(button: Button, dp: Int): Int {
        val scale = button.resources.displayMetrics.density
        // The result is truncated toward zero. For example, 24 dp at a density of 2.625 gives 63
        // px.
        return (dp * scale).toInt()
    }
}

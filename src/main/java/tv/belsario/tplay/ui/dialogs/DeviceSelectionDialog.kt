package tv.belsario.tplay.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.tplay.R
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.utils.Logger

/**
 * Manages Belsario's Device Selection Dialog.
 */
class DeviceSelectionDialog(
    private val context: Context,
    private var devices: List<HomeDevice> = emptyList(),
    private val onDeviceSelected: (HomeDevice) -> Unit,
    private val onWatchOnPhone: () -> Unit,
    private val onXSelected: () -> Unit,
    private val onDismiss: () -> Unit,
    private val title: String,
    private val subtitle: String?,
) {

    companion object {
        private val DIALOG_THEME = R.style.VZBTPlayTransparentDialog
    }

    private val log_tag = "VZBTPLAY::BelsarioTPlay"
    /**
     * Stays null until show(). Before that, updateDevices only stores the list and isShowing reads
     * false.
     */
    private var dialog: Dialog? = null
    private var devicesList: LinearLayout? = null

    /////////////////////////////////////////
    // INLINE - Interface Methods
    /////////////////////////////////////////
    /**
     * Show the dialog and trigger analytics tracking.
     */
    fun show() {
        createDialog()
        configureDialogWindow()
        initializeDialogViews()
        // Discovery runs from here until the dismiss listener stops it.
        BelsarioContext.getInstance().startActiveDiscovery()
        dialog?.show()
        // Analytics records the list as it was at show time. Later updateDevices calls are not
        // reported.
        BelsarioTPlayAnalyticsManager.getInstance().trackDeviceSelectionShown(devices)
    }

    /**
     * Dismiss the dialog.
     */
    fun dismiss() {
        dialog?.dismiss()
    }

    val isShowing: Boolean
        get() = dialog?.isShowing ?: false

    /////////////////////////////////////////
    // INLINE - Setup Methods
    /////////////////////////////////////////

    /** Set up the initial dialog configuration and appearance. */
    private fun createDialog() {
        dialog = Dialog(context, DIALOG_THEME).apply {
            // requestWindowFeature must run before setContentView, because Android rejects window
            // features once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Outside taps do not close the dialog. Back still cancels it by default, which fires
            // the dismiss listener and onDismiss without onXSelected.
            setCanceledOnTouchOutside(false)
            setContentView(R.layout.dialog_device_selection)
        }
        // Every way out (device pick, watch on phone, close, back) goes through this listener, so
        // discovery started in show() is stopped here and onDismiss runs last, after the specific
        // callback.
        dialog?.setOnDismissListener {
            Logger.i(log_tag, "OnDismissListener invoked, calling onDismiss callback")
            BelsarioContext.getInstance().stopActiveDiscovery()
            onDismiss()
        }
    }

    /** Configure the dialog's window appearance and behavior. */
    private fun configureDialogWindow() {
        dialog?.window?.apply {
            // Make the window background transparent to remove the system's default black dialog box
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Match the screen width and wrap the content height
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // Darkens the content behind the dialog to 70%.
            setDimAmount(0.7f)
            // Center the dialog on the screen
            setGravity(Gravity.CENTER)
        }
    }

    /** Initialize and configure all views within the dialog. */
    private fun initializeDialogViews() {
        dialog?.let {
            setupTitle(dialog = it)
            setupSubtitle(dialog = it)
            setupSectionsVisibility(dialog = it)
            setupWatchOnPhoneButton(dialog = it)
            setupCloseButton(dialog = it)
        }
    }

    /////////////////////////////////////////
    // INLINE - Element Setup Methods
    /////////////////////////////////////////

    /** Set up the title text view. */
    private fun setupTitle(dialog: Dialog) {
        dialog.findViewById<TextView>(R.id.titleTextView).apply {
            text = title
        }
    }

    /** Set up the subtitle text view. */
    private fun setupSubtitle(dialog: Dialog) {
        // A null or empty subtitle hides the view.
        if (subtitle.isNullOrEmpty()) {
            dialog.findViewById<TextView>(R.id.subtitleTextView).visibility = View.GONE
        } else {
            dialog.findViewById<TextView>(R.id.subtitleTextView).apply {
                text = subtitle
                visibility = View.VISIBLE
            }
        }
    }

    /** Set up the visibility of different dialog sections based on device availability. */
    private fun setupSectionsVisibility(dialog: Dialog) {
        val devicesAvailableSection = dialog.findViewById<FrameLayout>(R.id.devicesAvailableSectionContainer)
        val noDevicesSection = dialog.findViewById<FrameLayout>(R.id.noDevicesSectionContainer)

        if (devices.isEmpty()) {
            devicesAvailableSection.visibility = View.GONE
            noDevicesSection.visibility = View.VISIBLE
        } else {
            devicesAvailableSection.visibility = View.VISIBLE
            noDevicesSection.visibility = View.GONE
            setupDevicesList(dialog)
        }
    }

    /** Set up all available device buttons in the dialog. */
    private fun setupDevicesList(dialog: Dialog) {
        devicesList = dialog.findViewById(R.id.devicesContainer)
        devicesList?.apply {
            // Clearing first lets updateDevices rebuild the list without duplicating buttons.
            removeAllViews()
            devices.forEachIndexed { index, device ->
                val button = createDeviceButton(device)
                // Replaces the params set in createDeviceButton, so the last button gets no bottom
                // margin. This only holds while it runs after the button is created.
                applyMarginIfNotLast(button, index, devices.size)
                addView(button)
            }
        }
        // Set dynamic height for ScrollView after adding buttons
        setDynamicScrollViewHeight()
    }

    /** Dynamically adjust the ScrollView height based on the number of devices. */
    private fun setDynamicScrollViewHeight() {
        // Returns without change if the container is not directly inside a ScrollView.
        val scrollView = devicesList?.parent as? ScrollView ?: return
        val deviceCount = devices.size
        val buttonHeight = context.resources.getDimensionPixelSize(R.dimen.button_height_48)
        val buttonMargin = context.resources.getDimensionPixelSize(R.dimen.padding_12)
        // Single device height includes button and margin
        val singleDeviceHeight = buttonHeight + buttonMargin

        val layoutParams = scrollView.layoutParams
        // With, say, 48px buttons and 12px margins, a row is 60px: one device gives 60, two give
        // 120, and three or more give 150, so half of the third row shows. With zero devices no
        // branch matches and the height keeps its previous value.
        when {
            deviceCount == 1 -> layoutParams.height = singleDeviceHeight
            deviceCount == 2 -> layoutParams.height = singleDeviceHeight * 2
            deviceCount >= 3 -> layoutParams.height = (singleDeviceHeight * 2.5).toInt()
        }

        scrollView.layoutParams = layoutParams
    }

    /** Set up the watch on phone button click listener. */
    private fun setupWatchOnPhoneButton(dialog: Dialog) {
        dialog.findViewById<Button>(R.id.watchOnPhoneButton).setOnClickListener {
            onWatchOnPhone()
            BelsarioTPlayAnalyticsManager.getInstance().trackMobileSelected()
            dismiss()
        }
    }

    /** Set up the close button click listener. */
    private fun setupCloseButton(dialog: Dialog) {
        dialog.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            onXSelected()
            BelsarioTPlayAnalyticsManager.getInstance().trackDeviceSelectionDismissed()
            dismiss()
        }
    }

    /////////////////////////////////////////
    // INLINE - Update Methods
    /////////////////////////////////////////
    /**
     * Updates the devices list and refreshes the UI.
     *
     * @param newDevices The new list of available devices
     */
    fun updateDevices(newDevices: List<HomeDevice>) {
        Logger.i(log_tag, "Updating devices list with ${newDevices.size} devices: ${newDevices.joinToString { it.friendlyName }}")

        devices = newDevices

        dialog?.let { currentDialog ->
            setupSectionsVisibility(currentDialog)
            // Update devices list and set dynamic height if we have devices
            if (devices.isNotEmpty()) {
                setDynamicScrollViewHeight()
            }
        }
    }

    /////////////////////////////////////////
    // INLINE - Device Button Creation
    /////////////////////////////////////////
    /**
     * Creates a styled button for a specific device.
     *
     * @param device The device for which to create a button
     * @return A configured Button for the device
     */
    @SuppressLint("InflateParams")
    private fun createDeviceButton(device: HomeDevice): Button {
        // The themed context lets the inflated button take its styling from the dialog theme
        // rather than the plain context.
        val themedContext = ContextThemeWrapper(context, DIALOG_THEME)
        val inflater = LayoutInflater.from(themedContext)
        // Inflating with a null parent drops the layout params from the XML, so they are set in
        // code below.
        val button = inflater.inflate(R.layout.device_button, null) as Button

        // Define layout parameters
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.button_height_48)
        ).apply {
            setMargins(
                0,
                0,
                0,
                context.resources.getDimensionPixelSize(R.dimen.padding_12)
            )
        }

        // Set layout parameters for the button
        button.layoutParams = layoutParams
        button.text = device.friendlyName

        // Set device icon
        setDeviceIcon(button, device.deviceType)

        // Set click listener
        button.setOnClickListener {
            // The selection callback runs before dismiss(), so onDismiss follows onDeviceSelected.
            onDeviceSelected(device)
            BelsarioTPlayAnalyticsManager.getInstance().trackTVSelected(device)
            dismiss()
        }
        return button
    }

    /**
     * Helper method to set the appropriate icon based on device type.
     *
     * @param button The button to set the icon on
     * @param deviceType The type of device
     */
    private fun setDeviceIcon(button: Button, deviceType: HomeDeviceType) {
        val iconRes = when (deviceType) {
            HomeDeviceType.SAMSUNG_TIZEN -> R.drawable.app_ic_samsung_active
            HomeDeviceType.FIRE_TV -> R.drawable.app_ic_firetv_active
            HomeDeviceType.ROKU -> R.drawable.app_ic_roku_active
            else -> 0
        }

        if (iconRes != 0) {
            val icon = ContextCompat.getDrawable(button.context, iconRes)?.apply {
                // setCompoundDrawables draws nothing for a drawable without bounds, so a 48dp
                // square is set here.
                setBounds(0, 0, dpToPx(button, 48), dpToPx(button, 48))
            }
            button.setCompoundDrawables(icon, null, null, null)
        } else {
            // Other device types get no icon. Passing nulls also clears any icon the button
            // already had.
            button.setCompoundDrawables(null, null, null, null)
        }
    }

    /////////////////////////////////////////
    // INLINE - Helper Methods
    /////////////////////////////////////////
    /**
     * Applies margins to a button if it's not the last in the list.
     *
     * @param button The button to apply margins to
     * @param index The index of the button in the list
     * @param totalDevices The total number of devices in the list
     */
    private fun applyMarginIfNotLast(button: Button, index: Int, totalDevices: Int) {
        val isLastButton = (index == totalDevices - 1)
        val marginBottom = if (isLastButton) 0 else button.context.resources.getDimensionPixelSize(R.dimen.padding_12)

        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            button.context.resources.getDimensionPixelSize(R.dimen.button_height_48)
        ).apply {
            setMargins(0, 0, 0, marginBottom)
        }
        button.layoutParams = params
    }

    /**
     * Helper method to convert dp to pixels.
     *
     * @param button The button providing context for conversion
     * @param dp The dp value to convert
     * @return The equivalent pixel value
     */
    private fun dpToPx(button: Button, dp: Int): Int {
        // For example, 48dp at density 2.0 gives 96px. Fractions are truncated.
        return (dp * button.resources.displayMetrics.density).toInt()
    }
}

/*
 * Builds and shows a modal dialog that lists the given devices as greyed-out, non-clickable
 * buttons, with a close button as the only interaction. show() runs the steps in order: it creates
 * the dialog and its content view, sizes the window, adds one button per device, wires the close
 * button, and then displays the dialog. The steps share the dialog field, so each later step
 * depends on createDialog() having filled it.
 */
package tv.belsario.tplay

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType

/**
 * Dialog for showing disabled device selection options.
 */
class DisabledDeviceSelectionDialog(
    private val context: Context,
    private val devices: List<HomeDevice>
) {

    /**
     * Null until show() runs createDialog(); the later steps use safe calls, so they do nothing
     * while it is unset.
     */
    private var dialog: Dialog? = null

    companion object {
        private val BG_COLOR = Color.parseColor("#1A1A1A")
    }

    fun show() {
        createDialog()
        configureDialogWindow()
        initializeDialogViews()
        showDialog()
    }

    private fun createDialog() {
        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been added.
        dialog = Dialog(context, R.style.TransparentDialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_device_selection_disabled)
        }
    }

    private fun configureDialogWindow() {
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full screen width, height fitted to the device list; the transparent background lets
            // the layout's own background show.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.5f)
            setGravity(Gravity.CENTER)
        }
    }

    private fun initializeDialogViews() {
        dialog?.let { dialog ->
            setupDevicesList(dialog)
            setupCloseButton(dialog)
        }
    }

    private fun setupDevicesList(dialog: Dialog) {
        val devicesList = dialog.findViewById<LinearLayout>(R.id.devicesContainer)
        // Buttons are added in list order; an empty list leaves the container with no buttons.
        devices.forEach { device -> addDeviceButton(device, devicesList) }
    }

    private fun addDeviceButton(device: HomeDevice, container: LinearLayout) {
        createButton().apply {
            text = device.friendlyName
            setDeviceIcon(this, device.deviceType)
            // Make button non-clickable (disabled)
            isEnabled = false
            // View alpha also multiplies the icon's own alpha of 128, so the icon ends near a
            // quarter opacity (0.5 × 128/255 ≈ 0.25).
            alpha = 0.5f // Make it look disabled
            container.addView(this)
        }
    }

    private fun createButton(): Button {
        return Button(context).apply {
            // The bottom margin spaces consecutive buttons apart.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.padding_12)) }
            applyButtonStyle(this)
        }
    }

    private fun applyButtonStyle(button: Button) {
        button.background = ContextCompat.getDrawable(button.context, R.drawable.bg_device_button_disabled)
        button.setPadding(
            button.resources.getDimensionPixelSize(R.dimen.padding_16),
            button.resources.getDimensionPixelSize(R.dimen.padding_4),
            button.resources.getDimensionPixelSize(R.dimen.padding_16),
            button.resources.getDimensionPixelSize(R.dimen.padding_4)
        )
        // Use a more muted color for disabled state
        button.setTextColor(Color.parseColor("#999999"))
        button.textSize = 16f
        button.isAllCaps = false
        // Text starts at the left, next to the icon, and is centred vertically.
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        button.compoundDrawablePadding = button.resources.getDimensionPixelSize(R.dimen.padding_12)
    }

    private fun setDeviceIcon(button: Button, deviceType: HomeDeviceType) {
        // Only these two types get an icon; for any other type, 0 skips the icon entirely.
        val iconResource = when (deviceType) {
            HomeDeviceType.SAMSUNG_TIZEN -> R.drawable.vzb_ic_samsung_active
            HomeDeviceType.FIRE_TV -> R.drawable.vzb_ic_firetv_active
            else -> 0
        }

        if (iconResource != 0) {
            // mutate() gives this button its own drawable state, so setting the alpha does not
            // fade the same icon used elsewhere.
            val drawable = ContextCompat.getDrawable(button.context, iconResource)?.mutate()
            // Apply transparency to make icon look disabled (50% alpha)
            drawable?.alpha = 128
            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }
    }

    private fun setupCloseButton(dialog: Dialog) {
        // Dismissing is the only action the dialog offers, since every device button is disabled.
        dialog.findViewById<ImageButton>(R.id.closeButton)
            .setOnClickListener { dialog.dismiss() }
    }

    private fun showDialog() {
        dialog?.show()
    }
}

package tv.belsario.tplay

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

/**
 * A simple loading dialog that displays a progress bar while content is being prepared.
 * 
 * This dialog is non-cancelable by the user and should be explicitly dismissed by calling
 * the `dismiss()` method. It has a transparent background with a dark card in the center
 * containing a progress bar.
 * 
 * @param context The context used to create the dialog
 */
class LoadingDialog(context: Context) {
    private val dialog: Dialog = Dialog(context)

    init {
        // This must come before setContentView below, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is non-cancelable, so neither the back key nor an outside tap closes it. Only
        // dismiss() does.
        dialog.setCancelable(false)
        
        // Create card view for the dialog
        val cardView = CardView(context).apply {
            radius = context.resources.getDimensionPixelSize(R.dimen.dialog_corner_radius).toFloat()
            setCardBackgroundColor(Color.parseColor("#1A1A1A"))
            // Zero elevation keeps the card flat with no shadow.
            cardElevation = 0f
        }
        
        // Create linear layout to hold progress bar
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val padding = context.resources.getDimensionPixelSize(R.dimen.dialog_padding)
            setPadding(padding, padding, padding, padding)
        }
        
        // Create and configure progress bar
        val progressBar = ProgressBar(context).apply {
            val size = context.resources.getDimensionPixelSize(R.dimen.progress_bar_size)
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
                setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.padding_12))
            }
            // The spinner colour comes from a color resource instead of the theme accent.
            indeterminateTintList = ContextCompat.getColorStateList(context, R.color.tmobile_magenta)
        }
        
        // Assemble the dialog views
        layout.addView(progressBar)
        cardView.addView(layout)
        dialog.setContentView(cardView)
        
        // Set dialog width
        dialog.window?.setLayout(
            context.resources.getDimensionPixelSize(R.dimen.loading_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Shows the loading dialog.
     */
    fun show() {
        dialog.show()
    }

    /**
     * Dismisses the loading dialog if it is currently showing.
     */
    fun dismiss() {
        // The guard makes calling dismiss() on a dialog that is hidden or never shown a no-op, so
        // repeated calls are harmless.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}

/*
 * Wraps a platform Dialog that is built once in the constructor as a rounded card with a fixed
 * background color, holding a centered indeterminate progress bar, with sizes taken from dimension
 * resources. The dialog cannot be cancelled, so back presses and outside taps leave it open, and
 * callers must call dismiss() themselves. show() and dismiss() are the only entry points.
 */
package tv.belsario.tplay.ui.dialogs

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
import tv.belsario.tplay.R

/**
 * LoadingDialog - non-cancelable loading dialog with progress indicator
 */
class LoadingDialog(context: Context) {

    private val dialog: Dialog = Dialog(context).apply {
        // Removing the title has to happen before setContentView below, because the platform
        // requires window features to be requested first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets only the card and its rounded corners show, instead
        // of the default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)

        // Create card container
        val cardView = CardView(context).apply {
            radius = context.resources.getDimensionPixelSize(R.dimen.dialog_corner_radius).toFloat()
            setCardBackgroundColor(Color.parseColor("#1A1A1A"))
            cardElevation = 0f
        }

        // Create content container
        val containerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                context.resources.getDimensionPixelSize(R.dimen.dialog_padding),
                context.resources.getDimensionPixelSize(R.dimen.dialog_padding),
                context.resources.getDimensionPixelSize(R.dimen.dialog_padding),
                context.resources.getDimensionPixelSize(R.dimen.dialog_padding)
            )
        }

        // Add progress bar
        val progressBar = ProgressBar(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                context.resources.getDimensionPixelSize(R.dimen.progress_bar_size),
                context.resources.getDimensionPixelSize(R.dimen.progress_bar_size)
            ).apply {
                gravity = Gravity.CENTER
                // Sets a bottom margin only; resources here is the progress bar's own, taken from
                // the same context.
                setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.padding_12))
            }
            // Colors the spinning indeterminate drawable from a color resource rather than the
            // theme default.
            indeterminateTintList = ContextCompat.getColorStateList(context, R.color.tmobile_magenta)
        }

        containerLayout.addView(progressBar)
        cardView.addView(containerLayout)
        setContentView(cardView)

        // Width is fixed by a dimension resource while height wraps the card's content.
        window?.setLayout(
            context.resources.getDimensionPixelSize(R.dimen.loading_dialog_width),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        // This guard makes dismiss() do nothing when the dialog was never shown or is already
        // dismissed, so it can be called more than once.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}

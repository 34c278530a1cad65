package tv.belsario.tplay.adPlugin

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt
import tv.belsario.tplay.R
import tv.belsario.utils.Logger

/**
 * Height is fixed to a dimension resource and width follows the drawable's aspect ratio. The
 * parent's measure specs are ignored when the drawable has a size.
 */
class BelsarioFitWidthImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Check if the drawable is available
        if (drawable != null) {
            val intrinsicWidth = drawable.intrinsicWidth
            val intrinsicHeight = drawable.intrinsicHeight

            // If the intrinsic size is valid, scale based on height
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                val desiredHeight = resources.getDimension(R.dimen.ad_belsario_mini_controller_thumbnail_height).toInt()
                val aspectRatio = intrinsicWidth.toFloat() / intrinsicHeight.toFloat()
                // For example, a 1600x900 drawable at a height of 90 px gives a ratio of about
                // 1.78 and a width of 160.
                val desiredWidth = (desiredHeight * aspectRatio).roundToInt()

                Logger.d("BelsarioFitWidthImageView", "drawable: ${intrinsicWidth}x${intrinsicHeight}, measured: ${desiredWidth}x${desiredHeight}")
                setMeasuredDimension(desiredWidth, desiredHeight)
                return
            }
        }
        // Fallback to default measurement if there is no drawable or its dimensions are invalid
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}

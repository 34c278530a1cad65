package tv.belsario.tplay.adPlugin

import android.content.Context
import android.util.AttributeSet

/**
 * The ad's full-minus-mini view: the full ad view (web page and countdown) in that layout slot.
 */
class AdFullMinusMiniView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AdFullView(context, attrs, defStyleAttr)

/*
 * Shows a compact ad row with a thumbnail, title, description, call-to-action button and progress
 * bar. updateMetadata fills the texts and the button from an AdMetadata and resets the thumbnail
 * to a placeholder. When a thumbnail URL is given, setRoundedImage downloads it on a new
 * background thread, rounds its corners with getRoundedCornerBitmap and posts the result to the
 * main thread. updateContent moves the progress bar from an Ad's status, on its own.
 */
package tv.belsario.tplay.adPlugin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import java.net.URL
import tv.belsario.api.session.Ad
import tv.belsario.tplay.R
import tv.belsario.utils.Logger

class AdMiniView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * With attachToRoot true, the layout's children are added to this LinearLayout, and inflate
     * returns this view, so the lookups below search it.
     */
    private val binding: View = LayoutInflater.from(context).inflate(R.layout.vzb_mini_ad_view, this, true)
    private val thumbnailView: ImageView = binding.findViewById(R.id.ad_thumbnail_view)
    private val titleView: TextView = binding.findViewById(R.id.ad_title_view)
    private val descriptionView: TextView = binding.findViewById(R.id.ad_description_view)
    private val progressBar: ProgressBar = binding.findViewById(R.id.ad_progress_bar)
    private val ctaBtn: TextView = binding.findViewById(R.id.cta_button)

    init {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    fun updateMetadata(ad: AdMetadata) {
        Logger.d("AdMiniView", "updateMetadata ad: $ad")

        titleView.text = ad.title
        descriptionView.text = ad.description

        // An empty ctaText hides the button, but the click listener below is still set.
        ctaBtn.visibility = if (ad.ctaText.isNotEmpty()) {
            VISIBLE
        } else {
            GONE
        }

        ctaBtn.text = ad.ctaText
        ctaBtn.setOnClickListener {
            Logger.d("AdMiniView", "ctaBtn clicked")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.ctaUrl));
            context.startActivity(intent)
        }

        // The placeholder is set first so an earlier ad's thumbnail doesn't stay visible while a
        // download runs or after it fails.
        thumbnailView.setImageDrawable(resources.getDrawable(R.drawable.ad_thumbnail_placeholder))
        if (ad.thumbnailUrl.isNotEmpty()) {
            setRoundedImage(ad.thumbnailUrl, thumbnailView)
        }
    }

    fun setRoundedImage(imageUrl: String?, imageView: ImageView) {

        // Every call starts a separate thread, because network reads are not allowed on the main
        // thread.
        val thread = Thread(Runnable {
            try {
                val url = URL(imageUrl)
                // Data that is not an image decodes to null, which keeps the placeholder.
                val bitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                    ?: return@Runnable
                // The 12 dp radius is converted to pixels, so a density of 2.0 gives 24 px.
                val roundedBitmap = getRoundedCornerBitmap(bitmap, 12 * resources.displayMetrics.density)
                val mainHandler = Handler(Looper.getMainLooper())
                // Views may only be changed on the main thread, so the bitmap is handed over
                // through a main-looper Handler.
                mainHandler.post { imageView.setImageBitmap(roundedBitmap) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        })

        thread.start()
    }

    private fun getRoundedCornerBitmap(
        bitmap: Bitmap,
        radius: Float,
    ): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rectF = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        paint.isAntiAlias = true
        // The opaque rounded rectangle serves as a mask for the bitmap drawn next.
        canvas.drawRoundRect(rectF, radius, radius, paint)
        // SRC_IN keeps source pixels only where the mask is opaque, so the corners of the output
        // stay transparent.
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }

    fun updateContent(ad: Ad) {
        // Both values are divided by 1000 and truncated, so 95500 becomes 95, and max and progress
        // stay in the same unit.
        progressBar.max = (ad.adStatus.duration / 1000).toInt()
        progressBar.progress = (ad.adStatus.position / 1000).toInt()
    }

}

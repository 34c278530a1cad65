/*
 * Shows a full-screen ad as a web page in a WebView, backed by a tinted placeholder image, with a
 * circular progress bar and a countdown driven by ad playback. `updateMetadata` loads the ad's
 * page URL. The WebViewClient callbacks switch the view between loading, page-shown and fallback
 * states, and they record `currentLoadedUrl` and `hasLoadFailed`, which `updateMetadata` reads to
 * decide whether to skip a reload. `updateContent` refreshes only the timer widgets. `clear`
 * destroys the WebView, so the view cannot show another page afterwards.
 */
package tv.belsario.tplay.adPlugin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import tv.belsario.api.session.Ad
import tv.belsario.tplay.R
import tv.belsario.utils.Logger

open class AdFullView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Because the layout is inflated with attachToRoot true, `inflate` returns this FrameLayout
     * itself, and the lookups below search its new children.
     */
    private val binding = LayoutInflater.from(context).inflate(
        R.layout.vzb_full_ad_view, this, true
    )

    private val webView: WebView = binding.findViewById(R.id.ad_webview)
    private val fallbackImage: ImageView = binding.findViewById(R.id.ad_fallback_image)
    private val loadingProgress: ProgressBar = binding.findViewById(R.id.loading_progress)
    private val progressCircular: ProgressBar = binding.findViewById(R.id.progress_circular)
    private val countdownTimer: TextView = binding.findViewById(R.id.countdown_timer)

    // Track currently loaded URL to allow reloading after load failures
    private var currentLoadedUrl: String? = null
    /**
     * Set by `onReceivedError` and reset only when a page finishes at progress 100. While true,
     * the next `updateMetadata` always reloads.
     */
    private var hasLoadFailed = false

    init {
        // Overrides any layout params from XML so the ad always fills its parent.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Set initial fallback image
        loadFallbackImage()
        setupWebView()
    }

    private fun loadFallbackImage() {
        // `wrap` plus `mutate` give this view its own drawable state, so the tint and alpha do not
        // change other users of the same resource.
        val backupImage: Drawable = DrawableCompat.wrap(
            resources.getDrawable(R.drawable.ad_placeholder)
        ).mutate()
        DrawableCompat.setTint(backupImage, resources.getColor(R.color.tmobile_magenta))
        // An alpha of 51 out of 255 draws the placeholder at about 20% opacity.
        backupImage.alpha = 51
        fallbackImage.setImageDrawable(backupImage)
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Use a hardware layer
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Serves a cached copy when one exists, even a stale one, and uses the network only
            // otherwise.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        webView.webViewClient = object : WebViewClient() {
            // Navigations to URLs containing the listed host stay in the WebView. Any other link
            // is sent out as an ACTION_VIEW intent, and returning true stops the WebView from
            // loading it too.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Don't open Ad WebPages URLs in WebView, open them in default external browser
                if (url.contains("s3-website-us-east-1.amazonaws.com")) {
                    // load this url inside webview only
                    return false
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.d("AdFullView", "Loading webpage $url")
                showLoadingState()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Logger.d("AdFullView", "Web page loaded successfully progress: ${view?.progress}")
                // A success is recorded only when the page finishes at progress 100. Any other
                // finish leaves the view in its loading state.
                if (view?.progress == 100) {
                    hasLoadFailed = false
                    currentLoadedUrl = url
                    showWebView()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // This overload also reports failures of subresources, so a single failed asset
                // switches the view to the fallback image and forces the next `updateMetadata` to
                // reload.
                hasLoadFailed = true
                currentLoadedUrl = null  // Clear tracking on error
                showFallbackState()
                Logger.e("AdFullView", "Web page load error: $error")
            }
        }
    }

    private fun showLoadingState() {
        fallbackImage.visibility = View.VISIBLE
        loadingProgress.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
    }

    private fun showWebView() {
        fallbackImage.visibility = View.GONE
        loadingProgress.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun showFallbackState() {
        fallbackImage.visibility = View.VISIBLE
        loadingProgress.visibility = View.GONE
        webView.visibility = View.INVISIBLE
    }

    // Update ad weburl
    fun updateMetadata(ad: AdMetadata, forceLoad: Boolean = false) {
        val newUrl = ad.fullScreenAdWebPage


        // Always reload if forced, or if URL changed, or if previous load failed
        val shouldLoad = forceLoad
                || currentLoadedUrl == null
                || hasLoadFailed
                || currentLoadedUrl != newUrl

        if (shouldLoad) {
            webView.loadUrl(newUrl)
            Logger.d("AdFullView", "Loading webpage $newUrl, forceLoad: $forceLoad, previouslyLoaded: ${currentLoadedUrl != null}, hasLoadFailed: $hasLoadFailed")
        } else {
            Logger.d("AdFullView", "Skipping load for $newUrl - already loaded successfully")
        }
    }

    // Update timer
    fun updateContent(ad: Ad) {
        // Milliseconds are truncated to whole seconds. For example, duration 30500 and position
        // 12900 give 30 and 12. The bar max becomes 30, its progress 12, and 18 seconds remain, so
        // the text reads "Ad\n0:18".
        val duration: Int = ad.adStatus.duration.toInt() / 1000
        val currentPosition: Int = ad.adStatus.position.toInt() / 1000
        val remainingDuration = duration - currentPosition
        progressCircular.max = duration
        progressCircular.progress = currentPosition
        val minutes = remainingDuration / 60
        val seconds = remainingDuration % 60

        // The text size is reapplied on every update from the minutes dimension.
        countdownTimer.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.timer_text_size_minutes)
        )
        countdownTimer.text = "Ad\n%d:%02d".format(minutes, seconds)
    }

    // Clean up WebView data to free memory resources
    fun clear() {
        Logger.d("AdFullView", "Clearing WebView data")

        // Clear history and form data
        webView.clearHistory()
        webView.clearFormData()

        // Stop loading and release resources
        webView.loadUrl("about:blank")
        webView.settings.javaScriptEnabled = false
        webView.settings.domStorageEnabled = false

        webView.removeAllViews()
        webView.stopLoading()
        webView.destroyDrawingCache()
        webView.destroy()
    }
}

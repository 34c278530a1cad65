package tv.belsario.tplay.adPlugin

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.json.JSONArray
import org.json.JSONObject
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.player.IPlayerCardPlugin
import tv.belsario.api.plugin.player.PlayerCardPluginEvent
import tv.belsario.api.plugin.player.PlayerCardPluginViewType
import tv.belsario.api.session.Ad
import tv.belsario.api.session.VideoStatus
import tv.belsario.tplay.BelsarioTPlay
import tv.belsario.utils.Logger

/**
 * Sample IPlayerCardPlugin implementation that shows ad companion views.
 * Triggers the following events:
 * - OnReadyToShow/OnNotReadyToShow: When ad status changes
 * - OnViewTapped: When mini view is tapped
 */
@ExperimentalCoroutinesApi
class AdPlugin : IPlayerCardPlugin {

    /**
     * Shared ID; every event this class sends carries it as pluginId.
     */
    companion object {
        const val PLUGIN_ID = "com.belsario.demo.ad"
        private const val LOG_TAG = "AdPlugin"
    }

    override val pluginId = PLUGIN_ID
    /**
     * offer() on this channel never suspends, so events can be sent from non-suspending callbacks
     * such as the click listener.
     */
    override val eventsObservable = BroadcastChannel<PlayerCardPluginEvent>(
        Channel.BUFFERED
    )

    /**
     * Updates collected in this scope run on the main thread, so updateAd and updateViews can
     * touch views directly.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)
    private var videoStatusSubscription: ReceiveChannel<VideoStatus>? = null

    private var currentAd: Ad? = null

    private var mMiniView: AdMiniView? = null
    private var mFullMinusMiniView: AdFullMinusMiniView? = null
    private var activityContext: Context? = null

    /**
     * Reports only whether an ad is held, not whether any view has been created.
     */
    fun canShow(): Boolean {
        return currentAd != null
    }

    /**
     * Called by BelsarioPlayerCardPlugin (library component) to retrieve the appropriate
     * view layer, based on the current [PlayerCardPluginViewType]
     *
     * A new instance of the view layer should be constructed if necessary.
     * Same instance should be returned if called by the SDK multiple times
     * without any state change (e.g. video end, ad end)
     */
    override fun getView(viewType: PlayerCardPluginViewType): View? {
        return when (viewType) {
            PlayerCardPluginViewType.MINI -> getOrCreateMiniView()
            PlayerCardPluginViewType.FULL_MINUS_MINI -> getOrCreateFullMinusMiniView()
            else -> null
        }
    }

    /**
     * Called by BelsarioPlayerCardPlugin (library component) when Activity is attached
     *
     * @param activityContext Activity context, could be used to inflate views
     */
    override fun onActivityAttached(activityContext: Context) {
        Logger.d(LOG_TAG, "onActivityAttached")

        this.activityContext = activityContext

        // Ad state is delivered via videoStatusObservable as part of BelsarioContext
        val pluginManager = BelsarioContext.getInstance().playerCardPluginManager

        // The subscription is opened before the current status is read below, so no update between
        // the read and the subscription is missed.
        videoStatusSubscription = pluginManager.videoStatusObservable.openSubscription()
        scope.launch {
            // Reads the field when the coroutine starts. If the activity was detached before then,
            // the field is null and nothing is collected.
            val subscription = videoStatusSubscription ?: return@launch
            // The loop ends when onActivityDetached cancels the subscription.
            for (videoStatus in subscription) {
                Logger.d(LOG_TAG, "Received ad update: ${videoStatus.ad}, currentAd: ${currentAd}, " +
                        "state: ${videoStatus.playerStateString}")
                updateAd(ad = videoStatus.ad)
            }
        }

        // Make sure to check current state of video upon attachment, in case we missed some events
        val currentVideoStatus = pluginManager.currentVideoStatus
        // Assigned directly rather than through updateAd, so no metadata lookup happens here.
        currentAd = currentVideoStatus?.ad
        if (currentAd != null) {
            eventsObservable.offer(
                PlayerCardPluginEvent.OnReadyToShow(
                    pluginId = pluginId
                )
            )
        }
    }

    /**
     * Called by BelsarioPlayerCardPlugin (library component) when Activity is detached
     */
    override fun onActivityDetached() {
        Logger.d(LOG_TAG, "onActivityDetached")

        videoStatusSubscription?.cancel()
        videoStatusSubscription = null

        activityContext = null
        // The views hold the old activity context, so they are dropped. The next attach builds new
        // ones.
        mMiniView = null
        mFullMinusMiniView?.clear()
        mFullMinusMiniView = null
    }

    /**
     * Returns the same instance until detach, as getView requires. Returns null while no activity
     * is attached.
     */
    private fun getOrCreateMiniView(): View? {
        if (mMiniView != null) {
            return mMiniView
        }
        val activityContext = this.activityContext ?: return null

        mMiniView = AdMiniView(activityContext) // Create the mini view
        mMiniView?.setOnClickListener {
            eventsObservable.offer(
                PlayerCardPluginEvent.OnViewTapped(
                    pluginId = pluginId
                )
            )
        }

        // Fills the new view from the ad already held, because updateViews runs only when the ad
        // changes.
        currentAd?.let { ad ->
            val adMetadata = getAdMetadata(ad)
            if (adMetadata != null) {
                mMiniView?.updateMetadata(adMetadata)
            }
        }

        return mMiniView
    }

    private fun getOrCreateFullMinusMiniView(): View? {
        if (mFullMinusMiniView != null) {
            return mFullMinusMiniView
        }
        val activityContext = this.activityContext ?: return null

        mFullMinusMiniView = AdFullMinusMiniView(activityContext) // Create the full minus mini view

        Logger.d(LOG_TAG, "getOrCreateFullMinusMiniView: currentAd: $currentAd")
        currentAd?.let { ad ->
            val adMetadata = getAdMetadata(ad)
            if (adMetadata != null) {
                mFullMinusMiniView?.updateMetadata(adMetadata, true)
            }
        }
        return mFullMinusMiniView
    }

    /**
     * Returns the first entry in "ads" whose "id" matches. optString yields "" for absent keys, so
     * only webPage is required. Returns null when there is no "ads" array or no match.
     */
    private fun getAdMetadata(ad: Ad): AdMetadata? {
        val adId = ad.adInfo.id
        Logger.d(LOG_TAG, "getAdMetadata ad: $adId")
        val adsConfig: JSONObject = BelsarioTPlay.getInstance().configManager.getAds()
        val adsArray: JSONArray = adsConfig.optJSONArray("ads")
            ?: return null

        // Find the ad that matches the ID
        for (i in 0 until adsArray.length()) {
            val adObject: JSONObject = adsArray.optJSONObject(i)
            if (adObject.optString("id") == adId) {
                val title = adObject.optString("title")
                val description = adObject.optString("description")
                val ctaText = adObject.optString("ctaText")
                val ctaUrl = adObject.optString("ctaUrl")
                val webPageUrl = adObject.optString("webPage")
                val thumbnailUrl = adObject.optString("thumbnail")
                Logger.d(LOG_TAG, "Title: $title, Description: $description , WebPage: $webPageUrl")
                if (webPageUrl.isEmpty()) {
                    Logger.e(LOG_TAG, "Web page URL is empty")
                    return null
                }
                return AdMetadata(
                    title = title,
                    description = description,
                    ctaText = ctaText,
                    ctaUrl = ctaUrl,
                    fullScreenAdWebPage = webPageUrl,
                    thumbnailUrl = thumbnailUrl
                )
            }
        }
        return null
    }

    /**
     * Called when video status changes, e.g. if the ad started or ended.
     */
    private fun updateAd(ad: Ad?) {
        // Same ad, so nothing to do
        if (ad == currentAd) {
            return
        }

        // If there is an incoming ad, make sure we have metadata for it
        if (ad != null) {
            Logger.d(LOG_TAG, "updateAd: ${ad.adInfo.id}")
            val adMetadata = getAdMetadata(ad)
            if (adMetadata == null) {
                Logger.e(LOG_TAG, "updateAd: No metadata found for ad: ${ad.adInfo.id}, not " +
                        "showing the ad companion")
                // currentAd is left unchanged, so a later status with the same ad retries the
                // lookup.
                return
            }
        }

        // Check if we need to trigger events (only when there's a change in ad status), and update
        // inner state
        val shouldTriggerReadyToShow = (ad != null && currentAd == null)
        val shouldTriggerNotReadyToShow = (ad == null && currentAd != null)
        // Stored before the attachment check, so views created later show this ad.
        currentAd = ad

        // Not visible, so return
        if (activityContext == null) {
            // No events while detached; onActivityAttached re-reads the current status and sends
            // OnReadyToShow itself.
            return
        }

        // Trigger events to notify the BelsarioPlayerCardPlugin (library component)
        if (shouldTriggerReadyToShow) {
            eventsObservable.offer(
                PlayerCardPluginEvent.OnReadyToShow(
                    pluginId = pluginId
                )
            )
        } else if (shouldTriggerNotReadyToShow) {
            eventsObservable.offer(
                PlayerCardPluginEvent.OnNotReadyToShow(
                    pluginId = pluginId
                )
            )
        }

        // Update views (only when we have a current ad to show)
        updateViews()
    }

    private fun updateViews() {
        // When the ad has ended, the views are left as they are; OnNotReadyToShow covers hiding
        // them.
        val ad = currentAd ?: return

        // Update mini view
        mMiniView?.updateContent(ad)

        // Update full view
        mFullMinusMiniView?.updateContent(ad)
        val adMetadata = getAdMetadata(ad)
        if (adMetadata != null) {
            mMiniView?.updateMetadata(adMetadata)
            mFullMinusMiniView?.updateMetadata(adMetadata)
        }
    }
}

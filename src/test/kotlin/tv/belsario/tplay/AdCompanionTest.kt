/*
 * Exercises the ad companion shown in the player card while a TV session plays, and also the ad
 * views and config managers on their own. Tests build on TestWorld. awaitConfigs polls until the
 * ads config is loaded, playerCard attaches the card to a connected activity, and tvStatus pushes
 * a video status, with or without an ad, through the session's video client. The main looper is
 * idled after each step. Layout is checked either as a sorted string of the view-id map or against
 * an expected map, following the layout rules the continuity manager registers.
 */
package tv.belsario.tplay

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.player.PlayerCardPluginViewType.FULL
import tv.belsario.api.plugin.player.PlayerCardPluginViewType.FULL_MINUS_MINI
import tv.belsario.api.plugin.player.PlayerCardPluginViewType.MINI
import tv.belsario.api.session.Ad
import tv.belsario.api.session.VideoStatus
import tv.belsario.tplay.TestWorld.idle
import tv.belsario.tplay.adPlugin.AdFullMinusMiniView
import tv.belsario.tplay.adPlugin.AdFullView
import tv.belsario.tplay.adPlugin.AdMetadata
import tv.belsario.tplay.adPlugin.AdMiniView
import tv.belsario.tplay.adPlugin.AdPlugin

class AdCompanionTest : ExampleAppTest() {
    /**
     * Getters, so each use reads the singleton at that moment rather than one captured when the
     * test object was built.
     */
    private val sdk get() = BelsarioContext.getInstance()
    private val card get() = sdk.playerCardPluginManager
    private val configs get() = BelsarioTPlay.getInstance().configManager

    /** Init loads the configs off the main thread; waits until the ads file is in. */
    private fun awaitConfigs() {
        // Polls every 20 ms for at most 10 s; on timeout it simply returns, and the later
        // assertions fail instead.
        val deadline = System.currentTimeMillis() + 10_000
        while (!configs.getAds().has("ads") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Then drains the main looper so work posted by the load is applied.
        idle()
    }

    /** A TV playing, and the player card open in the example activity. */
    private fun playerCard() {
        awaitConfigs()
        card.attachActivity(TestWorld.connectedActivity())
        idle()
    }

    private fun tvStatus(ad: Ad?) {
        // The link, title and other fields stay fixed, and only the ad varies; passing null
        // reports that no ad is playing.
        sdk.sessionManager.currentSession.videoClient.reportStatus(VideoStatus("plex://movie/1", "Movie", 2, 0, 0, ad))
        idle()
    }

    /**
     * Sorting gives a stable key order in the string, whatever order the map itself keeps.
     */
    private fun layout() = card.layout.toSortedMap().toString()

    @Test
    fun `an ad on the TV shows the ad companion, tapping swaps the two views, the ad's end restores the player`() {
        playerCard()
        assertEquals("{core_player=FULL}", layout())

        // Two reports for the same ad at 11 s and then 12 s into a 30 s ad; the countdown then
        // reads 0:18, which is 30 minus 12 seconds.
        tvStatus(Ad("ad-001", 30_000, 11_000))
        tvStatus(Ad("ad-001", 30_000, 12_000))

        // The ad becoming ready fires the Ad Show rule.
        assertEquals("{com.belsario.demo.ad=FULL_MINUS_MINI, core_player=MINI}", layout())
        val full = card.views[AdPlugin.PLUGIN_ID] as AdFullMinusMiniView
        val webView = full.findViewById<WebView>(R.id.ad_webview)
        assertEquals("https://www.example.com/ad-001", shadowOf(webView).lastLoadedUrl)
        assertEquals("Ad\n0:18", full.findViewById<TextView>(R.id.countdown_timer).text.toString())

        // Tapping the minimized core player fires Core Player Expand, which swaps the two views,
        // and the ad's view becomes an AdMiniView.
        card.tapCorePlayer()
        idle()
        assertEquals(mapOf("core_player" to FULL_MINUS_MINI, AdPlugin.PLUGIN_ID to MINI), card.layout)
        val mini = card.views[AdPlugin.PLUGIN_ID] as AdMiniView
        assertEquals("Sample Offer", mini.findViewById<TextView>(R.id.ad_title_view).text.toString())
        assertEquals("An example ad for testing.", mini.findViewById<TextView>(R.id.ad_description_view).text.toString())
        assertEquals("Learn more", mini.findViewById<TextView>(R.id.cta_button).text.toString())

        // The mini ad view itself is the tap target that fires Ad Expand.
        mini.performClick()
        idle()
        assertEquals(mapOf("core_player" to MINI, AdPlugin.PLUGIN_ID to FULL_MINUS_MINI), card.layout)

        // A status without an ad fires Ad Hide; only core_player is checked, because that rule
        // sets only it.
        tvStatus(null)
        assertEquals(FULL, card.layout["core_player"])
    }

    @Test
    fun `a second ad in the same player card shows its own metadata in the mini view`() {
        playerCard()
        tvStatus(Ad("ad-001", 30_000, 1_000))
        card.tapCorePlayer()
        idle()
        // The first ad is ended before the second starts, so the mini view must show the new ad's
        // metadata rather than keep the first one's.
        tvStatus(null)

        tvStatus(Ad("ad-002", 30_000, 1_000))
        card.tapCorePlayer()
        idle()

        val mini = card.views[AdPlugin.PLUGIN_ID] as AdMiniView
        assertEquals("Second Offer", mini.findViewById<TextView>(R.id.ad_title_view).text.toString())
        // The second ad has no call to action, so its button is hidden.
        assertEquals(View.GONE, mini.findViewById<TextView>(R.id.cta_button).visibility)
    }

    @Test
    fun `an ad with no entry in ads json shows nothing, and one that comes later still shows`() {
        playerCard()

        // An ad id with no config entry creates no view and leaves the layout as it was.
        tvStatus(Ad("ad-unknown", 30_000, 1_000))
        assertEquals("{core_player=FULL}", layout())
        assertTrue(card.views.isEmpty())

        // The earlier unknown ad does not block a later known one.
        tvStatus(Ad("ad-001", 30_000, 1_000))
        assertEquals(FULL_MINUS_MINI, card.layout[AdPlugin.PLUGIN_ID])
    }

    @Test
    fun `an ad already playing when the card opens is shown at once`() {
        awaitConfigs()
        val activity = TestWorld.connectedActivity()
        // The status arrives before the card is attached, so attaching has to pick up the ad that
        // is already playing.
        tvStatus(Ad("ad-001", 30_000, 1_000))

        card.attachActivity(activity)
        idle()

        assertEquals(FULL_MINUS_MINI, card.layout[AdPlugin.PLUGIN_ID])
    }

    @Test
    fun `the mini view hides the call to action when the ad has none`() {
        val mini = AdMiniView(TestWorld.startActivity())

        mini.updateMetadata(AdMetadata("Title", "Text", "", "", "https://www.example.com/ad", ""))

        assertEquals(View.GONE, mini.findViewById<TextView>(R.id.cta_button).visibility)
    }

    @Test
    fun `a thumbnail that is not an image does not crash the app`() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected instead of ending the run; the app's
        // own handler is restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        FakeInternet.answers["thumbs.example"] = 200
        // The thumbnail host answers 200 and Robolectric rejects invalid image data, so decoding
        // the downloaded response fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val mini = AdMiniView(TestWorld.startActivity())
        // The threads alive before the call are recorded, so the ones it starts can be found and
        // joined.
        val threads = Thread.getAllStackTraces().keys

        mini.updateMetadata(AdMetadata("Title", "Text", "", "", "https://www.example.com/ad", "https://thumbs.example/ad.png"))
        (Thread.getAllStackTraces().keys - threads).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
        Thread.setDefaultUncaughtExceptionHandler(appHandler)

        // Exactly one GET was made, for the thumbnail; the text after the last space is dropped
        // before comparing.
        assertEquals(listOf("GET https://thumbs.example/ad.png"), FakeInternet.requests.map { it.substringBeforeLast(' ') })
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun `the full ad view loads a page again only when forced, changed or not yet loaded`() {
        val activity = TestWorld.startActivity()
        val view = AdFullView(activity)
        val webView = view.findViewById<WebView>(R.id.ad_webview)
        fun ad(page: String) = AdMetadata("Title", "Text", "More", "", page, "")
        // A web view that always reports 100 progress, handed to onPageFinished so the ad view
        // records the page as fully loaded.
        val loaded = object : WebView(activity) {
            override fun getProgress() = 100
        }

        view.updateMetadata(ad("https://www.example.com/a"))
        shadowOf(webView).webViewClient.onPageFinished(loaded, "https://www.example.com/a")
        // The page is replaced behind the view's back; an unforced update with the same link then
        // leaves about:blank, showing no reload took place.
        webView.loadUrl("about:blank")
        view.updateMetadata(ad("https://www.example.com/a"))
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)

        // forceLoad reloads even the same link, while a different link reloads without being
        // forced.
        view.updateMetadata(ad("https://www.example.com/a"), forceLoad = true)
        assertEquals("https://www.example.com/a", shadowOf(webView).lastLoadedUrl)
        webView.loadUrl("about:blank")
        view.updateMetadata(ad("https://www.example.com/b"))
        assertEquals("https://www.example.com/b", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun `configs load from their bundled copies when the host cannot be reached, refresh keeps them, clear empties them`() {
        awaitConfigs()
        val filesDir = RuntimeEnvironment.getApplication().filesDir

        // With no host reachable, the values come from bundled copies: only ads has content, the
        // other two are empty objects, and the ads copy is also written to filesDir.
        assertEquals("ad-001", configs.getAds().getJSONArray("ads").getJSONObject(0).getString("id"))
        assertEquals("{}", configs.getTVDeepLinks().toString())
        assertEquals("{}", configs.getTPlayBelsarioVideos().toString())
        assertEquals(configs.getAds().toString(), JSONObject(File(filesDir, "ads.json").readText()).toString())

        val refreshed = runBlocking { configs.forceRefresh() }
        // forceRefresh reports for each file whether it was refreshed; all three are false
        // offline, and the loaded ads stay in place.
        assertEquals(mapOf("tv_deep_links.json" to false, "tplay_belsario_videos.json" to false, "ads.json" to false), refreshed)
        assertTrue(configs.getAds().has("ads"))

        // clearCache empties the in-memory value and also deletes the file.
        configs.clearCache()
        assertEquals("{}", configs.getAds().toString())
        assertFalse(File(filesDir, "ads.json").exists())
    }

    @Test
    fun `the TV deep links manager loads, refreshes and clears the same way`() {
        val context = RuntimeEnvironment.getApplication()
        val deepLinks = TVDeepLinksManager(context)
        val file = File(context.filesDir, "tv_deep_links.json")
        // Deleted first, so load has to create the file itself.
        file.delete()

        runBlocking { deepLinks.load() }
        assertEquals("{}", deepLinks.getTVDeepLinks().toString())
        assertTrue(file.exists())
        // Offline, forceRefresh returns false.
        assertFalse(runBlocking { deepLinks.forceRefresh() })

        deepLinks.clearCache()
        assertFalse(file.exists())
    }
}

/*
 * Checks the analytics events recorded during TV and phone starts, the outgoing attribution
 * requests, clearing of the subscriber id, and the app mapper and video-info helpers. Each flow
 * runs against TestWorld with one discovered TV and records events through
 * TestWorld.recordAnalytics. The main looper is idled after each tap. Outgoing requests are read
 * back from FakeInternet as text lines.
 */
package tv.belsario.tplay

import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import tv.belsario.api.BelsarioContext
import tv.belsario.api.ScreenType
import tv.belsario.tplay.TPlayVideoInfo.Provider
import tv.belsario.tplay.TestWorld.idle
import tv.belsario.tplay.TestWorld.roku
import tv.belsario.tplay.TestWorld.samsung
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsEvent
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsEvent.TVConnection
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsEvent.UserSelection
import tv.belsario.tplay.analytics.BelsarioTPlayAnalyticsManager
import tv.belsario.tplay.example.ExampleActivity
import tv.belsario.tplay.utils.BelsarioTPlayAppMapper
import tv.belsario.tplay.utils.TPlayVideoInfoUtils

class AnalyticsAndHelpersTest : ExampleAppTest() {
    @Test
    fun `a TV start reports the dialog, the selection, the connection, the video state and the disconnect`() {
        // One TV on the network, so the dialog lists only it, at index 0.
        TestWorld.network(roku)
        val events = TestWorld.recordAnalytics()
        val dialog = TestWorld.openDeviceDialog(TestWorld.startActivity())

        (dialog.findViewById<LinearLayout>(R.id.devicesContainer).getChildAt(0) as Button).performClick()
        idle()
        // Disconnecting the session produces the last event, which carries null as its second
        // value.
        BelsarioContext.getInstance().sessionManager.disconnectSession()
        idle()

        assertEquals(BelsarioTPlayAnalyticsEvent.DeviceSelectionDialogShown(listOf(roku)), events[0])
        assertEquals(UserSelection.TVSelected(roku), events[1])
        assertEquals(TVConnection.Connecting(roku), events[2])
        assertEquals(TVConnection.Connected(roku), events[3])
        // The video state event carries the sample video's title and TV link.
        assertEquals(
            BelsarioTPlayAnalyticsEvent.VideoStateChanged(
                "Big Buck Bunny", "plex://movie/big-buck-bunny", BelsarioTPlayAnalyticsEvent.VideoState.PLAYING
            ),
            events[4]
        )
        assertEquals(TVConnection.Disconnected(roku, null), events[5])
        // Exactly six events, so no extra event slips into a TV start.
        assertEquals(6, events.size)
    }

    @Test
    fun `a phone start and a closed dialog are reported`() {
        TestWorld.network(roku)
        val events = TestWorld.recordAnalytics()
        val activity = TestWorld.startActivity()

        // The dialog is opened twice, once to pick the phone and once to close it.
        TestWorld.openDeviceDialog(activity).findViewById<Button>(R.id.watchOnPhoneButton).performClick()
        idle()
        TestWorld.openDeviceDialog(activity).findViewById<ImageButton>(R.id.closeButton).performClick()
        idle()

        // Shown events are filtered out, because each of the two openings records one.
        assertEquals(
            listOf(UserSelection.MobileSelected, BelsarioTPlayAnalyticsEvent.DeviceSelectionDialogDismissed),
            events.filter { it !is BelsarioTPlayAnalyticsEvent.DeviceSelectionDialogShown }
        )
    }

    @Test
    fun `a TV or phone selection fires the Plex attribution request`() {
        idle()
        FakeInternet.answers["plex.adsmeasurement.com"] = 200
        // The shared prefix; only device_type differs between a TV selection and a phone
        // selection.
        val base = "GET https://plex.adsmeasurement.com/v1/click?product=belsario&api_key=YOUR_PLEX_API_KEY" +
            "&campaign_name=tmobile_belsario&campaign_id=tmobile_belsario&ad_type=tmobile_belsario"

        BelsarioTPlayAnalyticsManager.getInstance().trackTVSelected(roku)
        assertEquals(listOf("$base&device_type=tv BelsarioTPlay-Android"), FakeInternet.awaitRequests(1))
        BelsarioTPlayAnalyticsManager.getInstance().trackMobileSelected()
        // The second call adds the phone request at index 1.
        assertEquals("$base&device_type=mobile BelsarioTPlay-Android", FakeInternet.awaitRequests(2)[1])
    }

    @Test
    fun `Kochava attribution is sent only for a configured provider and device type`() {
        FakeInternet.answers["control.kochava.com"] = 200
        val kochava = KochavaManager(RuntimeEnvironment.getApplication())

        runBlocking {
            // Three attempts, and only the first pairs the configured provider with a device type
            // that has a campaign, so it is the only request sent.
            kochava.makeAttributionRequest(Provider.PLEX, roku, "site 1")
            kochava.makeAttributionRequest(Provider.PLEX, samsung, "site 1")
            kochava.makeAttributionRequest(Provider.TBS, roku, "site 1")
        }

        // The site id is form-encoded, so the space becomes a plus sign.
        assertEquals(
            listOf(
                "GET https://control.kochava.com/v1/cpi/click?campaign_id=YOUR_KOCHAVA_ROKU_CAMPAIGN_ID" +
                    "&network_id=15914&pbr=1&device_id=roku-1&site_id=site+1 BelsarioTPlay-Android"
            ),
            FakeInternet.requests
        )
    }

    @Test
    fun `clearSubscriberId hands the SDK an empty subscriber id`() {
        val sdk = BelsarioContext.getInstance()
        sdk.addCustomEventAttributes(JSONObject(mapOf("subscriber_id" to "sub-42")))

        // Clearing keeps the key with an empty value; getString would throw if the key were gone.
        BelsarioTPlay.getInstance().clearSubscriberId()

        assertEquals("", sdk.customEventAttributes.getString("subscriber_id"))
    }

    @Test
    fun `the app mapper finds providers, app ids and keys`() {
        // Provider lookup ignores the case of the scheme and also matches a web link, while an
        // unknown scheme gives null.
        assertEquals(Provider.PLEX, BelsarioTPlayAppMapper.getProviderFromDeepLink("PLEX://movie/1"))
        assertEquals(Provider.TNT, BelsarioTPlayAppMapper.getProviderFromDeepLink("https://tntdrama.com/watch"))
        assertNull(BelsarioTPlayAppMapper.getProviderFromDeepLink("netflix://title/1"))
        assertEquals("BELSARIO_TBS_APP_ID", BelsarioTPlayAppMapper.getAppId("TBS"))
        assertNull(BelsarioTPlayAppMapper.getAppId("hulu"))
        // Key lookup by app id is case-sensitive, so the lower-case id gives null.
        assertEquals("plex", BelsarioTPlayAppMapper.getAppKey("BELSARIO_PLEX_APP_ID"))
        assertNull(BelsarioTPlayAppMapper.getAppKey("belsario_plex_app_id"))
        // getProvider and getAppId are inverses for every provider.
        Provider.values().forEach { assertSame(it, BelsarioTPlayAppMapper.getProvider(BelsarioTPlayAppMapper.getAppId(it)!!)) }
        // Default options support exactly one app.
        assertEquals(mapOf("plex" to "BELSARIO_PLEX_APP_ID"), BelsarioTPlayOptions().supportedApps)
    }

    @Test
    fun `the video id comes from the TV link, and utm_source is added for Plex by screen type`() {
        val video = ExampleActivity.PLEX_VIDEO
        // With no id set, the TV deep link becomes the id; an id that is already set is kept.
        assertEquals("plex://movie/big-buck-bunny", TPlayVideoInfoUtils.updateVideoInfoId(video).id)
        assertEquals("kept", TPlayVideoInfoUtils.updateVideoInfoId(video.copy(id = "kept")).id)

        fun utm(url: String, provider: Provider?, type: String?) =
            TPlayVideoInfoUtils.appendUTMParameterToUrl(url, provider, type?.let { ScreenType(it) })
        // The utm parameter is joined with & when the link already has a query and with ?
        // otherwise; a screen type without a mapping, a null type, or another provider leaves the
        // link unchanged.
        assertEquals("plex://m/1?a=1&utm_source=firetv-belsario", utm("plex://m/1?a=1", Provider.PLEX, "firetv"))
        assertEquals("plex://m/1?utm_source=samsung-belsario", utm("plex://m/1", Provider.PLEX, "SamsungTV_Tizen"))
        assertEquals("plex://m/1", utm("plex://m/1", Provider.PLEX, "chromecast"))
        assertEquals("plex://m/1", utm("plex://m/1", Provider.PLEX, null))
        assertEquals("tnt://m/1", utm("tnt://m/1", Provider.TNT, "roku"))
    }
}

/*
 * Checks that the example application's start-up leaves the SDK started with its app id, a single
 * AdPlugin, four rules in this order and verbose logging, and that BelsarioTPlay refuses
 * getInstance before init.
 */
package tv.belsario.tplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.belsario.api.BelsarioContext
import tv.belsario.tplay.adPlugin.AdPlugin
import tv.belsario.tplay.example.ExampleApplication
import tv.belsario.utils.Logger

class InitTest : ExampleAppTest() {
    @Test
    fun `the example app's init starts the SDK with its app id, the ad plugin and its rules`() {
        // The SDK's start completes in a main-looper post, so the looper must run before isStarted
        // is true.
        TestWorld.idle()
        val sdk = BelsarioContext.getInstance()

        assertTrue(sdk.isStarted)
        assertEquals(ExampleApplication.APP_ID, sdk.appId)
        assertTrue(sdk.playerCardPluginManager.plugins.single() is AdPlugin)
        assertEquals(
            listOf("Ad Show", "Ad Hide", "Core Player Expand", "Ad Expand"),
            sdk.playerCardPluginManager.rules.map { it.name }
        )
        assertTrue(Logger.isVerbose())
    }

    @Test
    fun `getInstance before init throws`() {
        // reset clears both the instance and the init flag, as in a process that never ran init.
        TestWorld.reset()
        assertThrows(IllegalStateException::class.java) { BelsarioTPlay.getInstance() }
    }
}

/*
 * Builds one screen in code, with a cast button, a Play button and a text view stacked vertically.
 * Tapping Play launches a main-thread coroutine that asks the T-Play singleton to start the fixed
 * sample video. The result is stored in lastResult and written as text to the view. The SDK itself
 * is set up earlier, in the Application's onCreate, so the activity only calls getInstance.
 */
package tv.belsario.tplay.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.belsario.tplay.BelsarioTPlay
import tv.belsario.tplay.CastButton
import tv.belsario.tplay.StartVideoResult
import tv.belsario.tplay.TPlayVideoInfo

/**
 * The app's screen: a cast button, and a play action that starts a Plex video through T-Play and
 * shows the result.
 */
class ExampleActivity : Activity() {
    companion object {
        /**
         * Carries two links, a web link for watching on the phone and an app deep link for the TV;
         * the tests also read this object to check how the video id is derived from the TV link.
         */
        val PLEX_VIDEO = TPlayVideoInfo(
            mobileDeepLinkUrl = "https://watch.plex.tv/movie/big-buck-bunny",
            tvDeepLinkUrl = "plex://movie/big-buck-bunny?year=2008",
            title = "Big Buck Bunny",
            subtitle = "2008 - Animation"
        )
    }

    lateinit var castButton: CastButton
    lateinit var playButton: Button
    lateinit var resultView: TextView
    /**
     * Stays null until the first start finishes; afterwards it always holds the most recent
     * outcome, so code holding the activity can read it.
     */
    var lastResult: StartVideoResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        castButton = CastButton(this)
        playButton = Button(this).apply { text = "Play" }
        resultView = TextView(this)
        playButton.setOnClickListener { play(PLEX_VIDEO) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(castButton)
            addView(playButton)
            addView(resultView)
        })
    }

    fun play(video: TPlayVideoInfo) {
        // The Main dispatcher lets the result be written straight to the TextView; startVideo does
        // not return until there is an outcome, which in the example run includes picking a TV
        // from a dialog.
        CoroutineScope(Dispatchers.Main).launch {
            val result = BelsarioTPlay.getInstance().startVideo(this@ExampleActivity, video)
            lastResult = result
            resultView.text = result.toString()
        }
    }
}

/*
 * Sets T-Play up once per process, before any activity exists, so screens can simply call
 * BelsarioTPlay.getInstance(); the example turns debug mode on.
 */
package tv.belsario.tplay.example

import android.app.Application
import tv.belsario.tplay.BelsarioTPlay
import tv.belsario.tplay.BelsarioTPlayOptions

/**
 * The app's part of the start: T-Play is set up once, in the Application.
 */
class ExampleApplication : Application() {
    companion object {
        const val APP_ID = "EXAMPLE_APP_ID"
    }

    override fun onCreate() {
        super.onCreate()
        BelsarioTPlay.init(this, APP_ID, BelsarioTPlayOptions(debugMode = true))
    }
}

// Stand-in for the Belsario casting SDK's player card plugin API (Kotlin, as the real one is): the
// plugin contract, its events and view types, and the layout rules the app configures.
package tv.belsario.api.plugin.player

import android.content.Context
import android.view.View
import kotlinx.coroutines.channels.BroadcastChannel

enum class PlayerCardPluginViewType {
    FULL,
    FULL_MINUS_MINI,
    MINI
}

sealed class PlayerCardPluginEvent {
    abstract val pluginId: String

    data class OnReadyToShow(override val pluginId: String) : PlayerCardPluginEvent()

    data class OnNotReadyToShow(override val pluginId: String) : PlayerCardPluginEvent()

    data class OnViewTapped(override val pluginId: String) : PlayerCardPluginEvent()
}

interface IPlayerCardPlugin {
    val pluginId: String
    val eventsObservable: BroadcastChannel<PlayerCardPluginEvent>

    fun getView(viewType: PlayerCardPluginViewType): View?

    fun onActivityAttached(activityContext: Context)

    fun onActivityDetached()
}

/** Puts the view [viewId] ("core_player" or a plugin id) into [viewType]. */
class LayoutAction(val viewId: String, val viewType: PlayerCardPluginViewType)

/** On [event], when [condition] holds on the current layout (view id to type), apply [actions]. */
class LayoutRule(
    val name: String,
    val event: PlayerCardPluginEvent,
    val condition: (PlayerCardPluginEvent, Map<String, PlayerCardPluginViewType>) -> Boolean,
    val actions: List<LayoutAction>
)

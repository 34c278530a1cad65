// Stand-in for the Belsario casting SDK's player card: it attaches the registered plugins to the
// card's activity, hands them the TV's video status, and applies the configured layout rules to
// their events, asking each plugin named for its view of the new type.
package tv.belsario.api.plugin.player

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import tv.belsario.api.session.VideoStatus

class PlayerCardPluginManager {
    companion object {
        const val CORE_PLAYER = "core_player"
    }

    private val registered = mutableListOf<IPlayerCardPlugin>()
    private val currentLayout = mutableMapOf<String, PlayerCardPluginViewType>()
    private val currentViews = mutableMapOf<String, View?>()
    private var scope: CoroutineScope? = null

    val plugins: List<IPlayerCardPlugin> get() = registered.toList()
    var rules: List<LayoutRule> = emptyList()
        private set
    val layout: Map<String, PlayerCardPluginViewType> get() = currentLayout.toMap()
    val views: Map<String, View?> get() = currentViews.toMap()

    val videoStatusObservable = BroadcastChannel<VideoStatus>(Channel.BUFFERED)
    var currentVideoStatus: VideoStatus? = null
        private set

    fun register(plugin: IPlayerCardPlugin) {
        registered.add(plugin)
    }

    fun configure(rules: List<LayoutRule>) {
        this.rules = rules
    }

    /** The player card opens in [activity]: the core player is FULL. */
    fun attachActivity(activity: Context) {
        detachActivity()
        currentLayout[CORE_PLAYER] = PlayerCardPluginViewType.FULL
        val cardScope = CoroutineScope(Job() + Dispatchers.Main).also { scope = it }
        registered.forEach { plugin ->
            // Subscribed before attaching, so an event sent while attaching is not lost.
            val events = plugin.eventsObservable.openSubscription()
            cardScope.launch { for (event in events) onEvent(event) }
            plugin.onActivityAttached(activity)
        }
    }

    fun detachActivity() {
        val cardScope = scope ?: return
        scope = null
        cardScope.cancel()
        registered.forEach { it.onActivityDetached() }
        currentLayout.clear()
        currentViews.clear()
    }

    /** The user taps the core player's view. */
    fun tapCorePlayer() = onEvent(PlayerCardPluginEvent.OnViewTapped(CORE_PLAYER))

    fun onVideoStatus(status: VideoStatus) {
        currentVideoStatus = status
        videoStatusObservable.offer(status)
    }

    private fun onEvent(event: PlayerCardPluginEvent) {
        rules.filter { it.event == event && it.condition(event, currentLayout.toMap()) }.forEach { rule ->
            rule.actions.forEach { action ->
                currentLayout[action.viewId] = action.viewType
                registered.find { it.pluginId == action.viewId }?.let { plugin ->
                    currentViews[action.viewId] = plugin.getView(action.viewType)
                }
            }
        }
    }
}

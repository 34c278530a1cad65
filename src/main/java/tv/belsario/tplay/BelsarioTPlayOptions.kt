package tv.belsario.tplay

import tv.belsario.tplay.utils.BelsarioTPlayAppMapper

/**
 * SDK initialization options
 */
class BelsarioTPlayOptions(
    var debugMode: Boolean = false,
    var supportedApps : Map<String, String> = BelsarioTPlayAppMapper.defaultSupportedApps
)

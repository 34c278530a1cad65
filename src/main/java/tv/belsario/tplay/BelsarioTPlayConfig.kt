package tv.belsario.tplay

/**
 * Belsario T-Play Configuration
 */
data class BelsarioTPlayConfig(
    /**
     * The Belsario app ID
     */
    val appId: String
)

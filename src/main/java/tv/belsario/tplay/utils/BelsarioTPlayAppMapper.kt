package tv.belsario.tplay.utils

import java.util.Locale
import tv.belsario.tplay.TPlayVideoInfo

/**
 * Belsario T-Play App ID Mapper Utility
 * Maps between T-Play app keys and their corresponding Belsario App IDs,
 * providing lookup in both directions and deep link parsing.
 */
object BelsarioTPlayAppMapper {
    private const val TBS_APP_ID = "BELSARIO_TBS_APP_ID"
    private const val TNT_APP_ID = "BELSARIO_TNT_APP_ID"
    private const val PLEX_APP_ID = "BELSARIO_PLEX_APP_ID"

    private const val TBS_APP_KEY: String = "tbs"
    private const val TNT_APP_KEY: String = "tnt"
    private const val PLEX_APP_KEY: String = "plex"

    // Mapping from App Keys to App IDs for T-Play services
    private val appIdMap: Map<String, String> = mapOf(
        TBS_APP_KEY to TBS_APP_ID,
        TNT_APP_KEY to TNT_APP_ID,
        PLEX_APP_KEY to PLEX_APP_ID
    )

    /**
     * Default set of supported apps - Plex is supported by default
     */
    val defaultSupportedApps: Map<String, String> = mapOf(PLEX_APP_KEY to PLEX_APP_ID)

    /**
     * Get Belsario App ID for a given T-Play app key
     *
     * @param appKey T-Play app key (e.g., "tbs", "tnt", "plex")
     * @return Belsario App ID or null if not found
     */
    fun getAppId(appKey: String): String? {
        // Lookup ignores case, so "TNT" and "tnt" both give BELSARIO_TNT_APP_ID.
        return appIdMap[appKey.lowercase(Locale.getDefault())]
    }

    /**
     * Get T-Play app key for a given Belsario App ID
     *
     * @param appId Belsario App ID
     * @return T-Play app key or null if not found
     */
    fun getAppKey(appId: String): String? {
        // The reverse lookup needs an exact, case-sensitive App ID. Each App ID appears once in
        // the map, so at most one key matches.
        for (entry in appIdMap.entries) {
            if (entry.value == appId) {
                return entry.key
            }
        }
        return null
    }

    /**
     * Get the Provider enum from Belsario App ID
     */
    fun getProvider(appId: String): TPlayVideoInfo.Provider? {
        // Only the exact App ID constants map to a provider. Any other string, including a
        // different letter case, gives null.
        when (appId) {
            TNT_APP_ID -> return TPlayVideoInfo.Provider.TNT
            TBS_APP_ID -> return TPlayVideoInfo.Provider.TBS
            PLEX_APP_ID -> return TPlayVideoInfo.Provider.PLEX
            else -> return null
        }
    }

    /**
     * Get the Belsario App ID from Provider enum
     */
    fun getAppId(provider: TPlayVideoInfo.Provider): String? {
        // This when has no else branch, so adding a Provider constant will not compile until it
        // gets a branch here.
        return when (provider) {
            TPlayVideoInfo.Provider.TNT -> TNT_APP_ID
            TPlayVideoInfo.Provider.TBS -> TBS_APP_ID
            TPlayVideoInfo.Provider.PLEX -> PLEX_APP_ID
        }
    }

    /**
     * Parse deep link to extract provider information
     *
     * @param deepLinkUrl The deep link URL
     * @return Provider enum or null if not found
     */
    fun getProviderFromDeepLink(deepLinkUrl: String): TPlayVideoInfo.Provider? {
        for (entry in appIdMap.entries) {
            // This is a plain substring test, checked in map order (tbs, tnt, plex). A URL
            // containing both "tbs" and "plex" resolves to TBS, and "plex" anywhere in the text,
            // even inside a longer word, counts as a match.
            if (deepLinkUrl.contains(entry.key, ignoreCase = true)) {
                return getProvider(entry.value)
            }
        }
        return null
    }

    /**
     * Get provider display name
     *
     * @param provider The provider enum
     * @return Display name
     */
    fun getProviderDisplayName(provider: TPlayVideoInfo.Provider): String {
        return when (provider) {
            TPlayVideoInfo.Provider.TNT -> "TNT"
            TPlayVideoInfo.Provider.TBS -> "TBS"
            TPlayVideoInfo.Provider.PLEX -> "Plex"
        }
    }
}

package tv.belsario.tplay.config

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.belsario.tplay.R
import tv.belsario.utils.Logger

/**
 * Configuration manager that downloads the latest data from S3 and stores it in local files.
 * Falls back to the local files, else bundled resources, if the S3 download fails.
 */
class ConfigManager(private val context: Context) {
    companion object {
        private const val TAG = "VZBTPLAY::ConfigManager"

        // Base S3 URL for configuration files
        private const val BASE_S3_URL = "https://config-files.example"

        // List of config files to download
        private val CONFIG_FILES = mapOf(
            "tv_deep_links.json" to "$BASE_S3_URL/tv_deep_links.json",
            "tplay_belsario_videos.json" to "$BASE_S3_URL/tplay_belsario_videos.json",
            "ads.json" to "$BASE_S3_URL/ads.json"
        )
    }

    // Lazy init local files
    private val localFiles by lazy {
        // Every file lives under filesDir, keyed by the same names as CONFIG_FILES.
        CONFIG_FILES.mapValues { (filename, _) ->
            File(context.filesDir, filename)
        }
    }

    // Memory cache for current session
    private val cachedConfigs: MutableMap<String, JSONObject> = mutableMapOf()

    /**
     * Loads all configuration files from S3 and stores in cache.
     */
    suspend fun load() {
        withContext(Dispatchers.IO) {
            // Each file has its own try, so one failed download or parse does not stop the others
            // from loading.
            for ((filename, url) in CONFIG_FILES) {
                try {
                    Logger.d(TAG, "Fetching $filename from cloud")
                    val downloadedContent = downloadFromS3(url)

                    // Null means the download raised an IOException, so the local or bundled copy
                    // is used instead.
                    if (downloadedContent != null) {
                        // Save to local file as fallback
                        saveToLocalFile(filename, downloadedContent)

                        // Store in memory cache
                        cachedConfigs[filename] = JSONObject(downloadedContent)
                        Logger.i(TAG, "Successfully loaded fresh data for $filename from S3")
                    } else {
                        Logger.d(TAG, "S3 download failed for $filename, using local file or bundled resource")
                        // Use the copy saved by an earlier load, else the bundled resource
                        val localFile = localFiles.getValue(filename)
                        cachedConfigs[filename] = if (localFile.exists()) JSONObject(localFile.readText())
                            else readBundledResource(context, filename)
                        // Cache what was used
                        saveToLocalFile(filename, cachedConfigs[filename]?.toString() ?: "{}")
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "Error during loading $filename", e)
                    // Any failure here, such as an unknown name or bundled JSON that does not
                    // parse, is not caught and propagates out of load().
                    cachedConfigs[filename] = readBundledResource(context, filename)
                }
            }
        }
    }

    /**
     * Gets the TV deep links configuration
     */
    fun getTVDeepLinks(): JSONObject {
        // Before load() has filled an entry, each call returns a new empty object, so changes made
        // to it are not kept.
        return cachedConfigs["tv_deep_links.json"] ?: JSONObject("{}")
    }

    /**
     * Gets the T-Play Belsario videos configuration
     */
    fun getTPlayBelsarioVideos(): JSONObject {
        return cachedConfigs["tplay_belsario_videos.json"] ?: JSONObject("{}")
    }

    /**
     * Gets the ads configuration
     */
    fun getAds(): JSONObject {
        return cachedConfigs["ads.json"] ?: JSONObject("{}")
    }

    /**
     * Downloads a file from S3
     */
    private suspend fun downloadFromS3(url: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                // Only IOException is caught and turned into null; other exceptions reach the
                // caller.
                URL(url).openStream().use { inputStream ->
                    String(inputStream.readBytes(), StandardCharsets.UTF_8)
                }
            } catch (e: IOException) {
                Logger.e(TAG, "Error downloading from S3: $url", e)
                null
            }
        }
    }

    /**
     * Saves content to a local file
     */
    private fun saveToLocalFile(filename: String, content: String) {
        try {
            // The keys in localFiles match CONFIG_FILES, so the null-safe call only skips unknown
            // names; writeText replaces the whole file as UTF-8.
            localFiles[filename]?.writeText(content)
            Logger.d(TAG, "Successfully saved $filename to local file")
        } catch (e: IOException) {
            Logger.e(TAG, "Error saving $filename to local file", e)
        }
    }

    /**
     * Reads a bundled resource
     */
    private fun readBundledResource(applicationContext: Context, filename: String): JSONObject {
        // The names must match the keys of CONFIG_FILES; any other name throws
        // IllegalArgumentException.
        val resourceId = when (filename) {
            "tv_deep_links.json" -> R.raw.tv_deep_links
            "tplay_belsario_videos.json" -> R.raw.tplay_belsario_videos
            "ads.json" -> R.raw.ads
            else -> throw IllegalArgumentException("Unknown config file: $filename")
        }

        val inputStream = applicationContext.resources.openRawResource(resourceId)
        // use closes the reader, which also closes the raw resource stream.
        val config = inputStream.bufferedReader().use { it.readText() }
        return JSONObject(config)
    }

    /**
     * Forces a refresh of all config files from S3
     */
    suspend fun forceRefresh(): Map<String, Boolean> {
        return withContext(Dispatchers.IO) {
            val results = mutableMapOf<String, Boolean>()

            for ((filename, url) in CONFIG_FILES) {
                val success = try {
                    val downloadedContent = downloadFromS3(url)
                    // On failure the previous cache entry and local file are kept, and the result
                    // for this file is false.
                    if (downloadedContent != null) {
                        // Save to local file
                        saveToLocalFile(filename, downloadedContent)

                        // Update memory cache
                        cachedConfigs[filename] = JSONObject(downloadedContent)
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "Error forcing refresh of $filename", e)
                    false
                }

                // True only when the download succeeded and its content parsed as JSON.
                results[filename] = success
            }

            results
        }
    }

    /**
     * Clears all cached data
     */
    fun clearCache() {
        // Clear local files
        localFiles.forEach { (filename, file) ->
            if (file.exists()) {
                file.delete()
                Logger.d(TAG, "Local file cache cleared for $filename")
            }
        }

        // Clear memory cache
        cachedConfigs.clear()

        Logger.d(TAG, "Memory cache cleared")
    }
}

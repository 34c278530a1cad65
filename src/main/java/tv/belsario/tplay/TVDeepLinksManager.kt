package tv.belsario.tplay

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.belsario.utils.Logger

class TVDeepLinksManager(private val context: Context) {
    
    companion object {
        private const val TAG = "VZBTPLAY::TVDeepLinksManager"
        private const val FILENAME = "tv_deep_links.json"
        private const val S3_URL = "https://deeplinks.example/tv_deep_links.json"
    }
    
    private val localFile: File by lazy {
        File(context.filesDir, FILENAME)
    }
    
    private var cachedDeepLinks: JSONObject? = null
    
    /**
     * Load TV deep links from cloud (S3)
     * Downloads fresh data and saves to local file
     * Falls back to the local file, else the bundled resource, if download fails
     */
    suspend fun load() {
        // The download is written to disk before it is parsed. A body that is not valid JSON still
        // replaces the file, then throws and ends in the catch below.
        withContext(Dispatchers.IO) {
            try {
                Logger.d(TAG, "Fetching TV deep links from cloud")
                
                // Try to download from S3
                val downloadedContent = downloadFromS3()
                
                if (downloadedContent != null) {
                    saveToLocalFile(downloadedContent)
                    cachedDeepLinks = JSONObject(downloadedContent)
                    Logger.i(TAG, "Successfully loaded fresh data from S3")
                } else {
                    Logger.d(TAG, "S3 download failed, using local file or bundled resource")
                    cachedDeepLinks = if (localFile.exists()) JSONObject(localFile.readText())
                        else readBundledResource(context)
                    // Save the data to local file as backup
                    saveToLocalFile(cachedDeepLinks?.toString() ?: "{}")
                }
                
            } catch (e: Exception) {
                // Only this fallback runs unguarded. If the bundled resource cannot be read or
                // parsed, the exception leaves load().
                Logger.e(TAG, "Error during loading tv deep links", e)
                // Fall back to bundled resource if everything fails
                cachedDeepLinks = readBundledResource(context)
            }
        }
    }
    
    /**
     * Get the TV deep links configuration
     * Returns cached data if available
     */
    fun getTVDeepLinks(): JSONObject {
        // Never returns null. Before any load, or after clearCache, each call gets a new empty
        // object.
        return cachedDeepLinks ?: JSONObject("{}")
    }
    
    /**
     * Download TV deep links from S3
     * Returns the content as string or null if download fails
     */
    private suspend fun downloadFromS3(): String? {
        return withContext(Dispatchers.IO) {
            try {
                val url = URL(S3_URL)
                // Only IOException is handled here. Any other exception reaches the caller's
                // catch.
                url.openStream().use { stream ->
                    stream.readBytes().toString(Charsets.UTF_8)
                }
            } catch (e: IOException) {
                Logger.e(TAG, "Error downloading from S3", e)
                null
            }
        }
    }
    
    /**
     * Save content to local file
     */
    private fun saveToLocalFile(content: String) {
        try {
            // Replaces the whole file, written as UTF-8.
            localFile.writeText(content)
            Logger.d(TAG, "Successfully saved deep links to local file")
        } catch (e: IOException) {
            Logger.e(TAG, "Error saving deep links to local file", e)
        }
    }
    
    /**
     * Read TV deep links from bundled raw resource
     */
    private fun readBundledResource(applicationContext: Context): JSONObject {
        val tvDeeplinkConfig = applicationContext.resources.openRawResource(R.raw.tv_deep_links)
            .bufferedReader()
            .use { it.readText() }
        return JSONObject(tvDeeplinkConfig)
    }
    
    /**
     * Force refresh - always downloads from S3
     * @return true if download was successful, false otherwise
     */
    suspend fun forceRefresh(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val downloadedContent = downloadFromS3()
                
                if (downloadedContent != null) {
                    saveToLocalFile(downloadedContent)
                    // Parsing comes after saving. An invalid body overwrites the file, but the
                    // catch returns false and the in-memory copy stays as it was.
                    cachedDeepLinks = JSONObject(downloadedContent)
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Error forcing refresh", e)
                false
            }
        }
    }
    
    /**
     * Clear both cache and memory data
     */
    fun clearCache() {
        // Getters return an empty object afterwards until load or forceRefresh runs again.
        if (localFile.exists()) {
            localFile.delete()
            Logger.d(TAG, "Local file cache cleared")
        }
        cachedDeepLinks = null
        Logger.d(TAG, "Memory cache cleared")
    }
}

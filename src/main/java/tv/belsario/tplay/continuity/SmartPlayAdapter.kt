/*
 * Turns an app video object into casting metadata and stream information and reports each result
 * through a callback. Both converters cast the object to TPlayVideoInfo and fail the callback when
 * the cast yields null. Otherwise they build the value object inside a try block, so any exception
 * is sent to onFailure with its message. One shared instance lives in the companion object. The
 * no-argument accessor throws until the Context-taking accessor has run once.
 */
package tv.belsario.tplay.continuity

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import org.json.JSONObject
import tv.belsario.api.ISmartPlayAdapter
import tv.belsario.api.ScreenType
import tv.belsario.api.VideoMetadata
import tv.belsario.api.VideoStreamInfo
import tv.belsario.tplay.TPlayVideoInfo
import tv.belsario.tplay.utils.TPlayVideoInfoUtils
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

@SuppressLint("LongLogTag")
class SmartPlayAdapter(private val applicationContext: Context) : ISmartPlayAdapter {
    private val TAG = "VZBTPLAY::SmartPlayAdapter"

    /**
     * The instance is created on the first getInstance(Context) call. Later calls return that same
     * object and ignore the Context they pass.
     */
    companion object {
        private var instance: SmartPlayAdapter? = null
        
        @JvmStatic
        fun getInstance(applicationContext: Context): SmartPlayAdapter {
            if (instance == null) {
                instance = SmartPlayAdapter(applicationContext)
            }
            return instance!!
        }
        
        /**
         * Callers without a Context rely on getInstance(Context) having run earlier. Otherwise
         * this throws IllegalStateException.
         */
        @JvmStatic
        fun getInstance(): SmartPlayAdapter {
            return instance ?: throw IllegalStateException("SmartPlayAdapter not initialized. Call getInstance(Context) first")
        }
    }

    override fun getVideoInfoByGUID(guid: String, callback: ICommandCallback<Any>?) {
        Logger.v(TAG, "getVideoInfoByGUID - guid: $guid")
        Logger.d(TAG, "getVideoInfoByGUID - calling failure callback")
        if (callback != null) {
            callback.onFailure(BelsarioError.newError("Not implemented"))
        }
    }

    override fun getMetadataFromVideo(appVideoObject: Any, callback: ICommandCallback<VideoMetadata>) {
        // The safe cast yields null when the object is not a TPlayVideoInfo. That sends it down
        // the failure path instead of throwing ClassCastException.
        val videoInfo = appVideoObject as? TPlayVideoInfo
        if (videoInfo == null) {
            Log.e(TAG, "Video is null or invalid format")
            callback.onFailure(BelsarioError.newError("videoInfo is null or invalid format"))
            return
        }

        Logger.d(TAG, "getMetadataFromVideo - videoInfo: $videoInfo")
        try {
            
            // videoInfo.id becomes the GUID here and also in getStreamingInfoFromVideo. This lets
            // the metadata and stream info for one video be matched by GUID.
            val metadata = VideoMetadata().apply {
                setGUID(videoInfo.id)
                // Always set title to non-nil value.
                setTitle(videoInfo.title.takeIf { it.isNotEmpty() } ?: "")            
                setImageURL(videoInfo.imageUrl)
                setLive(videoInfo.isLive)
                // Every video gets the same custom JSON, which holds the single flag
                // isCloudContentSource set to true.
                setCustomMetadata(JSONObject().apply {
                    put("isCloudContentSource", true)
                })
            }

            Logger.d(TAG, "getMetadataFromVideo - calling success callback with metadata: ${metadata}, imageUrl = ${metadata.imageURL}")
            callback.onSuccess(metadata)
        } catch (e: Exception) {
            Logger.e(TAG, "Error parsing video metadata: ${e.message}")
            callback.onFailure(BelsarioError.newError("Error parsing video metadata: ${e.message}"))
        }
    }

    override fun getStreamingInfoFromVideo(appVideoObject: Any, screenType: ScreenType?, callback: ICommandCallback<VideoStreamInfo>) {
        val videoInfo = appVideoObject as? TPlayVideoInfo
        if (videoInfo == null) {
            Log.e(TAG, "Video is null or invalid format")
            callback.onFailure(BelsarioError.newError("videoInfo is null or invalid format"))
            return
        }

        // The try block also covers the URL helper, so an exception thrown while building the deep
        // link reaches the callback as a failure. screenType may be null and is passed through
        // unchanged.
        try {
            // Append UTM query parameters to TV deep link URL
            val videoUrlWithUTM = TPlayVideoInfoUtils.appendUTMParameterToUrl(
                videoInfo.tvDeepLinkUrl,
                videoInfo.provider,
                screenType
            )

            val streamInfo = VideoStreamInfo().apply {
                setGUID(videoInfo.id)
                setVideoURL(videoUrlWithUTM)
            }

            // The success callback gets the deep link with the UTM parameters added, not the raw
            // tvDeepLinkUrl.
            Logger.d(TAG, "getStreamingInfoFromVideo - calling success callback with stream info: $streamInfo")
            callback.onSuccess(streamInfo)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(TAG, "Error parsing streaming info: ${e.message}")
            callback.onFailure(BelsarioError.newError("Error parsing streaming info: ${e.message}"))
        }
    }

    override fun playOnLocalDevice(context: Context, appVideoObject: Any?, playHeadTime: Long, shouldAutoPlay: Boolean) {
        // Local playback is not supported; intentionally a no-op.
    }
}

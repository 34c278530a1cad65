/*
 * Turns a TPlayVideoInfo into the smart-play API's metadata and stream-info objects, and reports
 * each result through a callback instead of returning it. Both conversion methods use a safe cast,
 * so any other object leads to a failure callback. The mobile deep link URL is used as the GUID in
 * both results and also as the stream's video URL, so the two results line up for the same video.
 * getVideoInfoByGUID always reports failure and playOnLocalDevice does nothing. A single shared
 * instance lives in the companion, and getInstance(Context) must run before the no-argument
 * getInstance.
 */
package tv.belsario.tplay

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import org.json.JSONObject
import tv.belsario.api.ISmartPlayAdapter
import tv.belsario.api.ScreenType
import tv.belsario.api.VideoMetadata
import tv.belsario.api.VideoStreamInfo
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

@SuppressLint("LongLogTag")
class SmartPlayAdapter(private val applicationContext: Context) :
    ISmartPlayAdapter {
    private val TAG: String = "VZBTPLAY::SmartPlayAdapter"

    override fun getVideoInfoByGUID(guid: String, callback: ICommandCallback<Any?>?) {
        Logger.v(TAG, "getVideoInfoByGUID - guid: $guid")

        // Fetching video info by GUID is not supported
        Logger.d(TAG, "getVideoInfoByGUID - calling failure callback")
        // The callback is nullable, so when it is null the failure is dropped without any signal.
        callback?.onFailure(BelsarioError.newError("Not implemented"))
    }

    override fun getMetadataFromVideo(
        appVideoObject: Any,
        callback: ICommandCallback<VideoMetadata>
    ) {
        // For any type other than TPlayVideoInfo the safe cast gives null instead of throwing,
        // which sends control to the else branch below.
        val videoInfo = appVideoObject as? TPlayVideoInfo

        if (videoInfo != null) {
            Logger.d(TAG, "getMetadataFromVideo - videoInfo: $videoInfo")
            try {
                val metadata = VideoMetadata()
                // The GUID here is the same deep link URL that getStreamingInfoFromVideo uses, so
                // metadata and stream info for one video share a GUID.
                metadata.setGUID(videoInfo.mobileDeepLinkUrl)
                metadata
                    .setTitle(
                        videoInfo.title.takeIf { it.isNotEmpty() } ?: ""
                    )
                metadata.setImageURL(videoInfo.imageUrl)
                metadata.setLive(videoInfo.isLive)

                // Mark the content as coming from a cloud content source
                val cloudContentSource = JSONObject()
                cloudContentSource.put("isCloudContentSource", true)
                metadata.setCustomMetadata(cloudContentSource)

                Logger.d(
                    TAG,
                    ("getMetadataFromVideo - calling success callback with metadata: "
                            + metadata
                            ) + ", imageUrl = " + metadata.getImageURL()
                )
                callback.onSuccess(metadata)
            } catch (ex: Exception) {
                Logger.e(TAG, "Error parsing video metadata: " + ex.message)
                callback.onFailure(BelsarioError.newError("Error parsing video metadata: " + ex.message))
            }
        } else {
            Log.e(TAG, "Video is null or invalid format")
            callback.onFailure(BelsarioError.newError("videoInfo is null or invalid format"))
        }
    }

    override fun getStreamingInfoFromVideo(
        appVideoObject: Any,
        screenType: ScreenType?,
        callback: ICommandCallback<VideoStreamInfo>
    ) {
        val videoInfo = appVideoObject as? TPlayVideoInfo

        if (videoInfo != null) {
            try {
                val streamInfo = VideoStreamInfo()
                streamInfo.setGUID(videoInfo.mobileDeepLinkUrl)
                // No separate stream URL is read, so the player receives the deep link itself as
                // its video URL.
                streamInfo.setVideoURL(videoInfo.mobileDeepLinkUrl)

                Logger.d(
                    TAG,
                    "getStreamingInfoFromVideo - calling success callback with stream info: $streamInfo"
                )
                callback.onSuccess(streamInfo)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Logger.e(TAG, "Error parsing streaming info: " + ex.message)
                callback.onFailure(BelsarioError.newError("Error parsing streaming info: " + ex.message))
            }
        } else {
            Log.e(TAG, "Video is null or invalid format")
            callback.onFailure(BelsarioError.newError("videoInfo is null or invalid format"))
        }
    }

    override fun playOnLocalDevice(
        context: Context, appVideoObject: Any?,
        playHeadTime: Long, shouldAutoPlay: Boolean
    ) {
        // Local playback is not handled by this adapter
    }

    companion object {
        /**
         * Once set, this instance is kept for the life of the process.
         */
        private var instance: SmartPlayAdapter? = null

        @JvmStatic
        fun getInstance(applicationContext: Context): SmartPlayAdapter {
            // Only the first call creates the adapter, and later calls ignore their context
            // argument.
            if (instance == null) {
                instance = SmartPlayAdapter(applicationContext)
            }
            return instance!!
        }

        @JvmStatic
        fun getInstance(): SmartPlayAdapter {
            // This throws until the Context overload has created the instance, so callers without
            // a Context depend on that earlier call.
            return instance
                ?: throw IllegalStateException("SmartPlayAdapter not initialized. Call getInstance(Context) first")
        }
    }
}

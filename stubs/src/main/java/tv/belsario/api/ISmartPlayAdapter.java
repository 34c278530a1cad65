// Stand-in for the Belsario casting SDK's adapter interface: the app tells the SDK what a video is.
package tv.belsario.api;

import android.content.Context;
import tv.belsario.utils.ICommandCallback;

public interface ISmartPlayAdapter {
    void getVideoInfoByGUID(String guid, ICommandCallback<Object> callback);

    void getMetadataFromVideo(Object appVideoObject, ICommandCallback<VideoMetadata> callback);

    void getStreamingInfoFromVideo(Object appVideoObject, ScreenType screenType,
                                   ICommandCallback<VideoStreamInfo> callback);

    void playOnLocalDevice(Context context, Object appVideoObject, long playHeadTime, boolean shouldAutoPlay);
}

// Stand-in for the Belsario casting SDK's video client: the TV player's status goes to its
// listeners and to the player card plugins, posted on the main looper.
package tv.belsario.api.session;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import tv.belsario.api.BelsarioContext;

public class VideoClient {
    public interface VideoStatusListener {
        void onVideoStatusUpdated(VideoStatus videoStatus);
    }

    private final List<VideoStatusListener> listeners = new CopyOnWriteArrayList<>();

    public void addVideoStatusListener(VideoStatusListener listener) { listeners.add(listener); }

    public void removeVideoStatusListener(VideoStatusListener listener) { listeners.remove(listener); }

    /** The TV player's side: its status now. */
    public void reportStatus(VideoStatus status) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (VideoStatusListener listener : listeners) {
                listener.onVideoStatusUpdated(status);
            }
            BelsarioContext.getInstance().getPlayerCardPluginManager().onVideoStatus(status);
        });
    }
}

// Stand-in for the Belsario casting SDK's entry point. The real SDK commands TVs; this one lets the
// project's code run against the network that HomeDiscovery reports. Callbacks come posted on the
// main looper, never inside the call that caused them.
package tv.belsario.api;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;
import tv.belsario.api.plugin.player.PlayerCardPluginManager;
import tv.belsario.api.session.Session;
import tv.belsario.api.session.SessionManager;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.homeos.flows.HomeFlows;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class BelsarioContext {
    private static final String TAG = "BelsarioContext";
    private static BelsarioContext instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlayerCardPluginManager playerCardPluginManager = new PlayerCardPluginManager();
    private final JSONObject customEventAttributes = new JSONObject();
    private HomeDiscovery homeDiscovery;
    private SessionManager sessionManager;
    private HomeFlows homeFlows;
    private Context applicationContext;
    private ISmartPlayAdapter smartPlayAdapter;
    private String appId;
    private boolean started;

    public static synchronized BelsarioContext getInstance() {
        if (instance == null) instance = new BelsarioContext();
        return instance;
    }

    public void init(Application application) {
        applicationContext = application.getApplicationContext();
        if (homeDiscovery == null) {
            homeDiscovery = new HomeDiscovery();
            sessionManager = new SessionManager(homeDiscovery);
            homeFlows = new HomeFlows(sessionManager);
        }
    }

    public void enableVerboseLogging() { Logger.setVerbose(true); }

    public void start(String appId, ISmartPlayAdapter adapter, BelsarioOptions options, ISDKStartCallback<?> callback) {
        main.post(() -> {
            if (applicationContext == null || appId == null || appId.trim().isEmpty()) {
                callback.onFailure(new BelsarioError("Start failed", "No app id, or the SDK was not initialized"));
                return;
            }
            this.appId = appId;
            this.smartPlayAdapter = adapter;
            started = true;
            callback.onSuccess();
        });
    }

    public void stop() {
        started = false;
        appId = null;
    }

    public boolean isStarted() { return started; }

    public String getAppId() { return appId; }

    public HomeFlows getHomeFlows() { return homeFlows; }

    public HomeDiscovery getHomeDiscovery() { return homeDiscovery; }

    public SessionManager getSessionManager() { return sessionManager; }

    public PlayerCardPluginManager getPlayerCardPluginManager() { return playerCardPluginManager; }

    public void startActiveDiscovery() { if (homeDiscovery != null) homeDiscovery.setActiveScan(true); }

    public void stopActiveDiscovery() { if (homeDiscovery != null) homeDiscovery.setActiveScan(false); }

    /** Attributes sent with every SDK event from now on; a key given again is overwritten. */
    public void addCustomEventAttributes(JSONObject attributes) {
        Iterator<String> keys = attributes.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                customEventAttributes.put(key, attributes.get(key));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Bad custom event attribute", e);
        }
    }

    public JSONObject getCustomEventAttributes() { return customEventAttributes; }

    /** Asks the app's adapter what the video is and how the TV gets it, then the TV plays it. */
    public void smartPlay(Context context, BelsarioRequest request) {
        main.post(() -> {
            Session session = sessionManager == null ? null : sessionManager.getCurrentSession();
            if (session == null || !started || smartPlayAdapter == null) {
                Logger.w(TAG, "smartPlay: no connected TV or SDK not started");
                return;
            }
            Object video = request.getVideo();
            smartPlayAdapter.getMetadataFromVideo(video, new ICommandCallback<VideoMetadata>() {
                @Override
                public void onSuccess(VideoMetadata metadata) {
                    ScreenType screenType = session.getBelsarioScreen().getScreenType();
                    smartPlayAdapter.getStreamingInfoFromVideo(video, screenType, new ICommandCallback<VideoStreamInfo>() {
                        @Override
                        public void onSuccess(VideoStreamInfo streamInfo) {
                            session.getBelsarioScreen().load(streamInfo.getVideoURL());
                            session.getVideoClient().reportStatus(new VideoStatus(metadata.getGUID(),
                                    metadata.getTitle(), VideoStatus.PLAYING, 0, 0, null));
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.e(TAG, "No stream info: " + error.getMessage());
                        }
                    });
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.e(TAG, "No metadata: " + error.getMessage());
                }
            });
        });
    }
}

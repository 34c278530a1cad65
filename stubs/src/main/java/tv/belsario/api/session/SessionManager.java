// Stand-in for the Belsario casting SDK's session manager: it connects the TVs that discovery has
// found and fails the others, and posts every state change on the main looper, to the listeners
// there when the change happens.
package tv.belsario.api.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import tv.belsario.homeos.discovery.HomeDevice;
import tv.belsario.homeos.discovery.HomeDiscovery;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.utils.Logger;

public class SessionManager {
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private final HomeDiscovery discovery;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<>();
    private int state = NOT_CONNECTED;
    private Session currentSession;

    public SessionManager(HomeDiscovery discovery) { this.discovery = discovery; }

    public void addSessionStateListener(SessionStateListener listener) { listeners.add(listener); }

    public void removeSessionStateListener(SessionStateListener listener) { listeners.remove(listener); }

    public boolean isConnected() { return state == CONNECTED; }

    public boolean isConnecting() { return state == CONNECTING; }

    public Session getCurrentSession() { return currentSession; }

    /** The SDK's own cast icon handling, which shows its session screens; nothing here. */
    public void onCastIconClicked(Activity activity) {
        Logger.d("SessionManager", "onCastIconClicked");
    }

    public void disconnectSession() {
        if (currentSession == null && state == NOT_CONNECTED) return;
        currentSession = null;
        setState(NOT_CONNECTED);
    }

    /** Connects the TV, which answers later: connecting, then connected or not. */
    public void connect(Context context, HomeDevice device) {
        final Context appContext = context.getApplicationContext();
        main.post(() -> {
            setState(CONNECTING);
            main.post(() -> {
                if (discovery.isDiscovered(device)) {
                    currentSession = new Session(device);
                    setState(CONNECTED);
                } else {
                    setState(NOT_CONNECTED);
                    sendLaunchFailure(appContext, device);
                }
            });
        });
    }

    private void setState(int newState) {
        state = newState;
        final List<SessionStateListener> snapshot = new ArrayList<>(listeners);
        main.post(() -> {
            for (SessionStateListener listener : snapshot) {
                listener.onSessionStateChanged(newState);
            }
        });
    }

    private void sendLaunchFailure(Context context, HomeDevice device) {
        JSONObject event = new JSONObject();
        try {
            event.put("EVENT", MetricsEvent.APP_LAUNCH_FAILURE.name());
            event.put("SCREEN_DEVICE_ID", device.getDeviceId());
            event.put("SCREEN_FRIENDLY_NAME", device.getFriendlyName());
            event.put("SCREEN_MANUFACTURER", device.getManufacturer());
            event.put("SCREEN_MODEL_NAME", device.getModelName());
            event.put("SCREEN_MODEL_NUMBER", device.getModelNumber());
            event.put("SCREEN_DEVICE_TYPE", device.getDeviceType().getMetricsName());
            event.put("FAILURE_VALUE", "Device not reachable");
        } catch (JSONException e) {
            Logger.e("SessionManager", "Could not build metrics event", e);
        }
        Intent intent = new Intent("tv.belsario.METRICS_EVENT_NOTIFICATION")
                .putExtra("tv.belsario.EXTRA.METRICS_EVENT", event.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

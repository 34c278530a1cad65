// Stand-in for the Belsario casting SDK's TV discovery: it keeps the TVs that the network reports
// (reportDevices is the network's side) and tells its listeners, posted on the main looper.
package tv.belsario.homeos.discovery;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeDiscovery {
    private final List<HomeDiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<HomeDevice> devices = new ArrayList<>();
    private volatile boolean activeScan = false;

    public void addHomeDiscoveryListener(HomeDiscoveryListener listener) { listeners.add(listener); }

    public void removeHomeDiscoveryListener(HomeDiscoveryListener listener) { listeners.remove(listener); }

    public List<HomeDevice> getDevices() { return new ArrayList<>(devices); }

    public void setActiveScan(boolean on) { activeScan = on; }

    public boolean isActiveScan() { return activeScan; }

    /** The TVs that answer on the network now. */
    public void reportDevices(List<HomeDevice> found) {
        devices = new ArrayList<>(found);
        final List<HomeDevice> snapshot = getDevices();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (HomeDiscoveryListener listener : listeners) {
                listener.onDeviceListUpdate(snapshot);
            }
        });
    }

    public boolean isDiscovered(HomeDevice device) {
        for (HomeDevice known : devices) {
            if (known.getDeviceId().equals(device.getDeviceId())) return true;
        }
        return false;
    }
}

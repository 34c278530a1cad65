// Stand-in for the Belsario casting SDK's discovery listener.
package tv.belsario.homeos.discovery;

import java.util.List;

public interface HomeDiscoveryListener {
    void onDeviceListUpdate(List<HomeDevice> devices);
}

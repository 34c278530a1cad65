// Stand-in for the Belsario casting SDK's flow options: the TV chosen.
package tv.belsario.homeos.flows;

import tv.belsario.homeos.discovery.HomeDevice;

public class HomeFlowOptions {
    private final HomeDevice device;

    public HomeFlowOptions(HomeDevice device) { this.device = device; }

    public HomeDevice getDevice() { return device; }
}

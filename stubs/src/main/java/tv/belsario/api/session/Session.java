// Stand-in for the Belsario casting SDK's session with one TV: its screen and its video client.
package tv.belsario.api.session;

import tv.belsario.api.ScreenType;
import tv.belsario.homeos.discovery.HomeDevice;

public class Session {
    private final BelsarioScreen screen;
    private final VideoClient videoClient = new VideoClient();

    public Session(HomeDevice device) { this.screen = new BelsarioScreen(device); }

    public BelsarioScreen getBelsarioScreen() { return screen; }

    public VideoClient getVideoClient() { return videoClient; }

    /** The TV: what it is and the video link it was last given. */
    public static class BelsarioScreen {
        private final HomeDevice device;
        private final ScreenInfo screenInfo;
        private String loadedVideoURL;

        BelsarioScreen(HomeDevice device) {
            this.device = device;
            this.screenInfo = new ScreenInfo(device.getFriendlyName());
        }

        public HomeDevice getDevice() { return device; }

        public ScreenInfo getScreenInfo() { return screenInfo; }

        public ScreenType getScreenType() { return ScreenType.forDevice(device.getDeviceType()); }

        public void load(String videoURL) { loadedVideoURL = videoURL; }

        public String getLoadedVideoURL() { return loadedVideoURL; }
    }

    public static class ScreenInfo {
        private final String friendlyName;

        ScreenInfo(String friendlyName) { this.friendlyName = friendlyName; }

        public String getFriendlyName() { return friendlyName; }
    }
}

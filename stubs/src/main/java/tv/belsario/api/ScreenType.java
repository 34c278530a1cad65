// Stand-in for the Belsario casting SDK's screen type: the kind of TV app that plays the video.
package tv.belsario.api;

import tv.belsario.homeos.discovery.HomeDeviceType;

public class ScreenType {
    private final String typeName;

    public ScreenType(String typeName) { this.typeName = typeName; }

    public static ScreenType forDevice(HomeDeviceType deviceType) {
        switch (deviceType) {
            case SAMSUNG_TIZEN: return new ScreenType("samsungtv_tizen");
            case ROKU: return new ScreenType("roku");
            case FIRE_TV: return new ScreenType("firetv");
            default: return new ScreenType("unknown");
        }
    }

    public String getTypeName() { return typeName; }
}

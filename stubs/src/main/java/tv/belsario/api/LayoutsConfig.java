// Stand-in for the Belsario casting SDK's TV layout settings.
package tv.belsario.api;

public class LayoutsConfig {
    public enum FireTVChannelType { DEVICE_IP }

    private FireTVChannelType fireTVChannelType;

    public void setFireTVChannelType(FireTVChannelType type) { this.fireTVChannelType = type; }

    public FireTVChannelType getFireTVChannelType() { return fireTVChannelType; }
}

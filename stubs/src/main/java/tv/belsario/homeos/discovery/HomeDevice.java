// Stand-in for the Belsario casting SDK's discovered TV.
package tv.belsario.homeos.discovery;

public class HomeDevice {
    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final String modelNumber;
    private final String manufacturer;
    private final HomeDeviceType deviceType;

    public HomeDevice(String deviceId, String friendlyName, String modelName, String modelNumber,
                      String manufacturer, HomeDeviceType deviceType) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
        this.manufacturer = manufacturer;
        this.deviceType = deviceType;
    }

    public String getDeviceId() { return deviceId; }

    public String getFriendlyName() { return friendlyName; }

    public String getModelName() { return modelName; }

    public String getModelNumber() { return modelNumber; }

    public String getManufacturer() { return manufacturer; }

    public HomeDeviceType getDeviceType() { return deviceType; }

    @Override
    public String toString() { return friendlyName + " (" + deviceId + ")"; }
}

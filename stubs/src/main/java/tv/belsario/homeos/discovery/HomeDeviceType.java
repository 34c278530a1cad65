// Stand-in for the Belsario casting SDK's TV kinds; each carries the name its metrics events give.
package tv.belsario.homeos.discovery;

public enum HomeDeviceType {
    SAMSUNG_TIZEN("Samsung"),
    ROKU("Roku"),
    FIRE_TV("FireTV"),
    UNKNOWN("Unknown");

    private final String metricsName;

    HomeDeviceType(String metricsName) { this.metricsName = metricsName; }

    public String getMetricsName() { return metricsName; }
}

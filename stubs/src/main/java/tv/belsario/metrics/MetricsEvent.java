// Stand-in for the Belsario casting SDK's metrics event names.
package tv.belsario.metrics;

public enum MetricsEvent {
    APP_LAUNCH_FAILURE
}

// Stand-in for the Belsario casting SDK's casting states.
package tv.belsario.api;

public enum CastingState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}

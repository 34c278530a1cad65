// Stand-in for the Belsario casting SDK's session state listener: 2 not connected, 3 connecting,
// 4 connected.
package tv.belsario.api.session;

public interface SessionStateListener {
    void onSessionStateChanged(int state);
}

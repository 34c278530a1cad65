// Stand-in for the Belsario casting SDK's home flows: the cast flow connects the chosen TV.
package tv.belsario.homeos.flows;

import android.content.Context;
import tv.belsario.api.session.SessionManager;
import tv.belsario.utils.Logger;

public class HomeFlows {
    private final SessionManager sessionManager;

    public HomeFlows(SessionManager sessionManager) { this.sessionManager = sessionManager; }

    public void startFlow(Context context, HomeFlowType type, HomeFlowState state, HomeFlowOptions options) {
        Logger.d("HomeFlows", "startFlow " + type + " at " + state);
        if (type == HomeFlowType.CAST && options != null && options.getDevice() != null) {
            sessionManager.connect(context, options.getDevice());
        }
    }
}

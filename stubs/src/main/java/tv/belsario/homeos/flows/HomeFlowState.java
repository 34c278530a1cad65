// Stand-in for the Belsario casting SDK's flow steps.
package tv.belsario.homeos.flows;

public enum HomeFlowState {
    SELECT_DEVICE
}

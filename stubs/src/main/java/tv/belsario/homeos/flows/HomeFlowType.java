// Stand-in for the Belsario casting SDK's flow kinds.
package tv.belsario.homeos.flows;

public enum HomeFlowType {
    CAST
}

/* Stand-in for the grid client's topology listener. */
package org.renvano.client;

public interface GridClientTopologyListener {
    public void onNodeAdded(GridClientNode node);

    public void onNodeRemoved(GridClientNode node);
}

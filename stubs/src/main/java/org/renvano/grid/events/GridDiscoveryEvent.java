/* Stand-in for the grid kernel's discovery event: a node joined, left or failed. */
package org.renvano.grid.events;

import java.util.UUID;
import org.renvano.grid.GridNode;

public class GridDiscoveryEvent extends GridEventAdapter {
    private GridNode evtNode;

    private long topVer;

    public GridDiscoveryEvent(GridNode node, String msg, int type, GridNode evtNode, long topVer) {
        super(node, msg, type);

        this.evtNode = evtNode;
        this.topVer = topVer;
    }

    /** @return Node that joined or left. */
    public GridNode eventNode() {
        return evtNode;
    }

    /** @return Id of the node that joined or left. */
    public UUID eventNodeId() {
        return evtNode.id();
    }

    public long topologyVersion() {
        return topVer;
    }
}

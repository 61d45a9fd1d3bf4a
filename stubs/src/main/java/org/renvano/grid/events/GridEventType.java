/* Stand-in for the grid kernel's event types under their newer package name (the values are org.renvano.grid.GridEventType's) (kernel API). */
package org.renvano.grid.events;

public final class GridEventType {
    public static final int EVT_NODE_JOINED = org.renvano.grid.GridEventType.EVT_NODE_JOINED;

    public static final int EVT_NODE_LEFT = org.renvano.grid.GridEventType.EVT_NODE_LEFT;

    public static final int EVT_NODE_FAILED = org.renvano.grid.GridEventType.EVT_NODE_FAILED;

    private GridEventType() {
        // No-op.
    }
}

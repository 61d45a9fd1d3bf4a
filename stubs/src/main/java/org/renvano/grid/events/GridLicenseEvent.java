/* Stand-in for the grid kernel's licence event (violation 108, cleared 109, grace expired 110). */
package org.renvano.grid.events;

import java.util.UUID;
import org.renvano.grid.GridNode;

public class GridLicenseEvent extends GridEventAdapter {
    private UUID licId;

    public GridLicenseEvent(GridNode node, String msg, int type) {
        super(node, msg, type);
    }

    public GridLicenseEvent(UUID nodeId, String msg, int type) {
        super(nodeId, msg, type);
    }

    public UUID licenseId() {
        return licId;
    }

    public void licenseId(UUID licId) {
        this.licId = licId;
    }
}

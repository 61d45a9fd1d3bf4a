/*
 * Stand-in for the grid kernel's deployment event: a task or class deployed, undeployed or failed to
 * deploy, named by its alias.
 */
package org.renvano.grid.events;

import org.renvano.grid.GridNode;

/**
 * Deployment event.
 */
public class GridDeploymentEvent extends GridEventAdapter {
    /** Deployed task or class name. */
    private final String alias;

    public GridDeploymentEvent(GridNode node, String msg, int type, String alias) {
        super(node, msg, type);

        this.alias = alias;
    }

    public String alias() {
        return alias;
    }
}

// Stand-in for the grid kernel's authentication event: a subject's authentication succeeded (111) or failed (112).
package org.renvano.grid.events;

import java.util.UUID;

import org.renvano.grid.GridNode;

/**
 * Authentication event.
 */
public class GridAuthenticationEvent extends GridEventAdapter {
    /** Subject type. */
    private final Object subjType;

    /** Subject ID. */
    private final Object subjId;

    /**
     * @param nodeId Local node ID.
     * @param msg Message.
     * @param type Event type.
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    public GridAuthenticationEvent(UUID nodeId, String msg, int type,
        org.renvano.grid.spi.GridSecuritySubjectType subjType, byte[] subjId) {
        super(nodeId, msg, type);

        this.subjType = subjType;
        this.subjId = subjId;
    }

    /**
     * @param node Local node.
     * @param msg Message.
     * @param type Event type.
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    public GridAuthenticationEvent(GridNode node, String msg, int type,
        org.renvano.grid.security.GridSecuritySubjectType subjType, UUID subjId) {
        super(node, msg, type);

        this.subjType = subjType;
        this.subjId = subjId;
    }

    /** @return Subject type. */
    public Object subjectType() {
        return subjType;
    }

    /** @return Subject ID: a {@link UUID}, or its bytes. */
    public Object subjectId() {
        return subjId;
    }
}

// Stand-in for the grid kernel's secure session event: a session token was validated (113) or refused (114).
package org.renvano.grid.events;

import java.util.UUID;

import org.renvano.grid.spi.GridSecuritySubjectType;

/**
 * Secure session event.
 */
public class GridSecureSessionEvent extends GridEventAdapter {
    /** Subject type. */
    private final GridSecuritySubjectType subjType;

    /** Subject ID. */
    private final byte[] subjId;

    /**
     * @param nodeId Local node ID.
     * @param msg Message.
     * @param type Event type.
     * @param subjType Subject type.
     * @param subjId Subject ID.
     */
    public GridSecureSessionEvent(UUID nodeId, String msg, int type, GridSecuritySubjectType subjType, byte[] subjId) {
        super(nodeId, msg, type);

        this.subjType = subjType;
        this.subjId = subjId;
    }

    /** @return Subject type. */
    public GridSecuritySubjectType subjectType() {
        return subjType;
    }

    /** @return Subject ID. */
    public byte[] subjectId() {
        return subjId;
    }
}

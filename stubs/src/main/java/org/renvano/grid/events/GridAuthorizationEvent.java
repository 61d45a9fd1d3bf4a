// Stand-in for the grid kernel's authorization event: an operation was authorized (128) or refused (129).
package org.renvano.grid.events;

import org.renvano.grid.GridNode;
import org.renvano.grid.security.GridSecurityPermission;
import org.renvano.grid.security.GridSecuritySubject;

/**
 * Authorization event.
 */
public class GridAuthorizationEvent extends GridEventAdapter {
    /** Permission. */
    private final GridSecurityPermission perm;

    /** Subject. */
    private final GridSecuritySubject subj;

    /**
     * @param node Local node.
     * @param msg Message.
     * @param type Event type.
     * @param perm Permission asked for.
     * @param subj Subject.
     */
    public GridAuthorizationEvent(GridNode node, String msg, int type, GridSecurityPermission perm,
        GridSecuritySubject subj) {
        super(node, msg, type);

        this.perm = perm;
        this.subj = subj;
    }

    /** @return Permission asked for. */
    public GridSecurityPermission permission() {
        return perm;
    }

    /** @return Subject. */
    public GridSecuritySubject subject() {
        return subj;
    }
}

/* Stand-in for the grid kernel's task event. */
package org.renvano.grid.events;

import org.renvano.grid.GridNode;
import org.renvano.grid.GridUuid;

public class GridTaskEvent extends GridEventAdapter {
    private final GridUuid sesId;

    private final String taskName;

    private String taskClsName;

    private boolean internal;

    public GridTaskEvent(GridNode node, String msg, int type, GridUuid sesId, String taskName) {
        super(node, msg, type);

        this.sesId = sesId;
        this.taskName = taskName;
    }

    public GridTaskEvent(GridNode node, String msg, int type, GridUuid sesId, String taskName, String taskClsName, boolean internal) {
        this(node, msg, type, sesId, taskName);

        this.taskClsName = taskClsName;
        this.internal = internal;
    }

    public GridUuid taskSessionId() {
        return sesId;
    }

    public String taskName() {
        return taskName;
    }

    public String taskClassName() {
        return taskClsName != null ? taskClsName : taskName;
    }

    public boolean internal() {
        return internal;
    }
}

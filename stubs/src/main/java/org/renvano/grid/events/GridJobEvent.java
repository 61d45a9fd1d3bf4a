/* Stand-in for the grid kernel's job event. */
package org.renvano.grid.events;

import org.renvano.grid.GridNode;
import org.renvano.grid.GridUuid;

public class GridJobEvent extends GridEventAdapter {
    private final GridUuid sesId;

    private final String taskName;

    private String taskClsName;

    private GridUuid jobId;

    public GridJobEvent(GridNode node, String msg, int type, GridUuid sesId, String taskName) {
        super(node, msg, type);

        this.sesId = sesId;
        this.taskName = taskName;
    }

    public GridJobEvent(GridNode node, String msg, int type, GridUuid sesId, String taskName, String taskClsName, GridUuid jobId) {
        this(node, msg, type, sesId, taskName);

        this.taskClsName = taskClsName;
        this.jobId = jobId;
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

    public GridUuid jobId() {
        return jobId;
    }
}

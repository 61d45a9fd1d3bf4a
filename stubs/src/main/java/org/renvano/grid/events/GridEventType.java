/* Stand-in for the grid kernel's event types under their newer package name (the values are org.renvano.grid.GridEventType's) (kernel API). */
package org.renvano.grid.events;

public final class GridEventType {
    public static final int EVT_NODE_JOINED = org.renvano.grid.GridEventType.EVT_NODE_JOINED;

    public static final int EVT_NODE_LEFT = org.renvano.grid.GridEventType.EVT_NODE_LEFT;

    public static final int EVT_NODE_FAILED = org.renvano.grid.GridEventType.EVT_NODE_FAILED;

    public static final int EVT_NODE_SEGMENTED = org.renvano.grid.GridEventType.EVT_NODE_SEGMENTED;

    public static final int EVT_NODE_RECONNECTED = org.renvano.grid.GridEventType.EVT_NODE_RECONNECTED;

    public static final int EVT_TASK_STARTED = org.renvano.grid.GridEventType.EVT_TASK_STARTED;

    public static final int EVT_TASK_FINISHED = org.renvano.grid.GridEventType.EVT_TASK_FINISHED;

    public static final int EVT_TASK_FAILED = org.renvano.grid.GridEventType.EVT_TASK_FAILED;

    public static final int EVT_TASK_TIMEDOUT = org.renvano.grid.GridEventType.EVT_TASK_TIMEDOUT;

    public static final int EVT_TASK_SESSION_ATTR_SET = org.renvano.grid.GridEventType.EVT_TASK_SESSION_ATTR_SET;

    public static final int EVT_TASK_REDUCED = org.renvano.grid.GridEventType.EVT_TASK_REDUCED;

    public static final int EVT_JOB_STARTED = org.renvano.grid.GridEventType.EVT_JOB_STARTED;

    public static final int EVT_JOB_FINISHED = org.renvano.grid.GridEventType.EVT_JOB_FINISHED;

    public static final int EVT_JOB_FAILED = org.renvano.grid.GridEventType.EVT_JOB_FAILED;

    public static final int EVT_JOB_FAILED_OVER = org.renvano.grid.GridEventType.EVT_JOB_FAILED_OVER;

    public static final int EVT_JOB_REJECTED = org.renvano.grid.GridEventType.EVT_JOB_REJECTED;

    public static final int EVT_JOB_CANCELLED = org.renvano.grid.GridEventType.EVT_JOB_CANCELLED;

    public static final int EVT_JOB_TIMEDOUT = org.renvano.grid.GridEventType.EVT_JOB_TIMEDOUT;

    private GridEventType() {
        // No-op.
    }
}

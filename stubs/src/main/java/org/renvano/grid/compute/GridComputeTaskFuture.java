/* Stand-in for the grid kernel's task future. */
package org.renvano.grid.compute;

import org.renvano.grid.GridFuture;
import org.renvano.grid.GridUuid;

public interface GridComputeTaskFuture<R> extends GridFuture<R> {
    /** @return Session id of the task execution. */
    public GridUuid getTaskSessionId();
}

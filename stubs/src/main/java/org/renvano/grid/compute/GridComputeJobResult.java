/* Stand-in for the grid kernel's compute job result. */
package org.renvano.grid.compute;

import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;

public interface GridComputeJobResult {
    public <T> T getData();

    public GridException getException();

    public <J extends GridComputeJob> J getJob();

    public GridNode getNode();

    public boolean isCancelled();
}

/* Stand-in for the grid kernel's compute job. */
package org.renvano.grid.compute;

import java.io.Serializable;
import org.renvano.grid.GridException;

public interface GridComputeJob extends Serializable {
    public Object execute() throws GridException;

    public void cancel();
}

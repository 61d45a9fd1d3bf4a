/* Stand-in for the grid kernel's component life cycle, which processors and managers share. */
package org.renvano.grid.kernal;

import java.util.Map;
import org.renvano.grid.GridException;

public interface GridComponent {
    public void start() throws GridException;

    public void stop(boolean cancel, boolean wait) throws GridException;

    public void onKernalStart() throws GridException;

    public void onKernalStop(boolean cancel, boolean wait);

    /** Adds this component's attributes to the local node before it joins. */
    public void addAttributes(Map<String, Object> attrs) throws GridException;

    public void printMemoryStats();
}

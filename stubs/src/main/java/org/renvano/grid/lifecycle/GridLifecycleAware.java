/* Stand-in for the grid kernel's lifecycle-aware interface: components started and stopped with their owner (kernel API). */
package org.renvano.grid.lifecycle;

import org.renvano.grid.GridException;

public interface GridLifecycleAware {
    void start() throws GridException;

    void stop() throws GridException;
}

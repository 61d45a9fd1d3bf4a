/*
 * Stand-in for the grid kernel's internal GGFS view: the sampling flag and the profiler's client log
 * folder that Visor reads and sets.
 */
package org.renvano.grid.kernal.processors.ggfs;

import org.renvano.grid.GridException;
import org.renvano.grid.ggfs.GridGgfs;

/**
 * Internal GGFS view.
 */
public interface GridGgfsEx extends GridGgfs {
    /** @return Global sampling flag, {@code null} when not set. */
    public Boolean globalSampling();

    /** @param val Global sampling flag. */
    public void globalSampling(Boolean val) throws GridException;

    /** @return Client log folder of the profiler. */
    public String clientLogDirectory();
}

/*
 * Stand-in for the grid kernel's GGFS (the grid's in-memory file system) as Visor reaches it: its
 * name, configuration, metrics, format and metrics reset. The stand-in kernel starts no GGFS, so a
 * node lists none.
 */
package org.renvano.grid.ggfs;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;

/**
 * GGFS instance.
 */
public interface GridGgfs {
    /** @return GGFS name. */
    public String name();

    /** @return GGFS configuration. */
    public GridGgfsConfiguration configuration();

    /** @return GGFS metrics. */
    public GridGgfsMetrics metrics() throws GridException;

    /** Resets metrics. */
    public void resetMetrics() throws GridException;

    /** @return Future of removing all files and folders. */
    public GridFuture<?> format() throws GridException;
}

/*
 * Stand-in for the grid kernel's metrics of one streamer window, as Visor reads them.
 */
package org.renvano.grid.streamer;

/**
 * Window metrics.
 */
public interface GridStreamerWindowMetrics {
    /** @return Window name. */
    public String name();

    /** @return Number of events in the window. */
    public int size();
}

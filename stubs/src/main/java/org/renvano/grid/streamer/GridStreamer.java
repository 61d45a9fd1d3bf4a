/*
 * Stand-in for the grid kernel's streamer (stage pipeline over sliding windows), as Visor reads and
 * resets it. The stand-in kernel runs no streamer, so a node has none.
 */
package org.renvano.grid.streamer;

import org.renvano.grid.GridException;

/**
 * Streamer.
 */
public interface GridStreamer {
    /** @return Streamer name. */
    public String name();

    /** @return Streamer metrics. */
    public GridStreamerMetrics metrics();

    /** Resets the streamer: drops its windows' events. */
    public void reset() throws GridException;

    /** Resets the streamer metrics. */
    public void resetMetrics() throws GridException;
}

/*
 * Stand-in for the grid kernel's streamer: a pipeline of stages over windows, run on this node (in
 * the thread that adds the events), with the metrics and resets Visor reads and calls.
 */
package org.renvano.grid.streamer;

import java.util.Collection;

import org.renvano.grid.GridException;

/**
 * Streamer.
 */
public interface GridStreamer {
    /** @return Streamer name. */
    public String name();

    /** @return Streamer configuration. */
    public GridStreamerConfiguration configuration();

    /**
     * Runs the pipeline on one event, from the first stage.
     *
     * @param evt Event.
     * @throws GridException If a stage failed.
     */
    public void addEvent(Object evt) throws GridException;

    /**
     * Runs the pipeline on events, from the first stage.
     *
     * @param evts Events.
     * @throws GridException If a stage failed.
     */
    public void addEvents(Collection<?> evts) throws GridException;

    /** @return Streamer metrics. */
    public GridStreamerMetrics metrics();

    /** Resets the streamer: drops its windows' events. */
    public void reset() throws GridException;

    /** Resets the streamer metrics. */
    public void resetMetrics() throws GridException;
}

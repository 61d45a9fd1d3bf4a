/*
 * Runnable that looks up a streamer on the grid by name and resets its metrics, throwing
 * GridException when the lookup finds nothing.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import lang._
import resources._
import kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Internal streamer metrics reset job.
 */
@GridInternal
private class StreamerMetricsReset(streamerName: String) extends GridRunnable {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def run() {
        // The name "<default>" is looked up as null, and any other name is passed unchanged.
        val streamer = grid.streamer(if (streamerName == "<default>") null else streamerName)

        if (streamer == null)
            throw new GridException("Failed to reset streamer metrics: streamer not found: " + streamerName)

        streamer.resetMetrics()
    }
}

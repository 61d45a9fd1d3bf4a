/*
 * Runnable that finds a streamer on the grid by name and calls its reset, throwing GridException
 * when the lookup returns null.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import lang._
import resources._
import kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Internal streamer reset job.
 */
@GridInternal
private class StreamerReset(streamerName: String) extends GridRunnable {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def run() {
        // "<default>" is looked up as null, and every other name goes through unchanged.
        val streamer = grid.streamer(if (streamerName == "<default>") null else streamerName)

        if (streamer == null)
            throw new GridException("Failed to reset streamer: streamer not found: " + streamerName)

        streamer.reset()
    }
}

/*
 * Cancels, through the injected grid, every task session whose id it was given, in iteration
 * order, and returns nothing.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridAbsClosure
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.resources._
import org.renvano.grid.util.scala.impl

import scala.collection.JavaConversions._

/**
 * Task sessions cancel closure.
 * It's deployed on node to cancel its tasks sessions.
 *
 * @param sessions Sessions to cancel.
 */
@GridInternal
private class CancelTaskSessions(val sessions: Iterable[GridUuid]) extends GridAbsClosure {
    @GridInstanceResource
    private val grid: Grid = null

    @impl override def apply() {
        // The grid field stays null until injection, so apply must run only after resources are
        // set.
        sessions.foreach(ses => grid.cancelTask(ses))
    }
}

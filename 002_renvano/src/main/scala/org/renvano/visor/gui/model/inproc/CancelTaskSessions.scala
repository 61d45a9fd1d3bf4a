/*
 * Runs on a node and asks its injected grid to cancel each listed task session in turn; an empty
 * collection cancels nothing.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.lang.GridAbsClosure
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.util.scala.impl

/**
 * Internal closure to cancel tasks on nodes.
 */
@GridInternal
class CancelTaskSessions(val sessions: Iterable[GridUuid]) extends GridAbsClosure {
    /**
     * Injected by the grid before apply runs, so it is null until then.
     */
    @GridInstanceResource
    private val grid: Grid = null

    @impl def apply() {
        for (ses <- sessions)
            grid.cancelTask(ses)
    }
}

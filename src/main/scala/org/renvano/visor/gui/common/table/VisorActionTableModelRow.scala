/*
 * A row of an action table model: the state of the action run on that row, pending until the
 * action succeeds or fails. The state is what the row's status cell (an animated cell renderer)
 * shows.
 */
package org.renvano.visor.gui.common.table

import org.renvano.visor.gui.common.renderers.VisorAnimationState

/**
 * Action table model row.
 */
trait VisorActionTableModelRow {
    /** State of the action on this row. */
    @volatile var state = VisorAnimationState.PENDING

    /**
     * Marks the action on this row as successfully completed.
     */
    def succeed() {
        state = VisorAnimationState.SUCCESS
    }

    /**
     * Marks the action on this row as failed.
     */
    def failed() {
        state = VisorAnimationState.FAILED
    }
}

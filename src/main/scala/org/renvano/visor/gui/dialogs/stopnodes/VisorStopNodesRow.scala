package org.renvano.visor.gui.dialogs.stopnodes

import org.renvano.visor.gui.common.renderers.VisorAnimationState._
import java.util.UUID

/**
 * Stop nodes worker row model.
 */
private case class VisorStopNodesRow(
    id: UUID,
    ip: String,
    var upTime: Long,
    connectable: Boolean
) {
    /**
     * Volatile so a status written by finish on one thread is seen by done or value on another. It
     * starts as PENDING, so done is false until finish runs.
     */
    @volatile var status = PENDING

    /**
     * @return `true` if worker finished.
     */
    def done(): Boolean = status != PENDING

    /**
     * Finish worker.
     *
     * @param success Flag if worker finished successfully.
     */
    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    /**
     * Marks node as stopped.
     */
    def succeeded() {
        finish(success = true)
    }

    /**
     * Marks node that did not stop in time.
     */
    def timeout() {
        finish(success = false)
    }

    /**
     * Gets value of column with specified index.
     *
     * @param col Column index.
     * @return Value.
     */
    def value(col: Int): Any = {
        // Only column indexes 0 to 3 are valid; any other index throws a MatchError.
        col match {
            case 0 => id
            case 1 => ip
            case 2 => upTime
            case 3 => status
        }
    }
}

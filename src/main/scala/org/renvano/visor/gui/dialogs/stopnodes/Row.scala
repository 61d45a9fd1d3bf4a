package org.renvano.visor.gui.dialogs.stopnodes

import java.util.UUID
import VisorStopNodeStatus._

/**
 * Table row.
 */
private[stopnodes] case class Row(id: UUID, ip: String, var upTime: Long = -1) {
    @volatile var status = STOPPING

    /**
     * @return `True` if status changed from 'STOPPING' to something else, `false` otherwise.
     */
    def done() = status != STOPPING

    /**
     * Move status from 'STOPPING' to given status.
     *
     * @param success Status to move to.
     * @return `True` if status was changed.
     */
    def finish(success: Boolean): Boolean = {
        // Only the first call changes status; later calls return false and keep the first outcome.
        if (status == STOPPING) {
            status = if (success) STOPPED else FAILED

            true
        }
        else
            false
    }
    
    /**
     * Columns 0 to 3 map to id, ip, upTime and status; any other index throws MatchError.
     */
    def value(col: Int): Any = col match {
        case 0 => id
        case 1 => ip
        case 2 => upTime
        case 3 => status
    }
}

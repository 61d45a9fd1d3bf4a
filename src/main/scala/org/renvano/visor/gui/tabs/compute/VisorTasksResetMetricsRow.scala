/*
 * Holds one node's ID, IP and reset state as a table row, and returns each cell by column index.
 */
package org.renvano.visor.gui.tabs.compute

import java.util.UUID
import org.renvano.visor.gui.tabs.compute.VisorTasksResetMetricsStatus._

/**
 * Bean - row in reset metrics table.
 */
case class VisorTasksResetMetricsRow(nid: UUID, ip: String) {
    /**
     * Starts as PENDING until finish sets SUCCESS or FAILED.
     */
    @volatile private var status: VisorTasksResetMetricsStatus = PENDING

    def finish(success: Boolean) {
        status = if (success) SUCCESS else FAILED
    }

    /**
     * Only columns 0 to 2 exist, and any other index throws a MatchError.
     */
    def value(col: Int): Comparable[_ <: Comparable[_ <: java.io.Serializable]] = {
        col match {
            case 0 => nid
            case 1 => ip
            case 2 => status
        }
    }
}

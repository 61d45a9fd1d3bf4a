package org.renvano.visor.gui.dialogs.ping

import org.renvano.visor.gui.common.table.VisorActionTableModelRow
import java.util.UUID

/**
 * Ping table row.
 *
 * @param nid Node ID.
 * @param ip Node IP address.
 */
case class VisorPingRow(nid: UUID, ip: String) extends VisorActionTableModelRow {
    /** Volatile start and stop time. */
    @volatile var start, end = 0L

    /**
     * Ping time.
     */
    def ping = end - start

    /**
     * Succeeded this ping row with given parameters.
     *
     * @param s Start time.
     * @param e End time.
     */
    def succeed(s: Long, e: Long) {
        // Calls the inherited no-argument overload, not this method.
        this.succeed()

        this.start = s
        this.end = e
    }

    /**
     * Failed to execute ping on node.
     */
    override def failed() {
        super.failed()

        // Both set to -1, so ping reads 0 for a failed row.
        start = -1
        end = -1
    }
}

package org.renvano.visor.gui.dialogs.ping

import java.util.UUID
import org.renvano.visor.gui.common.renderers.VisorAnimationState._

/**
 * Ping row.
 */
private case class VisorPingRow(
    /** Target node ID. */
    id: UUID,
    /** Node IP. */
    ip: String) {
    /** Ping status. */
    @volatile var status = PENDING

    /** Start time. */
    @volatile var start = 0L

    /** End time. */
    @volatile var end = 0L

    /**
     * Whether or not either success or failure is reported.
     */
    def done(): Boolean = status != PENDING

    /**
     * Sets row to final state with the given start and end timestamps.
     *
     * @param success Whether this is a success or failure.
     * @param start Start timestamp.
     * @param end End timestamp.
     * @return Whether or not final state was set.
     */
    def finish(success: Boolean, start: Long, end: Long): Boolean = {
        // The lock makes the PENDING check and the update one atomic step, so only the first
        // finish call wins; later calls return false and leave its timestamps untouched.
        synchronized {
            if (status == PENDING) {
                // Timestamps are written before the volatile status, so a reader that sees a final
                // status also sees these values.
                this.start = start
                this.end = end

                status = if (success) SUCCESS else FAILED

                true
            }
            else
                false
        }
    }

    /**
     * Sets row to final state of failure.
     */
    def fail() {
        // This does not check the current status, so it overwrites any result set earlier by
        // finish.
        status = FAILED
        start = -1
        end = -1
    }
}

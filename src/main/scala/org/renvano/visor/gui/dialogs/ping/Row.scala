/*
 * Holds one ping target's id, address, timing and status, and exposes them as table columns 0 to
 * 5. Fields are volatile so unlocked reads such as done see updates, while finish and value lock
 * the row so status and end change and are read together.
 */
package org.renvano.visor.gui.dialogs.ping

import java.util.UUID
import org.renvano.visor.gui.dialogs.ping.VisorPingStatus._

/**
 * Ping table row.
 */
private [ping] case class Row(id: UUID, ip: String) {
    @volatile var status: VisorPingStatus = PENDING
    @volatile var start = 0L
    @volatile var end = 0L

    def done(): Boolean = status != PENDING

    // Only the first call leaves PENDING and returns true; later calls change nothing and return
    // false. On failure end becomes -1.
    def finish(success: Boolean, time: Long = -1): Boolean = {
        synchronized {
            if (status == PENDING) {
                end = if (success) time else -1

                status = if (success) SUCCESS else FAILED

                true
            }
            else
                false
        }
    }

    def value(col: Int): Any = {
        synchronized {
            col match {
                case 0 => id
                case 1 => ip
                case 2 => start
                case 3 => end
                // Elapsed time: start 100 and end 130 give 30. It is -1 when end is 0 or -1, that
                // is unset or failed.
                case 4 => if (end > 0) end - start else -1
                case 5 => status
            }
        }
    }
}

package org.renvano.visor.gui.tabs.data.compact

import java.util.UUID
import org.renvano.visor.gui.common.table.VisorActionTableModelRow

/**
 * Compact caches table row definition.
 */
private case class VisorCompactCachesRow(
    name: String,
    nid: UUID,
    ip: String,
    keys: Int
) extends VisorActionTableModelRow {
    /** Compacted keys count, -1 until known. */
    @volatile var compacted: Int = -1

    /** Keys remaining, initially all keys. */
    @volatile var remaining: Int = keys
}

package org.renvano.visor.gui.tabs.data.preload

import org.renvano.visor.gui.common.table.VisorActionTableModelRow

import java.util.UUID

/**
 * Preload caches row.
 */
private case class VisorPreloadCachesRow(
    val name: String,
    val nid: UUID,
    val ip: String) extends VisorActionTableModelRow {
    // No-op.
}

package org.renvano.visor.gui.nodes

import org.renvano.visor.gui.model.data.VisorNode

/**
 * Row in nodes table.
 */
case class VisorSelectCacheNodeRow(
    n: VisorNode,
    size: Long,
    nearSize: Int,
    cpuLoad: Double,
    freeHeap: Double,
    os: VisorNodeOS
)

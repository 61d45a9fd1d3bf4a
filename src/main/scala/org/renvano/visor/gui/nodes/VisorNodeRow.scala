package org.renvano.visor.gui.nodes

import org.renvano.visor.gui.model.data.VisorNode

/**
 * Node table row value object.
 */
private case class VisorNodeRow(
    n: VisorNode,
    cpuLoad: Double,
    freeHeap: Double,
    os: VisorNodeOS,
    client: Boolean)

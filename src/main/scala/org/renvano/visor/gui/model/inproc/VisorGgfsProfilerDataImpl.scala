/*
 * Holds a ggfsName and its profiler entries for VisorGgfsProfilerData, rejecting null for either
 * argument at construction.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.visor.gui.model.{VisorGgfsProfilerData, VisorGgfsProfilerEntry}
import org.renvano.grid.util.scala.impl

/**
 * {@link VisorGgfsProfilerData} implementation.
 */
class VisorGgfsProfilerDataImpl(
    @impl val ggfsName: String,
    @impl val entries: List[VisorGgfsProfilerEntry] = List.empty
) extends VisorGgfsProfilerData {
    assert(ggfsName != null)
    // Omitting entries yields an empty list, so only an explicit null fails this check.
    assert(entries != null)
}

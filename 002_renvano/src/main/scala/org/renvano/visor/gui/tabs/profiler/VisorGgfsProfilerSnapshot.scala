/*
 * Records one GGFS profiler snapshot: its table model, node count and metrics, stamped with the
 * creation time, which also goes into the display name.
 */
package org.renvano.visor.gui.tabs.profiler

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.model.VisorGgfsMetrics

/**
 * Single snapshot for Visor TableModel.
 */
class VisorGgfsProfilerSnapshot(
    ggfsName: String,
    val mdl: VisorGgfsProfilerTableModel,
    val nodesCnt: Int,
    val metrics: VisorGgfsMetrics) {
    // Each null argument fails an assertion at construction; nodesCnt is not checked.
    assert(ggfsName != null)
    assert(mdl != null)
    assert(metrics != null)

    val takenAt = System.currentTimeMillis
    val name = "Profiler: %s (snapshot %s)".format(ggfsName, VisorFormat.hms(takenAt))
}

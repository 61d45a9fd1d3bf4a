/*
 * Holds a named GGFS's profiler table model, node count and metrics, stamping the construction
 * time and building a display label from it.
 */
package org.renvano.visor.gui.tabs.ggfs.profiler

import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.model.VisorGgfsMetrics

/**
 * Profiler data snapshot.
 *
 * @param mdl Profiler table model.
 */
class VisorGgfsProfilerSnapshot(
    ggfsName: String,
    val mdl: VisorGgfsProfilerTableModel,
    val nodesCnt: Int,
    val metrics: VisorGgfsMetrics) {
    assert(ggfsName != null)
    assert(mdl != null)
    assert(metrics != null)

    val takenAt = System.currentTimeMillis()

    /**
     * Built once from takenAt via hms, so the label shows when the snapshot was taken.
     */
    val name = "Profiler: %s (snapshot %s)".format(ggfsName, hms(takenAt))
}

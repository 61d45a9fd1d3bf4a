/*
 * Holds a profiler table model, the node count and the GGFS metrics, all fixed when the object is
 * built. It also stores the creation time and a display name made from the GGFS name and that
 * time.
 */
package org.renvano.visor.gui.tabs.profiler

import org.renvano.visor.gui.model.data.VisorGgfsMetrics
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.tabs.ggfs.profiler.VisorGgfsProfilerTableModel

/**
 * Profiler snapshot.
 */
class VisorGgfsProfilerSnapshot(ggfsName: String,
    val mdl: VisorGgfsProfilerTableModel, val nodesCnt: Int, val metrics: VisorGgfsMetrics) {
    assert(ggfsName != null)
    assert(mdl != null)
    assert(metrics != null)

    /**
     * The time is taken at construction, so the name shows when the snapshot was made.
     */
    val takenAt = System.currentTimeMillis
    val name = "Profiler: %s (snapshot %s)".format(ggfsName, VisorFormat.hms(takenAt))
}

package org.renvano.visor.gui.tabs.profiler

import org.renvano.grid.kernal.visor.gui.dto.VisorGgfsMetrics
import org.renvano.visor.gui.VisorFormat

/**
 * Snapshot of current Visor Console profiler
 *
 * @param ggfsName GGFS name created this snapshot for.
 * @param mdl Underlying table model.
 * @param nodesCnt Number of nodes GGFS profiler collects data from.
 * @param metrics GGFS metrics.
 * @param maxRows Number of profiler rows to show.
 */
class VisorGgfsProfilerSnapshot(ggfsName: String, val mdl: VisorGgfsProfilerTableModel,
    val nodesCnt: Int, val metrics: VisorGgfsMetrics, val maxRows: Int) {
    // Checked only when JVM assertions are enabled; otherwise a null ggfsName appears as "null" in
    // the snapshot name.
    assert(ggfsName != null)
    assert(mdl != null)
    assert(metrics != null)

    /** Snapshot timestamp. */
    val takenAt = System.currentTimeMillis()

    /** GGFS profiler name. */
    val name = "Profiler: %s (snapshot %s)".format(ggfsName, VisorFormat.hms(takenAt))
}

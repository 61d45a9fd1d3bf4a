package org.renvano.visor.gui.tabs.profiler

import org.apache.ignite.internal.visor.igfs.VisorIgfsMetrics
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.tabs.ggfs.profiler.{VisorGgfsProfilerTableModel => VisorIgfsProfilerTableModel}

/**
 * IGFS profiler snapshot.
 *
 * @param igfsName IGFS name.
 * @param mdl Table model with profiler data.
 * @param nodesCnt Number of nodes on which this IGFS was running.
 * @param metrics Total IGFS metrics.
 * @param maxRows Maximum allowed rows by user to fetch.
 */
class VisorIgfsProfilerSnapshot(
    igfsName: String,
    val mdl: VisorIgfsProfilerTableModel,
    val nodesCnt: Int,
    val metrics: VisorIgfsMetrics,
    val maxRows: Int) {
    // The IGFS name is formatted into the snapshot name, so it must be present. The model and
    // metrics are exposed as they stand.
    assert(igfsName != null)
    assert(mdl != null)
    assert(metrics != null)

    /** Time when this snapshot was taken. */
    val takenAt = System.currentTimeMillis()

    /** Snapshot name. */
    val name = "Profiler: %s (snapshot %s)".format(igfsName, VisorFormat.hms(takenAt))
}

package org.renvano.visor.gui.tabs.profiler

import java.util.UUID

import javax.swing._

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.charts.models.VisorIgfsSpaceChartModel
import org.renvano.visor.gui.charts.models.VisorIgfsFilesChartModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
  * IGFS profiler charts panel.
  *
  * @param igfsName IGFS name to show charts for.
  * @param prefGrp Preferences group for charts models.
  * @param owner Parent tabbed pane that will hold this panel.
  */
class VisorIgfsProfilerChartsPanel(igfsName: String, prefGrp: String, owner: JTabbedPane)
    extends VisorChartPanel(owner) {
    /** Chart model with files statistics. */
    private[this] val filesMdl = new VisorIgfsFilesChartModel(prefGrp)

    /** Chart model with IGFS space statistics. */
    private[this] val spaceMdl = new VisorIgfsSpaceChartModel(prefGrp)

    /**
      * Update related listeners.
      *
      * @param nodeIds Collection of visible nodes IDs.
      */
    def fireNodesChanged(nodeIds: Seq[UUID]) {
        // Node IDs reach only the space model's node listener; the files model is simply refreshed
        // with the unchanging IGFS name list.
        spaceMdl.nodeLsnr.onRelatedChanged(nodeIds)
        // fss is assigned later in the constructor, so a call made before construction finishes
        // would pass null here.
        filesMdl.onRelatedChanged(fss)
    }

    // Create UI.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(header(filesMdl, "File Count Metrics"))
        .add(header(spaceMdl, "Space Metrics"))
        .add(chart(filesMdl))
        .add(chart(spaceMdl))

    /** IGFS names to show in charts. */
    private[this] val fss = Seq(igfsName)

    // Update listeners.
    filesMdl.onRelatedChanged(fss)
    // The space model keeps separate listeners for IGFS names and node IDs; this seeds the IGFS
    // one.
    spaceMdl.igfsLsnr.onRelatedChanged(fss)

    /**
      * Dispose panel.
      */
    @impl override def cleanup() {
        clear()
        removeListeners()
    }
}

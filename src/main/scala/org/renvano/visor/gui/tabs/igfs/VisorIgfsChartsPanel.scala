package org.renvano.visor.gui.tabs.igfs

import javax.swing.JTabbedPane

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.charts.models.{VisorIgfsFilesChartModel, VisorIgfsSpaceChartModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel

/**
 * IGFS charts panel.
 */
class VisorIgfsChartsPanel(
    igfsPnl: VisorIgfsPanel,
    nodePnl: VisorNodesPanel,
    prefGrp: String,
    owner: JTabbedPane
) extends VisorChartPanel(owner) {
    /** Data model for files chart. */
    private[this] val filesMdl = new VisorIgfsFilesChartModel(prefGrp)

    /** Data model for space chart. */
    private[this] val spaceMdl = new VisorIgfsSpaceChartModel(prefGrp)

    // Add data model as IGFS panel listener.
    igfsPnl.addRelated(filesMdl)
    igfsPnl.addRelated(spaceMdl.igfsLsnr)

    // Add data model as nodes panel listener.
    nodePnl.addRelated(spaceMdl.nodeLsnr)

    // Two half-width columns: headers share the first row, and charts fill the second, which alone
    // grows vertically.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(header(filesMdl, "File Count Metrics"))
        .add(header(spaceMdl, "Space Metrics"))
        .add(chart(filesMdl))
        .add(chart(spaceMdl))

    @impl override def cleanup() {
        clear()

        removeListeners()

        // Undo each addRelated call above with the same listener object. Any one left out stays
        // registered with its panel after cleanup.
        igfsPnl.removeRelated(filesMdl)
        igfsPnl.removeRelated(spaceMdl.igfsLsnr)
        nodePnl.removeRelated(spaceMdl.nodeLsnr)
    }
}

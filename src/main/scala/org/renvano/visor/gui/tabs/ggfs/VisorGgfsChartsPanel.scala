/*
 * Shows two time-line charts side by side, one for file-count metrics and one for space metrics,
 * each fed by its own chart model built from the same preference group. During construction a
 * listener is registered with the owning GGFS panel for each model, so every change of related
 * names in that panel is passed to both models. updateCharts refreshes both charts and clear
 * empties them. cleanup must be called to detach the panel, because the registrations made here
 * stay in place until it runs.
 */
package org.renvano.visor.gui.tabs.ggfs

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChart
import org.renvano.visor.gui.charts.models.{VisorGgfsFilesChartModel, VisorGgfsSpaceChartModel}

import org.renvano.visor.gui.common.VisorRelatedPanelListener

import javax.swing.JTabbedPane

/**
  * GGFS charts panel.
  *
  * @param pnl Panel.
  * @param prefGrp Preference group.
  * @param owner Owner.
  */
class VisorGgfsChartsPanel(
    pnl: VisorGgfsPanel,
    prefGrp: String,
    owner: JTabbedPane) extends VisorChartPanel(owner) {
    private[this] val filesMdl = new VisorGgfsFilesChartModel(prefGrp)
    private[this] val spaceMdl = new VisorGgfsSpaceChartModel(prefGrp)

    /**
     * Passes the GGFS names selected in the panel to a chart model.
     *
     * @param mdl Chart model.
     */
    private[this] def related(mdl: VisorGgfsSelectionListener) = new VisorRelatedPanelListener[String] {
        @impl def onRelatedChanged(names: Seq[String]) {
            // Each change builds a new selection event carrying the names, with no source and
            // emptyAsAll set, and hands it straight to the model.
            mdl.onGgfsSelectionChange(new VisorGgfsSelectionEvent {
                override val fss = names
                override val source = null
                override val emptyAsAll = true
            })
        }
    }

    private[this] val filesLsnr = related(filesMdl)
    private[this] val spaceLsnr = related(spaceMdl)

    // Registration happens while the object is constructed, so cleanup is the only place these
    // listeners are removed.
    pnl.addRelated(filesLsnr)
    pnl.addRelated(spaceLsnr)

    private[this] val filesChart = new VisorTimeLineChart(filesMdl)
    private[this] val spaceChart = new VisorTimeLineChart(spaceMdl)

    // The two 50% columns are split by a 15-pixel gap, so wrap puts both headers in the first row.
    // The charts go in the second row, which grows to fill the height.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]").
        add(header(filesMdl, "File Count Metrics")).
        add(header(spaceMdl, "Space Metrics")).
        add(filesChart).
        add(spaceChart)

    @impl override protected def updateCharts() {
        filesChart.updateChartSeries()
        spaceChart.updateChartSeries()
    }

    @impl override def clear() {
        filesChart.clear()
        spaceChart.clear()
    }

    /**
     * Clears first, then drops the chart listeners, then unregisters from the panel so no later
     * selection change reaches the models.
     */
    @impl def cleanup() {
        clear()

        filesChart.removeListeners()
        spaceChart.removeListeners()

        pnl.removeRelated(filesLsnr)
        pnl.removeRelated(spaceLsnr)
    }
}

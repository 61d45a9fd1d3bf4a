package org.renvano.visor.gui.tabs.ggfs

import javax.swing.{JPanel, JTabbedPane}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.models.{VisorGgfsFilesChartModel, VisorGgfsSpaceChartModel}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartSpanChooser
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChart}
import org.renvano.visor.gui.charts.{VisorChartPopupUtils, VisorChartPanel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Panel with GGFS file count and space charts.
 */
class VisorGgfsChartsPanel(src: VisorGgfsSelector, prefGroup:String, owner: JTabbedPane) extends
    VisorChartPanel {
    private[this] val filesMdl = new VisorGgfsFilesChartModel(prefGroup)
    private[this] val spaceMdl = new VisorGgfsSpaceChartModel(prefGroup)

    // Both models subscribe to the selector here, and cleanup unsubscribes each one, so every
    // listener added here needs a matching removal there.
    src.addListener(filesMdl)
    src.addListener(spaceMdl)

    private[this] val filesChart = new VisorTimeLineChart(filesMdl)
    private[this] val spaceChart = new VisorTimeLineChart(spaceMdl)

    // Two equal columns with wrap: cells fill row by row, so each chart's controls panel sits
    // above its chart. The second row takes the remaining height.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(filesMdl, "File Count Metrics"))
        .add(panel(spaceMdl, "Space Metrics"))
        .add(filesChart)
        .add(spaceChart)

    /**
     * Creates panel with standard controls for given chart.
     *
     * @param m Chart model.
     * @param name Title to show in detached window.
     */
    private[this] def panel(m: VisorTimeLineChartModel, name: String) =
        VisorMigLayoutHelper(new JPanel, "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(m))
            .add(VisorChartPopupUtils.link(m, name, owner))
            .container

    /**
     * Any charts specific updates.
     */
    @impl protected override def updateCharts() {
        filesChart.updateChartSeries()
        spaceChart.updateChartSeries()
    }

    /** Clears any charts specific data. */
    @impl override def clear() {
        filesChart.clear()
        spaceChart.clear()
    }

    /** Cleaning up all charts listeners on panel close */
    @impl override def cleanup() {
        // Cleanup clears chart data, then detaches chart listeners, and last unsubscribes the
        // models from the selector.
        clear()

        filesChart.removeListeners()
        spaceChart.removeListeners()

        src.removeListener(filesMdl)
        src.removeListener(spaceMdl)
    }
}

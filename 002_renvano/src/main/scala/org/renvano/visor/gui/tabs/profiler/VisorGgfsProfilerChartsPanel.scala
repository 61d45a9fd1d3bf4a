package org.renvano.visor.gui.tabs.profiler

import org.renvano.visor.gui.charts.models._
import org.renvano.visor.gui.common.charts._
import org.renvano.visor.gui.common.charts.timeline._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsSelectionEvent

import javax.swing.JPanel

/**
 * Panel with GGFS files and space charts.
 */
class VisorGgfsProfilerChartsPanel(ggfsName: String) extends JPanel {
    /** Files chart model. */
    private val filesModel = new VisorGgfsFilesChartModel()

    /** Storage model. */
    private val spaceModel = new VisorGgfsSpaceChartModel()

    /** File chart. */
    private val filesChart = new VisorTimeLineChart(filesModel)

    /** Storage chart. */
    private val spaceChart = new VisorTimeLineChart(spaceModel)

    /**
     * Creates a panel with span chooser and legend.
     *
     * @param mdl Chart model.
     * @return Panel with span chooser and legend.
     */
    private def panel(mdl: VisorTimeLineChartModel) =
        // Zero insets, and push on both sides keeps the span chooser and legend centred as a pair
        // with a 20 px gap between them.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(mdl))
            .add(new VisorChartLegend(mdl, 2))
            .container
            .asInstanceOf[JPanel]

    /**
     * Clears both charts.
     */
    def clear() {
        filesChart.clear()
        spaceChart.clear()
    }

    /**
     * Releases resources held by both charts.
     */
    def cleanup() {
        filesChart.cleanup()
        spaceChart.cleanup()
    }

    // With "wrap" after two columns, the add order sets the grid: the two control panels fill the
    // first row and each chart sits under its own controls in the growing second row.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(filesModel))
        .add(panel(spaceModel))
        .add(filesChart)
        .add(spaceChart)

    /** Selection event for this GGFS only. */
    val evt: VisorGgfsSelectionEvent = new VisorGgfsSelectionEvent {
        val fss = Seq(ggfsName)

        val source = null

        val emptyAsAll = true
    }

    // Both models get the same event, so both charts follow only this GGFS.
    filesModel.onChange(evt)
    spaceModel.onChange(evt)
}

package org.renvano.visor.gui.tabs.ggfs.profiler

import javax.swing.JPanel

import org.renvano.visor.gui.charts.models.{VisorGgfsSpaceChartModel, VisorGgfsFilesChartModel}
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSpanChooser, VisorTimeLineChart}
import org.renvano.visor.gui.common.charts.{VisorChartLegend}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.tabs.ggfs.VisorGgfsSelectionEvent

/**
 * ==Overview==
 * Panel for charts on GGFS profiler tab.
 *
 * @param ggfsName GGFS name.
 */
class VisorGgfsProfilerChartsPanel(ggfsName: String) extends JPanel {
    /** GGFS files information model. */
    private val filesModel = new VisorGgfsFilesChartModel

    /** GGFS space information model. */
    private val spaceModel = new VisorGgfsSpaceChartModel

    /** Files chart. */
    private val filesChart = new VisorTimeLineChart(filesModel)

    /** Space chart. */
    private val spaceChart = new VisorTimeLineChart(spaceModel)

    /**
     * Helper to create panel with charts and spans.
     *
     * @param mdl Chart model.
     */
    private def panel(mdl: VisorTimeLineChartModel): JPanel = {
        // The push gaps on both sides of the column list center the span chooser and legend
        // horizontally in the row.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(mdl))
            .add(new VisorChartLegend(mdl, 2))
            .container.asInstanceOf[JPanel]
    }

    // Create layout for charts panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        // Top row charts.
        .add(panel(filesModel))
        .add(panel(spaceModel))
        // Bottom row charts.
        .add(filesChart).add(spaceChart)

    /**
     * Fixed selection naming only this panel's GGFS, built once at construction rather than
     * following a shared selection.
     */
    val evt = new VisorGgfsSelectionEvent {
        val fss = Seq(ggfsName)

        val source = null

        val emptyAsAll = true
    }

    // Each model is scoped separately, so any chart model added here must be sent this event too.
    filesModel.onChange(evt)
    spaceModel.onChange(evt)

    /**
     * Clears charts data.
     */
    def clear() {
        // Only drops collected chart data; cleanup() below is the separate call for releasing the
        // charts.
        filesChart.clear()
        spaceChart.clear()
    }

    /**
     * Cleans up charts.
     */
    def cleanup() {
        filesChart.cleanup()
        spaceChart.cleanup()
    }
}

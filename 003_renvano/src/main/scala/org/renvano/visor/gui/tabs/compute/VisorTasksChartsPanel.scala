/*
 * Shows two time-line charts side by side, one for job counts and one for job times, each drawn
 * from its own model. Both models are registered with the node selector, so selection changes
 * reach them until cleanup unregisters them. Above each chart sits a small header with a span
 * chooser and a popup link for the same model.
 */
package org.renvano.visor.gui.tabs.compute

import javax.swing.{JPanel, JTabbedPane}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.models.{VisorJobCountsChartModel, VisorJobTimesChartModel}
import org.renvano.visor.gui.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChart, VisorTimeLineChartSpanChooser}
import org.renvano.visor.gui.charts.{VisorChartPopupUtils, VisorChartPanel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Charts panel for job count and job time charts.
 */
class VisorTasksChartsPanel(src: VisorNodesSelector, prefGroup: String, owner: JTabbedPane) extends VisorChartPanel {
    private[this] val countsMdl = new VisorJobCountsChartModel(prefGroup)
    private[this] val timesMdl = new VisorJobTimesChartModel(prefGroup)

    // These registrations must be undone in cleanup; otherwise the selector keeps notifying models
    // of a disposed panel.
    src.addNodesSelectionListener(countsMdl)
    src.addNodesSelectionListener(timesMdl)

    private[this] val countsChart = new VisorTimeLineChart(countsMdl)
    private[this] val timesChart = new VisorTimeLineChart(timesMdl)

    // With "wrap" and two 50% columns, the two headers fill the first row and the two charts fill
    // the second, growing row.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(countsMdl, "Count Metrics"))
        .add(panel(timesMdl, "Time Metrics"))
        .add(countsChart)
        .add(timesChart)

    /**
     * Creates panel.
     *
     * @param m Chart model.
     * @param name Chart name.
     */
    private[this] def panel(m: VisorTimeLineChartModel, name: String): JPanel =
        // The "push" gaps on both sides center the span chooser and the link within the header.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(m))
            .add(VisorChartPopupUtils.link(m, name, owner))
            .container().asInstanceOf[JPanel]

    @impl override protected def updateCharts() {
        countsChart.updateChartSeries()
        timesChart.updateChartSeries()
    }

    @impl override def clear() {
        countsChart.clear()
        timesChart.clear()
    }

    /**
     * Series are cleared before the listeners and selector registrations are removed.
     */
    override def cleanup() {
        clear()

        countsChart.removeListeners()
        timesChart.removeListeners()

        src.removeNodesSelectionListener(countsMdl)
        src.removeNodesSelectionListener(timesMdl)
    }
}

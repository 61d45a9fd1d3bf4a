/*
 * Shows two side-by-side timeline charts of job counts and job times, driven by the node selector
 * passed in. Both chart models are registered as listeners on that selector when the panel is
 * built, so they receive its notifications for as long as the panel lives. The owner must call
 * cleanup when the panel is discarded, to unregister the models and release the charts.
 */
package org.renvano.visor.gui.tabs.compute

import javax.swing._

import org.renvano.visor.gui.charts.models.{VisorJobTimesChartModel, VisorJobCountsChartModel}
import org.renvano.visor.gui.common.charts.VisorChartLegend
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChartModel, VisorTimeLineChartSpanChooser, VisorTimeLineChart}
import org.renvano.visor.gui.nodes.VisorNodesSelector
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Job charts panel for tasks tab.
 *
 */
class VisorTasksChartsPanel(src: VisorNodesSelector) extends JPanel {
    // Charts.
    private[this] val cntsMdl = new VisorJobCountsChartModel()
    private[this] val timesMdl = new VisorJobTimesChartModel()

    // Registered at construction, so each must be matched by the removeListener calls in cleanup.
    src.addListener(cntsMdl)
    src.addListener(timesMdl)

    private[this] val cntsChart = new VisorTimeLineChart(cntsMdl)
    private[this] val timesChart = new VisorTimeLineChart(timesMdl)

    /**
     * Creates panel with chart span chooser and chart legend.
     *
     * @param m Chart model.
     */
    private[this] def panel(m: VisorTimeLineChartModel): JPanel = {
        // The push gaps on both sides centre the chooser and legend, with 20 pixels between them.
        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(m))
            .add(new VisorChartLegend(m, 3))
            .container
    }

    // Put everything into grid.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(cntsMdl))
        .add(panel(timesMdl))
        .add(cntsChart)
        .add(timesChart)

    /**
     * Cleanup resources.
     */
    def cleanup() {
        // Without these removals the selector would keep both models reachable and keep notifying
        // them after the panel is gone.
        src.removeListener(cntsMdl)
        src.removeListener(timesMdl)

        cntsChart.cleanup()
        timesChart.cleanup()
    }
}

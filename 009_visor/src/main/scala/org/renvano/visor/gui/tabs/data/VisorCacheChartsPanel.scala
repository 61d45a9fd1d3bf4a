/*
 * Builds a panel showing a time-line chart for one named cache, with a span chooser and legend
 * above it. The chart model follows node selection from the given selector. Call cleanup when the
 * panel is dropped so the model stops getting node updates.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.charts.models.VisorCacheChartModel
import org.renvano.visor.gui.common.charts.VisorChartLegend
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChart, VisorTimeLineChartSpanChooser}
import javax.swing.JPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Cache charts panel.
 */
class VisorCacheChartsPanel(cacheName: String, nodesSrc: VisorNodesSelector) extends JPanel {
    assert(cacheName != null)
    assert(nodesSrc != null)

    private[this] val mdl = new VisorCacheChartModel(cacheName)

    // Subscribed before the chart is built, and undone in cleanup.
    nodesSrc.addListener(mdl)

    private[this] val chart = new VisorTimeLineChart(mdl)

    {
        VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push").
                add(new VisorTimeLineChartSpanChooser(mdl)).
                add(new VisorChartLegend(mdl)).container).
            add(chart)
    }

    /**
     * Unsubscribes panel from model and releases other resources.
     */
    def cleanup() {
        nodesSrc.removeListener(mdl)

        chart.cleanup()
    }
}

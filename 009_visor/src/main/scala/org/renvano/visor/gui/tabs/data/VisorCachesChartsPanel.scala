/*
 * Builds a panel showing a time-line chart for several caches, fed by one model that listens to
 * both node and cache selection. A span chooser and legend sit centred above the chart, which
 * fills the remaining space. cleanup detaches the model from both selectors and releases the
 * chart.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.common.charts.VisorChartLegend
import org.renvano.visor.gui.common.charts.timeline.{VisorTimeLineChart, VisorTimeLineChartSpanChooser}
import javax.swing.JPanel
import org.renvano.visor.gui.charts.models.VisorCachesChartModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.VisorNodesSelector

/**
 * Caches charts panel.
 */
class VisorCachesChartsPanel(nodesSrc: VisorNodesSelector, cachesSrc: VisorCachesSelector) extends JPanel {
    private[this] val mdl = new VisorCachesChartModel

    // Both subscriptions are undone in cleanup; otherwise the model keeps receiving selection
    // updates.
    nodesSrc.addListener(mdl)
    cachesSrc.addListener(mdl)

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
        cachesSrc.removeListener(mdl)

        chart.cleanup()
    }
}

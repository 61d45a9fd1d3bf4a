/*
 * Shows two time-line charts side by side, one for page metrics and one for rate metrics, for
 * whatever nodes and Data Regions are selected in two other panels. At construction, each chart
 * model hooks its node and cache listeners into the two selection sources, so a selection change
 * reaches both models. The cleanup method unhooks the same four listeners.
 */
package org.renvano.visor.gui.tabs.data

import java.util.UUID
import javax.swing.JTabbedPane

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.charts.models.{VisorMemoryMetricsPagesChartModel, VisorMemoryMetricsRatesChartModel}
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChart
import org.renvano.visor.gui.common.VisorRelatedPanelObserver
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Data Regions metrics charts panel.
 *
 * @param nodesSrc Panel containing selected nodes.
 * @param memoryMetricsSrc Panel containing selected Data Regions.
 * @param prefGrp Preferences group.
 * @param owner Parent JTabbedPane.
 */
class VisorDataRegionMetricsChartsPanel(
    nodesSrc: VisorRelatedPanelObserver[UUID],
    memoryMetricsSrc: VisorRelatedPanelObserver[String],
    prefGrp: String,
    owner: JTabbedPane) extends VisorChartPanel(owner) {
    assert(nodesSrc != null)
    assert(memoryMetricsSrc != null)

    private[this] val pagesMdl = new VisorMemoryMetricsPagesChartModel(prefGrp)
    private[this] val ratesMdl = new VisorMemoryMetricsRatesChartModel(prefGrp)

    // Each model adds one listener to each source. Cleanup removes exactly these four, so any
    // listener added here needs a matching removal there.
    nodesSrc.addRelated(pagesMdl.nodeLsnr)
    memoryMetricsSrc.addRelated(pagesMdl.cacheLsnr)

    nodesSrc.addRelated(ratesMdl.nodeLsnr)
    memoryMetricsSrc.addRelated(ratesMdl.cacheLsnr)

    // With "wrap", the two 50% columns (15 apart) put both headers in the first row and both
    // charts in the second, growing row.
    VisorMigLayoutHelper(this,
        "ins 0, wrap",
        "[fill,50%]15[fill,50%]",
        "[][fill,grow]")
        .add(header(pagesMdl, "Pages Metrics"))
        .add(header(ratesMdl, "Rates Metrics"))
        .add(chart[VisorTimeLineChart](pagesMdl))
        .add(chart[VisorTimeLineChart](ratesMdl))

    /**
     * Clears the charts and the panel's own listeners first, then detaches both models from the
     * node and region sources added in the constructor.
     */
    @impl def cleanup() {
        clear()

        removeListeners()

        nodesSrc.removeRelated(pagesMdl.nodeLsnr)
        memoryMetricsSrc.removeRelated(pagesMdl.cacheLsnr)

        nodesSrc.removeRelated(ratesMdl.nodeLsnr)
        memoryMetricsSrc.removeRelated(ratesMdl.cacheLsnr)
    }
}

package org.renvano.visor.gui.tabs.data

import javax.swing.{JTabbedPane, JPanel}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.nodes.VisorNodesSelector
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.{VisorChartPopupUtils, VisorChartLegend, VisorChartPanel}
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.charts.models._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Caches charts panel.
 *
 * @param nodesSrc Selection manager for nodes.
 * @param cachesSrc Selection manager for caches.
 * @param prefGroup Preferences group for property names.
 * @param owner Panel that will own chart popups.
 */
class VisorCachesChartsPanel(
    nodesSrc: VisorNodesSelector,
    cachesSrc: VisorCachesSelector,
    prefGroup: String,
    owner: JTabbedPane
) extends VisorChartPanel {
    assert(nodesSrc != null)
    assert(cachesSrc != null)

    /** Model for operations metrics. */
    private[this] val mdlOprMetrics = new VisorCachesOperationsChartModel(prefGroup)

    /** Model for size metrics. */
    private[this] val mdlSizeMetrics = new VisorCachesSizesChartModel(prefGroup)

    // Register listeners in caches managers.
    nodesSrc.addNodesSelectionListener(mdlOprMetrics)
    cachesSrc.addCachesSelectionListener(mdlOprMetrics)
    nodesSrc.addNodesSelectionListener(mdlSizeMetrics)
    cachesSrc.addCachesSelectionListener(mdlSizeMetrics)

    // Add time line chart.
    private[this] val chartOprMetrics = new VisorTimeLineChart(mdlOprMetrics)
    private[this] val chartSizeMetrics = new VisorTimeLineChart(mdlSizeMetrics)

    // Charts layout.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]")
        .add(panel(mdlOprMetrics, "Operations Metrics"))
        .add(panel(mdlSizeMetrics, "Size Metrics"))
        .add(chartOprMetrics)
        .add(chartSizeMetrics)

    /**
     * @param m Chart model.
     * @param name Title of chart.
     * @return Panel with enabled information link.
     */
    private def panel(m: VisorTimeLineChartModel, name: String) = {
        val legend = new VisorChartLegend(m, 1, Some(() => VisorChartPopupUtils.hidePopup))
        val lnk = VisorChartPopupUtils.link(legend, name, <html>Click To See Legend For <b>{name}</b> Chart</html>, owner)

        VisorMigLayoutHelper(new JPanel(), "ins 0", "push[]20[fill]push")
            .add(new VisorTimeLineChartSpanChooser(m))
            .add(lnk)
            .container.asInstanceOf[JPanel]
    }

    @impl protected def updateCharts() {
        chartOprMetrics.updateChartSeries()
        chartSizeMetrics.updateChartSeries()
    }

    @impl def clear() {
        chartOprMetrics.clear()
        chartSizeMetrics.clear()
    }

    @impl override def cleanup() {
        clear()

        nodesSrc.removeNodesSelectionListener(mdlOprMetrics)
        cachesSrc.removeCachesSelectionListener(mdlOprMetrics)
        nodesSrc.removeNodesSelectionListener(mdlSizeMetrics)
        cachesSrc.removeCachesSelectionListener(mdlSizeMetrics)
    }
}

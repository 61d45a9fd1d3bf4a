package org.renvano.visor.gui.tabs.data

import org.renvano.visor.gui.common.VisorRelatedPanelObserver
import org.renvano.visor.gui.charts.VisorChartPanel
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.charts.models.{VisorCacheOperationsChartModel, VisorCacheSizesChartModel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.JTabbedPane
import org.renvano.grid.util.scala.impl
import java.util.UUID

/**
 * Cache charts panel.
 *
 * @param cacheName Cache name.
 * @param nodesSrc Panels that provides node ids.
 * @param prefGrp Preferences group.
 * @param owner Parent tab pane.
 */
class VisorCacheChartsPanel(
    cacheName: String,
    nodesSrc: VisorRelatedPanelObserver[UUID],
    prefGrp: String,
    owner: JTabbedPane
) extends VisorChartPanel(owner) {
    // nodesSrc is used at once in the constructor to register both models, so it must be set.
    assert(nodesSrc != null)

    private[this] val oprMetricsMdl = new VisorCacheOperationsChartModel(cacheName, prefGrp)
    private[this] val sizeMetricsMdl = new VisorCacheSizesChartModel(cacheName, prefGrp)

    // Each registered model must be removed again in cleanup, or the source keeps references to it
    // after the panel is gone.
    nodesSrc.addRelated(oprMetricsMdl)
    nodesSrc.addRelated(sizeMetricsMdl)

    // Two equal columns. Headers fill the first row and charts the growing second row, so the add
    // order matters.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,50%]15[fill,50%]", "[][fill,grow]").
        add(header(oprMetricsMdl, "Average Operations Metrics")).
        add(header(sizeMetricsMdl, "Size Metrics")).
        add(chart(oprMetricsMdl)).
        add(chart(sizeMetricsMdl))

    /**
     * Cleanup all panel models.
     */
    @impl def cleanup() {
        // Clear data and remove listener for models.
        clear()
        removeListeners()

        nodesSrc.removeRelated(oprMetricsMdl)
        nodesSrc.removeRelated(sizeMetricsMdl)
    }

    /**
     * Fires model change on all models in the event queue.
     */
    def fireModelChanged() {
        // Both models are notified in the same queued block.
        VisorGuiUtils.eventQueue {
            oprMetricsMdl.fireModelChanged()
            sizeMetricsMdl.fireModelChanged()
        }
    }
}

/*
 * Builds the "Data Grid" tab. It shows a banner of cluster-wide cache totals, a charts panel, and
 * two stacked panels (nodes with caches, and caches) with a Switch button between them. Whichever
 * panel is on top drives the selection of the other. The labels are updated on every topology
 * update. `onClosed` undoes the panel and model registrations.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.VisorModelUtils
import org.renvano.visor.gui.VisorGuiUtils

import javax.swing._

import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorButton, VisorToggleButtonPanel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.data.VisorUpdateSource
import java.util.UUID

/**
 * Caches tab.
 */
class VisorCachesTab(
    override val owner: JTabbedPane) extends VisorDockableTab {
    /** Tab name. */
    @impl val name = "Data Grid"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "Data Grid", "data_copy.png", false)

    /** Tab tooltip. */
    @impl val tooltip: String = VisorGuiUtils.xmlElementToString(VisorCachesTab.TOOLTIP)

    /** Tab history name. */
    override def historyName = Some(name)

    /** Preferences name. */
    @impl val prefName = "tabs.dataGrid"

    /** Caches panel. */
    private[this] val cachesPane = new VisorCachesPanel("Caches", VisorTableSelectionMode.MULTIPLE)

    /** Nodes with caches panel. */
    private[this] val np = new VisorCachesNodesPanel("Nodes With Caches")

    private[this] val cacheNodesLb = VisorHeaderLabel("Cache Nodes:", "<b>Cache Nodes Count</b> => %s")

    private[this] val cachesCntLb = VisorHeaderLabel("Total Caches:",
        "<b>Total Caches Count</b> => %s<br>" +
        "NOTE: Local Caches With Same Name On Different Nodes Are Counted As One Cache.")

    private[this] val heapTotalLb = VisorHeaderLabel("Total Heap Capacity:", "<b>Total Heap Capacity</b> => %s")

    private[this] val heapUsedLb = VisorHeaderLabel("Total Heap Used:", "<b>Total Heap Memory Used</b> => %s")

    private[this] val cachesSzLb = VisorHeaderLabel("Total Caches Size:", "<b>Total Memory Occupied By All Caches</b> => %s")

    private[this] val cachesKeysLb = VisorHeaderLabel("Total Caches Keys:", "<b>Total Keys Count In All Caches</b> => %s")

    private[this] val offHeapAllocatedSzLb = VisorHeaderLabel("Total Off-Heap Size:",
        "<b>Total Memory Allocated In Off-Heap For All Caches On All Nodes</b> => %s")

    private[this] val offHeapEntriesCntLb = VisorHeaderLabel("Total Off-Heap Keys:",
        "<b>Total Number of Entries In Off-Heap For All Caches On All Nodes</b> => %s")

    private[this] val swapSzLb = VisorHeaderLabel("Total Swap Size:", "<b>Total Swap Size For All Caches On All Nodes</b> => %s")

    private[this] val swapKeysLb = VisorHeaderLabel("Total Swap Keys:",
        "<b>Total Number of Entries In Swap Space For All Caches On All Nodes</b> => %s")

    /**
     * Updates labels and charts.
     */
    @impl protected def updateTab() {
        chartPane.updateChartsAsync()

        // The totals are plain local accumulators, rebuilt from scratch on each call. Nothing
        // carries over between updates, so a removed node drops out of the figures.
        var cacheNodesCnt = 0
        var cachesSz = 0L
        var cachesKeys = 0L
        var offHeapAllocatedSz = 0L
        var offHeapEntriesCnt = 0L
        var swapSz = 0L
        var swapKeys = 0L
        
        val cacheNames = cindy.cacheNames
        val cacheMap = cindy.caches
        val nodes = cindy.nodesById

        // Every node with at least one cache counts once toward the cache-node count. Sizes, keys,
        // off-heap and swap figures are summed over every cache on every such node.
        cacheMap.values.foreach(seq => {
            if (!seq.isEmpty) {
                cacheNodesCnt += 1

                seq.foreach(c => {
                    cachesSz += c.memorySize
                    cachesKeys += c.primarySize
                    offHeapAllocatedSz += c.offHeapAllocatedSize
                    offHeapEntriesCnt += c.offHeapEntriesCount
                    swapSz += c.swapSize
                    swapKeys += c.swapKeys
                })
            }
        })

        // Heap is counted once per JVM.
        val (heapTotal, heapUsed) = VisorModelUtils.heapMetrics(cacheMap.keys.flatMap(nodes.get(_)).toSeq)

        // All label values are computed before this block and then applied together through
        // `VisorGuiUtils.eventQueue`. The tab header is enabled only while at least one cache name
        // exists.
        VisorGuiUtils.eventQueue {
            cacheNodesLb.setNumber(cacheNodesCnt)
            cachesCntLb.setNumber(cacheNames.size)
            heapTotalLb.setMemory(heapTotal)
            heapUsedLb.setMemory(heapUsed)
            cachesSzLb.setMemory(cachesSz)
            cachesKeysLb.setBigNumber(cachesKeys)
            offHeapAllocatedSzLb.setMemory(offHeapAllocatedSz)
            offHeapEntriesCntLb.setBigNumber(offHeapEntriesCnt)
            swapSzLb.setMemory(swapSz)
            swapKeysLb.setBigNumber(swapKeys)

            label.setEnabled(cacheNames.size > 0)
        }
    }

    /** Charts panel. */
    private[this] val chartPane = new VisorCachesChartsPanel(np, cachesPane, prefName, owner)

    /** Nodes and caches panels with switch button between them. */
    private[this] val panels = new VisorToggleButtonPanel[String, UUID](np, cachesPane,
        "<html>" +
            "<b>Switches</b> Nodes And Cache Panels<br><br>" +
            "<b>NOTE:</b><br>" +
            "When nodes panel is on top it drives selection of caches.<br>" +
            "When caches panel is on top it drives selection of nodes." +
        "</html>")

    /** Caches tab banner.  */
    private[this] val banner = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]20[][]20[][]20[][]push", "[]2[top]").
        add(new JLabel(VisorImages.icon48("data_copy")), "spany 2, top").
        add(cacheNodesLb.nameLabel).
        add(cacheNodesLb).
        add(heapTotalLb.nameLabel).
        add(heapTotalLb).
        add(cachesSzLb.nameLabel).
        add(cachesSzLb).
        add(offHeapAllocatedSzLb.nameLabel).
        add(offHeapAllocatedSzLb).
        add(swapSzLb.nameLabel).
        add(swapSzLb).
        add(cachesCntLb.nameLabel).
        add(cachesCntLb).
        add(heapUsedLb.nameLabel).
        add(heapUsedLb).
        add(cachesKeysLb.nameLabel).
        add(cachesKeysLb).
        add(offHeapEntriesCntLb.nameLabel).
        add(offHeapEntriesCntLb).
        add(swapKeysLb.nameLabel).
        add(swapKeysLb).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]").
                add(VisorButton(dockingAction)).
                add(VisorButton(refreshAction)).
                container,
            "east").container

    // Add tab components.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[fill,grow]").
        add(banner).
        add(chartPane).
        add(panels)

    // Bind labels to model.
    updateTabAsync()

    // Topology updates refresh labels and charts. `onClosed` removes this registration with
    // `cindy.unregister`.
    cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())

    /**
     * Each panel is cleaned up and the model registration from construction is removed.
     */
    @impl def onClosed() {
        np.cleanup()
        chartPane.cleanup()
        cachesPane.cleanup()

        cindy.unregister(this)
    }
}

/**
 * Companion object that hold several constants.
 */
object VisorCachesTab {
    /** Tab tooltip. */
    final val TOOLTIP = <html><b>Data Grid</b> Dashboard</html>
}

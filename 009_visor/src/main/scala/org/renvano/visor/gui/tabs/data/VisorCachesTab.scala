/*
 * Builds the "Data Grid" tab. It shows a banner of cluster-wide cache totals, a charts panel, and
 * two stacked panels (nodes with caches, and caches) with a Switch button between them. Whichever
 * panel is on top drives the selection of the other; the `nodesDriver` flag and the driver-change
 * events keep the node filter and the listener wiring in step with that order. `updateLabels` runs
 * once during construction and again on every TOP model update. `onClosed` undoes the panel,
 * listener and model registrations.
 */
package org.renvano.visor.gui.tabs.data

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.VisorUpdateSource
import org.renvano.visor.gui.VisorGuiUtils

import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing._

import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorButton, VisorAction}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.{VisorCache, VisorNode}
import java.util.UUID

/**
 * Caches tab.
 */
class VisorCachesTab(
    override val owner: JTabbedPane) extends VisorDockableTab with VisorCachesDriverSelector {
    /** Tab name. */
    @impl val name = "Data Grid"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "Data Grid", "data_copy.png", false)

    /** Tab tooltip. */
    @impl val tooltip: String = VisorGuiUtils.xmlElementToString(VisorCachesTab.TOOLTIP)

    /** Nodes driver flag. */
    @volatile private[this] var nodesDriver = true

    /** Caches panel. */
    private[this] val cachesPane = new VisorCachesPanel("Caches", VisorTableSelectionMode.MULTIPLE, emptyAsAll = true)

    /** Nodes with caches panel. */
    private[this] val np = new VisorCachesNodesPanel("Nodes With Caches", (n: VisorNode) => {
        // When nodes drive, any node with a non-empty cache list is shown. Otherwise a node is
        // shown only if it holds a cache whose name is selected in the caches panel. A node that
        // `cindy.caches` does not know is never shown.
        if (nodesDriver)
            cindy.caches.get(n.id) match {
                case Some(caches) => !caches.isEmpty
                case None => false
            }
        else
            cindy.caches.get(n.id) match {
                case Some(seq) => !seq.isEmpty && hasAtLeastOneSelectedCacheName(seq)
                case None => false
            }
    }) with VisorCachesDriverSelectionListener {
        // The nodes panel listens to the caches panel only while caches drive, so their selection
        // changes re-filter the nodes. It detaches when nodes drive, so the two panels never both
        // react to each other's selection.
        @impl def onDriverChange(nodesDriver: Boolean) {
            if (nodesDriver)
                cachesPane.removeListener(this)
            else
                cachesPane.addListener(this)
        }
    }

    /**
     * Tests whether sequence of caches contains at least one selected cache name.
     *
     * @param seq Sequence to test on.
     */
    private[this] def hasAtLeastOneSelectedCacheName(seq: Seq[VisorCache]) =
        // The double negation means "some selected name exists in seq". For example, selected
        // {"a", "b"} and a node holding "b" gives true. With nothing selected, `forall` is
        // vacuously true, so the result is false and no node passes the filter.
        !cachesPane.selectedCacheNames.forall(n => !seq.exists(_.name == n))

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
     * Updates labels.
     */
    private[this] def updateLabels() {
        // The totals are plain local accumulators, rebuilt from scratch on each call. Nothing
        // carries over between updates, so a removed node drops out of the figures.
        var cacheNodesCnt = 0
        var heapTotal = 0L
        var heapUsed = 0L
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
        cacheMap.keys.map(nodes.get(_)).flatten.
            groupBy(_.attributes.getOrElse("org.renvano.jvm.pid", "n/a")).values.foreach(p => {
                // Nodes are grouped by the JVM pid attribute, and only the first node of each
                // group adds heap. For example, two nodes sharing pid 1234 contribute one heap
                // maximum, not two. Nodes missing the attribute all fall into a single "n/a" group
                // and are counted once together.
                p.headOption match {
                    case Some(node) => {
                        heapTotal += node.metrics.heapMemoryMaximum
                        heapUsed += node.metrics.heapMemoryUsed
                    }
                    case _ =>
                }
           })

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

    // Bind labels to model.
    updateLabels()

    // Model updates from the TOP source re-run `updateLabels`. `onClosed` removes this
    // registration with `cindy.unregister`.
    cindy.register(this, VisorUpdateSource.TOP, (_: VisorUpdateSource.Value) => updateLabels())

    /** Charts panel. */
    private[this] val chartPane = new VisorCachesChartsPanel(np, cachesPane)

    // The caches panel is given the nodes panel as its node source and then set up as driven by
    // node selection. This matches the initial `nodesDriver = true` and the initial layout, where
    // nodes sit on top.
    cachesPane.nodeSource = np

    // Configure panels and register them as listeners.
    cachesPane.onDriverChange(isNodesSelectionDriver = true)

    // Both panels receive driver-change events from this tab. The nodes panel uses them in
    // `onDriverChange` to attach or detach itself from the caches panel.
    addListener(cachesPane)
    addListener(np)

    /** Switch action. */
    private[this] val switchAct = VisorAction(
        name = "Switch",
        tooltip = "<html>" +
            "<b>Switches</b> Nodes And Cache Panels<br><br>" +
            "<b>NOTE:</b><br>" +
            "When nodes panel is on top it drives selection of caches.<br>" +
            "When caches panel is on top it drives selection of nodes." +
        "</html>",
        icon = "sort_up_down.png",
        body = (e: ActionEvent) => switch())

    /** Switch button. */
    private[this] val btn = VisorButton(switchAct)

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

    /**
     * Constructs tab UI by combining all UI elements together.
     *
     * @param c1 First component to swap.
     * @param c2 Second component to swap.
     */
    private def addComponents(c1: Component, c2: Component) {
        // Component order is fixed: banner at index 0, charts at 1, the top panel at 2, the button
        // at 3 and the bottom panel at 4. `switch` relies on indexes 2 and 4. The row constraints
        // let the charts grow and give each panel a 175-pixel fill row.
        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[175,fill]15[]15[175,fill]").
            add(banner).
            add(chartPane).
            add(c1).
            add(btn, "w pref!").
            add(c2)
    }

    // Add tab components.
    addComponents(np, cachesPane)

    /**
     * Switches nodes and caches panels.
     */
    private def switch() {
        // The flag is flipped first, so the node filter reads the new driver when listeners are
        // notified below.
        nodesDriver = !nodesDriver

        // These indexes come from the order in `addComponents`: the current top and bottom panels.
        val c1 = getComponent(2)
        val c2 = getComponent(4)

        removeAll()

        // Re-adding the panels in reverse order puts the former bottom panel on top, next to the
        // same banner, charts and button.
        addComponents(c2, c1)

        // All known node ids are pushed from the nodes panel to its listeners, so dependent panels
        // refresh under the new driver before `fireDriverChanged` rewires the listeners.
        np.notifyListeners(cindy.nodeIds, this.np, true)

        fireDriverChanged(nodesDriver)

        // The layout has been rebuilt after `removeAll`, so revalidation and a repaint are needed
        // for the new order to appear.
        revalidate()
        repaint()
    }

    /**
     * @param nids Nodes IDs to select.
     */
    def select(nids: Seq[UUID]) {
        // Node selection is only meaningful while nodes drive, so the panels are swapped first if
        // caches are on top.
        if (!nodesDriver)
            switch()

        np.select(nids)
    }

    /**
     * Each panel is cleaned up, the caches panel stops receiving driver events, and the model
     * registration from construction is removed.
     */
    @impl def onClosed() {
        np.cleanup()
        chartPane.cleanup()
        cachesPane.cleanup()

        removeListener(cachesPane)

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

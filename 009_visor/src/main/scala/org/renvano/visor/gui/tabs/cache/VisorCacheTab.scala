package org.renvano.visor.gui.tabs.cache

import java.awt.event.ActionEvent
import java.awt.{GridLayout, Window}
import java.util.UUID

import org.renvano.grid.cache.GridCacheMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.tabs.data.VisorCachesActions
import org.renvano.visor.gui.tabs.cache.VisorCacheTab._
import org.renvano.visor.gui.tabs.data.VisorCacheChartsPanel
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorCache
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing._

import scala.xml.Utility

/**
 * Cache monitoring tab.
 *
 * @param owner Parent Visor Tabbed pane.
 * @param name  Cache name.
 */
class VisorCacheTab(
    @impl val owner: JTabbedPane,
    @impl val name: String
) extends VisorDockableTab with VisorNodesSelectionListener {
    assert(owner != null)
    assert(name != null)

    /** Last selected cache nodes. */
    private[this] var lastSelectedNodeIds = Seq.empty[UUID]

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, dockTitle, "data.png", true)

    /** Tab tooltip. */
    @impl val tooltip: String = <html>Cache: <b>{Utility.escape(name)}</b></html>

    /** Unregister tab on close. */
    @impl def onClosed() {
        unregister()
    }

    /** Title of the docked tab. */
    override def dockTitle: String = "Cache: " + name

    /** Selection listener. */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        // Update last selected node IDs.
        lastSelectedNodeIds = e.nodeIds

        refresh()
    }

    /** Cache names to show on this tab. */
    private[this] val names = Seq(name)

    /**
      * @return Node IDs.
      */
    private[this] def nodes: Seq[UUID] = lastSelectedNodeIds

    /**
      * @return Window this panel belongs to.
      */
    private[this] def win: Window = SwingUtilities.windowForComponent(VisorCacheTab.this)

    /** Configure action handler. */
    private[this] val cfgAct = {
        val cfgTip = <html>Opens <b>Cache Configuration Dialog</b> For Cache</html>

        VisorAction(name = "Config", tip = cfgTip, icon = "data_gear.png") {
            case e: ActionEvent ⇒ VisorCachesActions.config(name, win)
        }
    }

    /** Browse action handler. */
    private[this] val browseAct = {
        val browseTip = <html>Opens <b>Object Browser</b> For Cache All Nodes With This Cache</html>

        VisorAction(name = "Browse", tip = browseTip, icon = "data_find.png") {
            case e: ActionEvent ⇒ VisorCachesActions.browse(nodes, name)
        }
    }

    /** Compact action handler. */
    private[this] val compactAct = {
        val compactTip = <html><b>Compacts</b> Cache</html>

        VisorAction(name = "Compact", tip = compactTip, icon = "data_down.png") {
            case e: ActionEvent ⇒ VisorCachesActions.compact(nodes, names, win)
        }
    }

    /** Clear action handler. */
    private[this] val clearAct = {
        val clearTip = <html><b>Clears</b> Cache</html>

        VisorAction(name = "Clear", tip = clearTip, icon = "data_delete.png") {
            case e: ActionEvent ⇒ VisorCachesActions.clear(nodes, names, win)
        }
    }

    /** Preload action handler. */
    private[this] val preloadAct =
        VisorAction(name = "Preload", icon = "data_progress.png") {
            case e: ActionEvent ⇒ VisorCachesActions.preload(nodes, names, win)
        }

    /** Load action handler. */
    private[this] val loadAct = {
        val loadTip = <html><b>Loads All Values</b> From Underlying Persistent Storage</html>

        VisorAction(name = "Load", tip = loadTip, icon = "data_into.png") {
            case e: ActionEvent ⇒ VisorCachesActions.load(nodes, names, win)
        }
    }

    /** Swap action handler. */
    private[this] val swBkpAct = {
        val swapTip = <html><b>Swap Backups</b> For Cache</html>

        VisorAction(name = "Swap", tip = swapTip, icon = "data_refresh.png") {
            case e: ActionEvent ⇒ VisorCachesActions.swapBackups(nodes, names, win)
        }
    }

    /** Partitions action handler. */
    private[this] val partsAct =
        VisorAction(name = "Partitions", icon = "data_information.png") {
            case e: ActionEvent ⇒ VisorCachesActions.partitions(name, win)
        }

    /** All actions sequence. */
    private[this] val actions =
        Seq(cfgAct, browseAct, clearAct, partsAct, compactAct, swBkpAct, preloadAct, loadAct)

    /** */
    private[this] val mlh = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[40%,fill]10[]10[fill,grow]")

    /** Banner panel. */
    private[this] val mlhBanner = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]20[][]20[][]20[][]push", "[]2[]2[]")

    mlhBanner.add(new JLabel(VisorImages.icon48("data")), "spany 3, top")

    /**
      * @param name Banner item name.
      * @param tip Banner item tip.
      * @return Created item.
      */
    private[this] def addBannerItem(name: String, tip: String): VisorHeaderLabel = {
        val item = VisorHeaderLabel(name, tip)

        mlhBanner.add(item.nameLabel)
        mlhBanner.add(item)

        item
    }

    /** Values that should be shown in header. */
    private[this] val cacheModeLb = addBannerItem("Cache Mode:", "<b>Cache Mode</b> => %s")
    private[this] val memSizeLb = addBannerItem("Memory Size:", "Cache <b>Total Allocated Memory Size</b> => %s")
    private[this] val nearSzLb = addBannerItem("Near Size:", "<b>Near Size</b> => %s<br>Count of all entries in near cache including null values.")
    private[this] val offHeapAllocatedSzLb = addBannerItem("Off-heap Size:", "Cache <b>Memory Allocated In Off-Heap</b> Size => %s")
    private[this] val swapSzLb = addBannerItem("Swap Size:", "Cache <b>Swap Space Size</b> => %s")
    private[this] val totalNodesLb = addBannerItem("Cache Nodes:", "<b>Cache Nodes Count</b> => %s")
    private[this] val sizeLb = addBannerItem("Size:", "Cache <b>Total Keys Count</b> => %s")
    private[this] val dhtSzLb = addBannerItem("DHT Size:", "Cache <b>Distributed Hash Table Size</b> => %s")
    private[this] val offHeapEntriesCntLb = addBannerItem("Off-heap Keys:", "<b>Number Of Cache Entries Stored In Off-Heap Memory</b> => %s")
    private[this] val swapKeysLb = addBannerItem("Swap Keys:", "<b>Number Of Cache Entries Stored In Swap Space</b> => %s")
    private[this] val partsCntLb = addBannerItem("Partitions:", "<b>Partitions Count</b> => %s")
    private[this] val entrySzLb = addBannerItem("Entry size:", "Cache <b>Average Entry Size</b> => %s")
    private[this] val priSzLb = addBannerItem("Primary size:", "Cache <b>Primary Keys Count</b> => %s")

    /** Header labels sequence. */
    private[this] val headerLbs = Seq(cacheModeLb, partsCntLb, totalNodesLb, memSizeLb, sizeLb,
        entrySzLb, nearSzLb, dhtSzLb, priSzLb, offHeapAllocatedSzLb, offHeapEntriesCntLb, swapSzLb, swapKeysLb)

    // Fill banner.
    mlhBanner.add(
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(closeAction))
            .container,
        "east"
    )

    // Add banner.
    mlh.add(mlhBanner.container)

    /** Cache nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel(
        title = "Nodes",
        selMode = VisorTableSelectionMode.MULTIPLE,
        ovrMsgTxt = Seq("No Nodes With Caches", "Make sure you connected to the right grid."),
        filter = node => VisorGuiModel.cindy.cacheNodes(name).contains(node.id)
    )

    /** Cache charts panel. */
    private[this] val chartsPnl = new VisorCacheChartsPanel(name, nodesPnl)

    /** Cache actions panel. */
    private[this] val pnlActions: JPanel = {
        val pnl = new JPanel(new GridLayout(3, 3, 9, 9))

        actions.foreach(a => pnl.add(VisorButton(a)))

        pnl.setBorder(VisorGuiUtils.titledBorder("Cache Actions"))

        pnl
    }

    /** Metrics panel. */
    private[this] val mlhMetrics = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "2[][]2[]2[]5[][]2[]2[]5[][]2[]2[]5[][]2[]2[]2", "[]3[]6[]3[]")
        .setBorder(VisorGuiUtils.titledBorder("Cache Metrics"))

    /**
      * @param h1 Column header.
      * @param h2 Column header.
      * @param h3 Column header.
      */
    private[this] def addMetricsHeader(h1: String, h2: String, h3: String): Unit = {
        mlhMetrics.add(VisorStyledLabel.agenda(h1), "center, skip 1")
        mlhMetrics.add(VisorStyledLabel.agenda(h2), "center")
        mlhMetrics.add(VisorStyledLabel.agenda(h3), "center")
    }

    /**
     * @param metric Metric title.
     * @param tip1 First label tooltip.
     * @param w1 First label width.
     * @param tip2 Second label tooltip.
     * @param w2 Second label width.
     * @param tip3 Third label tooltip.
     * @param w3 Third label width.
     * @param heatMap Heat map for the second label.
     * @param asIs Display values as is.
     */
    private[this] def addMetricsItem(
        metric: String,
        tip1: String,
        w1: Int,
        tip2: String,
        w2: Int,
        tip3: String,
        w3: Int,
        heatMap: VisorHeatMap = null,
        asIs: Boolean = false
    ): MetricUIHelper = {
        // Plain right aligned label or, with a heat map, a colored percent label.
        def createLabel(w: Int, hm: VisorHeatMap = null): VisorValueLabel = {
            if (hm == null)
                new VisorValueLabel(SwingConstants.RIGHT, w)
            else
                new VisorHeatMapPercentValueLabel(hm, w, 1, asIs)
        }

        mlhMetrics.add(VisorStyledLabel(metric + ":"))

        new MetricUIHelper(
            mlhMetrics,
            createLabel(w1),
            tip1,
            createLabel(w2, heatMap),
            tip2,
            createLabel(w3),
            tip3
        )
    }

    /**
     * Helper class to control metric row.
     */
    private class MetricUIHelper(
        mlh: VisorMigLayoutHelper[JPanel],
        lb1: VisorValueLabel,
        tip1: String,
        lb2: VisorValueLabel,
        tip2: String,
        lb3: VisorValueLabel,
        tip3: String
    ) {
        mlh.add(lb1).add(lb2).add(lb3)

        private def tip(template: String, value: String) = "<html>" + template.format(value) + "</html>"

        /**
         * Set tooltips with specified replaces.
         *
         * @param t1 First tooltip replace.
         * @param t2 Second tooltip replace.
         * @param t3 Third tooltip replace.
         */
        def setTips(t1: String, t2: String, t3: String): Unit = {
            lb1.setToolTipText(tip(tip1, t1))
            lb2.setToolTipText(tip(tip2, t2))
            lb3.setToolTipText(tip(tip3, t3))
        }

        /**
         * Set values in labels.
         *
         * @param v1 First value.
         * @param v2 Second value.
         * @param v3 Third value.
         */
        def setValues(v1: Any, v2: Any, v3: Any): Unit = {
            lb1.setValue(v1)
            lb2.setValue(v2)
            lb3.setValue(v3)
        }
    }

    /**
      * Metric tooltip template.
      *
      * @return Tooltip.
      */
    private[this] def tip(metric: String) = {
        "Average Cache <b>" + metric + "</b> &#10159; %s<br>" +
        "For Selected or All Nodes"
    }

    /**
      * @param metric Metric title.
      * @param heatMap Optional heat map to show values with color indicator.
      * @param asIs If `true` value will be shown as is, if `false` will be shown as percents.
      */
    private[this] def addMetricsItemShort(metric: String, heatMap: VisorHeatMap = null, asIs: Boolean = false) =
        addMetricsItem(metric, tip(metric), 58, tip(metric + " Ratio"), 55, tip(metric + " Per Second"), 58, heatMap, asIs)

    /** Metrics labels. */
    addMetricsHeader("Avg.", "Ratio", "Reads/s")
    addMetricsHeader("Avg.", "Ratio", "Hits/s")
    addMetricsHeader("Avg.", "Ratio", "Commits/s")
    addMetricsHeader("Min", "Dev.", "Max")

    private[this] val readsLb = addMetricsItemShort("Reads", VisorPreferences.getHeatMap("renderers.cache.reads"))
    private[this] val hitsLb = addMetricsItemShort("Hits", VisorPreferences.getHeatMap("renderers.cache.hits"))
    private[this] val commitsLb = addMetricsItemShort("Commits", VisorPreferences.getHeatMap("renderers.cache.commits"))
    private[this] val partsLb = addMetricsItem(
        "Parts",
        "<b>Minimal Partitions Count</b> &#10159; %s<br>" +
        "For All Nodes",
        58,
        "<b>Average Partitions Deviation</b> &#10159; %s<br>" +
        "For All Nodes",
        55,
        "<b>Maximum Partitions Count</b> &#10159; %s<br>" +
        "For All Nodes",
        58,
        VisorPreferences.getHeatMap("renderers.cache.deviation.parts"),
        asIs = true
    )

    addMetricsHeader("Avg.", "Ratio", "Writes/s")
    addMetricsHeader("Avg.", "Ratio", "Misses/s")
    addMetricsHeader("Avg.", "Ratio", "Rollback/s")
    addMetricsHeader("Min", "Dev.", "Max")

    private[this] val writesLb = addMetricsItemShort("Writes")
    private[this] val missesLb = addMetricsItemShort("Misses")
    private[this] val rollbacksLb = addMetricsItemShort("Rollbacks")
    private[this] val keysLb = addMetricsItem(
        "Keys",
        "<b>Minimal Keys Count</b> &#10159; %s<br>" +
        "For All Nodes",
        58,
        "<b>Average Keys Deviation</b> &#10159; %s<br>" +
        "For All Nodes",
        55,
        "<b>Maximum Keys Count</b> &#10159; %s<br>" +
        "For All Nodes",
        58,
        VisorPreferences.getHeatMap("renderers.cache.deviation.keys"),
        asIs = true
    )

    /** Metrics labels sequence. */
    private[this] val metricsLbs = Seq(writesLb, missesLb, rollbacksLb, readsLb, hitsLb, commitsLb, partsLb, keysLb)

    // Add charts, actions with metrics and cache nodes panel.
    mlh.add(chartsPnl)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]10[grow]", "[fill]")
            .add(pnlActions)
            .add(mlhMetrics.container)
            .container)
        .add(nodesPnl)

    // Register as visor tab.
    register()

    /**
      * Enable actions due to current selected node.
      */
    private[this] def enableActions() {
        val (enabled, partitioned) = VisorGuiModel.cindy.cacheNodes(name).headOption match {
            case None => (false, true)
            case Some((_, cache)) => (true, cache.mode == GridCacheMode.PARTITIONED)
        }

        actions.foreach(_.setEnabled(enabled))

        if (partitioned) {
            partsAct.setEnabledAndTip(enabled, <span>Show <b>Partitions Distribution</b> Across Nodes For Cache</span>)
            preloadAct.setEnabledAndTip(enabled, <span><b>Preload</b> Cache</span>)
        }
        else {
            partsAct.setEnabledAndTip(false, <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
               Or <b>Replicated</b> Caches</span>)
            preloadAct.setEnabledAndTip(false, <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
               Or <b>Replicated</b> Caches</span>)
        }
    }

    /**
      * Register this tab.
      */
    private[this] def register() {
        VisorGuiModel.cindy.register(VisorCacheTab.this, TOP, _ => refresh())

        // Start listen to nodes panel selections.
        nodesPnl.addListener(VisorCacheTab.this)

        enableActions()

        // Do initial update of counters.
        refresh()
    }

    /**
      * Unregister this tab.
      */
    private[this] def unregister() {
        // Stop listening and charts.
        nodesPnl.removeListener(VisorCacheTab.this)
        nodesPnl.cleanup()

        chartsPnl.cleanup()

        // Clear reference to 'this' reference and activities.
        VisorGuiModel.cindy.unregister(VisorCacheTab.this)
    }

    /** Enable tab. */
    private def enableTab() {
        VisorGuiUtils.eventQueue {
            if (!label.isEnabled) {
                label.setEnabled(true)

                refreshAction.setEnabled(true)

                enableActions()
            }
        }
    }

    /** Disable tab. */
    private def disableTab() {
        VisorGuiUtils.eventQueue {
            if (label.isEnabled) {
                label.setEnabled(false)

                refreshAction.setEnabled(false)

                actions.foreach(_.setEnabled(false))

                headerLbs.foreach(_.setString("n/a"))

                metricsLbs.foreach(_.setValues("n/a", "n/a", "n/a"))

                enableActions()
            }
        }
    }

    /**
     * Refresh current cache.
     */
    private[this] def refresh() {
        val cacheNodes = VisorGuiModel.cindy.cacheNodes(name)

        if (cacheNodes.size > 0) {
            enableTab()

            updateLabels(cacheNodes)
        }
        else
            disableTab()
    }

    /**
     * Update labels.
     *
     * @param cacheNodes All nodes where present cache.
     */
    private[this] def updateLabels(cacheNodes: Map[UUID, VisorCache]) {
        val cache = cacheNodes.head._2

        val cacheMode = cache.mode

        val partitions = cache.partitions

        var minParts = Int.MaxValue
        var avgParts = 0d
        var maxParts = -1
        var minKeys = Int.MaxValue
        var avgKeys = 0d
        var maxKeys = -1

        if (cacheNodes.nonEmpty) {
            val data = cacheNodes.values.map(cache => cache.primaryPartitions.size -> cache.primaryPartitions.foldLeft(0) {
                case (b, a) => b + a._2
            })

            val totalKeys = data.foldLeft(0)((b, a) => b + a._2)

            val partsPerNode = partitions.toDouble / data.size
            val keysPerNode = totalKeys.toDouble / data.size

            data.foreach(d => {
                val parts = d._1

                if (parts < minParts)
                    minParts = parts

                if (parts > maxParts)
                    maxParts = parts

                val keys = d._2

                if (keys < minKeys)
                    minKeys = keys

                if (keys > maxKeys)
                    maxKeys = keys

                avgParts += math.abs(((parts - partsPerNode) * 100.0d) / partsPerNode)
                avgKeys += math.abs(((keys - keysPerNode) * 100.0d) / keysPerNode)
            })

            avgParts = if (maxParts == 0) Double.NaN else avgParts / data.size
            avgKeys  = if (maxKeys == 0)  Double.NaN else avgKeys  / data.size
        }
        else {
            minParts = -1
            avgParts = Double.NaN
            maxParts = -1
            minKeys = -1
            avgKeys = Double.NaN
            maxKeys = -1
        }

        // Aggregated metrics from nodes.
        var memorySize = 0L
        var size = 0
        var nearSize = 0
        var dhtSize = 0
        var primarySize = 0
        var offHeapAllocatedSize = 0L
        var offHeapEntriesCount = 0L
        var swapSize = 0L
        var swapKeys = 0L
        var reads = 0
        var writes = 0
        var hits = 0
        var misses = 0
        var commits = 0
        var rollbacks = 0
        var readsPerSec = 0
        var writesPerSec = 0
        var hitsPerSec = 0
        var missesPerSec = 0
        var commitsPerSec = 0
        var rollbacksPerSec = 0

        cacheNodes.filter((cn) => lastSelectedNodeIds.isEmpty || lastSelectedNodeIds.contains(cn._1)).values.foreach((cache) => {
            memorySize += cache.memorySize

            size += cache.size
            nearSize += cache.nearSize
            dhtSize += cache.dhtSize
            primarySize += cache.primarySize

            offHeapAllocatedSize += cache.offHeapAllocatedSize
            offHeapEntriesCount += cache.offHeapEntriesCount

            if (cache.swapSize > 0) swapSize += cache.swapSize
            if (cache.swapKeys > 0) swapKeys += cache.swapKeys

            reads += cache.reads
            writes += cache.writes

            hits += cache.hits
            misses += cache.misses

            commits += cache.txCommits
            rollbacks += cache.txRollbacks

            readsPerSec += cache.readsPerSecond
            writesPerSec += cache.writesPerSecond

            hitsPerSec += cache.hitsPerSecond
            missesPerSec += cache.missesPerSecond

            commitsPerSec += cache.commitsPerSecond
            rollbacksPerSec += cache.rollbacksPerSecond
        })

        val entrySize = if (size > 0) memorySize / size else 0

        def metric(a: Int) = if (a < 0) "n/a" else bigNumber(a)

        def ratio(a: Int, b: Int) = if (a + b == 0) -1 else (a * 100.0d / (a + b))

        def showMetric1(lb: MetricUIHelper, a: Int, b: Int, perSec: Int) {
            val r = ratio(a, b)

            lb.setValues(metric(a), if (r < 0) "n/a" else percent(r, 1), metric(perSec))
            lb.setTips(number(a), if (r < 0) "n/a" else percent(r, 1, signed = true), number(perSec))
        }

        def showMetric2(lb: MetricUIHelper, a: Int, b: Int, perSec: Int) {
            val r = ratio(a, b)

            lb.setValues(metric(a), r, metric(perSec))
            lb.setTips(number(a), if (r < 0) "n/a" else percent(r, 1, signed = true), number(perSec))
        }

        def showMetric3(lb: MetricUIHelper, min: Int, dev: Double, max: Int) {
            lb.setValues(metric(min), dev, metric(max))
            lb.setTips(number(min), if (dev.isNaN || dev.isInfinite) "n/a" else percent(dev, 1, signed = true), number(max))
        }

        // Update current labels.
        VisorGuiUtils.eventQueue {
            cacheModeLb.setToolTipTemplate("<b>Cache Mode</b> => %s" + CACHE_MODE_TIPS(cacheMode))
            cacheModeLb.setString(cacheMode.toString)

            partsCntLb.setNumber(partitions)
            totalNodesLb.setNumber(cacheNodes.size)

            memSizeLb.setMemory(memorySize)
            sizeLb.setBigNumber(size)
            entrySzLb.setMemory(entrySize)
            nearSzLb.setBigNumber(nearSize)
            dhtSzLb.setBigNumber(dhtSize)
            priSzLb.setBigNumber(primarySize)

            offHeapAllocatedSzLb.setMemory(offHeapAllocatedSize)
            offHeapEntriesCntLb.setBigNumber(offHeapEntriesCount)

            swapSzLb.setMemory(swapSize)
            swapKeysLb.setBigNumber(swapKeys)

            // Metrics show as (Average, Ratio, Counter).
            showMetric1(writesLb, writes, reads, writesPerSec)
            showMetric1(missesLb, misses, hits, missesPerSec)
            showMetric1(rollbacksLb, rollbacks, commits, rollbacksPerSec)

            // Metrics show as (Average, Ratio, Counter).
            showMetric2(readsLb, reads, writes, readsPerSec)
            showMetric2(hitsLb, hits, misses, hitsPerSec)
            showMetric2(commitsLb, commits, rollbacks, commitsPerSec)

            // Metrics show as (Min, Deviation, Max).
            showMetric3(partsLb, minParts, avgParts, maxParts)
            showMetric3(keysLb, minKeys, avgKeys, maxKeys)
        }
    }
}

object VisorCacheTab {
    /** Tips for cache modes. */
    private final val CACHE_MODE_TIPS = Map(
        GridCacheMode.LOCAL ->
        "<p>" +
        "In This Mode Caches Residing On Different Grid Nodes Will Not " +
        "Know About Each Other",

        GridCacheMode.REPLICATED ->
        "<p>" +
        "In This Mode All The Keys Are Distributed To All Participating Nodes",

        GridCacheMode.PARTITIONED ->
        "<p>" +
       "In This Mode The Overall Key Set Will Be Divided Into Partitions<br>" +
       "And All Partitions Will Be Split Equally Between Participating Nodes"
    )
}

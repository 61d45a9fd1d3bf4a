package org.renvano.visor.gui.tabs.cache

import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.util.UUID
import javax.swing.{JPanel, JTabbedPane}

import org.renvano.grid.cache.GridCacheMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorHeaderLabel, VisorHeatMap, VisorHeatMapPercentValueLabel, VisorStyledLabel, VisorValueLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.{VisorCache, VisorGuiModel, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.nodes.panels.VisorNodesPanel
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.tabs.data.VisorCacheChartsPanel
import org.renvano.visor.gui.tabs.data.VisorCachesActions._

import scala.math._
import scala.xml.Utility

/**
 * Cache tab.
 */
class VisorCacheTab(
    @impl val owner: JTabbedPane,
    @impl val name: String
) extends VisorDockableTab with VisorNodesSelectionListener {
    assert(owner != null)
    assert(name != null)

    private[this] var lastSelectedNodeIds: Seq[UUID] = Seq.empty

    @impl val label: VisorTabComponent = new VisorTabComponent(this, dockTitle, "data", true)

    @impl val tooltip = xmlElementToString(<html>Cache: <b>{Utility.escape(name)}</b></html>)

    private[this] val names = Seq(name)

    private[this] val resetAction = VisorAction(
        "Reset",
        xmlElementToString(
            <html>Reset <b>Metrics</b> For Cache</html>),
        "clock_history",
        act = (e: ActionEvent) => resetMetrics(names, win)
    )

    private[this] val cfgAct = VisorAction("Config",
        xmlElementToString(
            <html>Opens <b>Cache Configuration Dialog</b> For Cache</html>),
        "data_gear",
        act = (e: ActionEvent) => config(name, win)
    )

    private[this] val sqlViewerAct = VisorAction("SQL",
        xmlElementToString(
            <html>Opens <b>Sql Viewer</b> For Cache All Nodes With This Cache</html>),
        "data_find",
        act = (e: ActionEvent) => openSqlViewer(nodes, name)
    )

    private[this] val compactAct = VisorAction("Compact",
        xmlElementToString(
            <html><b>Compacts</b> Cache</html>
        ),
        "data_down",
        act = (e: ActionEvent) => compact(nodes, names, win)
    )

    private[this] val clearAct = VisorAction("Clear",
        xmlElementToString(
            <html><b>Clears</b> Cache</html>
        ),
        "data_delete",
        act = (e: ActionEvent) => clear(nodes, names, win)
    )

    private[this] val preloadAct = VisorAction("Preload",
        icon = "data_progress",
        act = (e: ActionEvent) => preload(nodes, names, win)
    )

    private[this] val loadAct = VisorAction("Load",
        xmlElementToString(
            <html><b>Loads All Values</b> From Underlying Persistent Storage</html>
        ),
        "data_into",
        act = (e: ActionEvent) => load(nodes, names, win)
    )

    private[this] val swBkpAct = VisorAction("Swap",
        xmlElementToString(
            <html><b>Swap Backups</b> For Cache</html>
        ),
        "data_refresh",
        act = (e: ActionEvent) => swapBackups(nodes, names, win)
    )

    private[this] val partsAct = VisorAction("Partitions",
        icon = "data_information",
        act = (e: ActionEvent) => partitions(name, win)
    )

    private[this] val actions = Seq(cfgAct, sqlViewerAct, clearAct, partsAct, compactAct, swBkpAct, preloadAct, loadAct, resetAction)

    private[this] val cacheModeLb = VisorHeaderLabel(
        "Cache Mode:",
        xmlElementToString(
            <html><b>Cache Mode</b> => %s</html>
        )
    )

    private[this] val totalNodesLb = VisorHeaderLabel(
        "Cache Nodes:",
        xmlElementToString(
            <html><b>Cache Nodes Count</b> => %s</html>
        )
    )

    private[this] val partsCntLb = VisorHeaderLabel(
        "Partitions:",
        xmlElementToString(
            <html><b>Partitions Count</b> => %s</html>
        )
    )

    private[this] val memSizeLb = VisorHeaderLabel(
        "Memory Size:",
        xmlElementToString(
            <html>Cache <b>Total Allocated Memory Size</b> => %s</html>
        )
    )

    private[this] val sizeLb = VisorHeaderLabel(
        "Size:",
        xmlElementToString(
            <html>Cache <b>Total Keys Count</b> => %s</html>
        )
    )

    private[this] val entrySzLb = VisorHeaderLabel(
        "Entry size:",
        xmlElementToString(
            <html>Cache <b>Average Entry Size</b> => %s</html>
        )
    )

    private[this] val nearSzLb = VisorHeaderLabel(
        "Near Size:",
        xmlElementToString(
            <html><b>Near Size</b> => %s<br/>Count of all entries in near cache including null values.</html>
        )
    )

    private[this] val dhtSzLb = VisorHeaderLabel(
        "DHT Size:",
        xmlElementToString(
            <html>Cache <b>Distributed Hash Table Size</b> => %s</html>)
    )

    private[this] val priSzLb = VisorHeaderLabel(
        "Primary size:",
        xmlElementToString(
            <html>Cache <b>Primary Keys Count</b> => %s</html>
        )
    )

    private[this] val offHeapAllocatedSzLb = VisorHeaderLabel(
        "Off-heap Size:",
        xmlElementToString(
            <html>Cache <b>Memory Allocated In Off-Heap</b> Size => %s</html>)
    )

    private[this] val offHeapEntriesCntLb = VisorHeaderLabel(
        "Off-heap Keys:",
        xmlElementToString(
            <html><b>Number Of Cache Entries Stored In Off-Heap Memory</b> => %s</html>)
    )

    private[this] val swapSzLb = VisorHeaderLabel(
        "Swap Size:",
        xmlElementToString(
            <html>Cache <b>Swap Space Size</b> => %s</html>)
    )

    private[this] val swapKeysLb = VisorHeaderLabel(
        "Swap Keys:",
        xmlElementToString(
            <html><b>Number Of Cache Entries Stored In Swap Space</b> => %s</html>)
    )

    private[this] val headerLbs = Seq(
        cacheModeLb,
        totalNodesLb,
        partsCntLb,
        memSizeLb,
        sizeLb,
        entrySzLb,
        nearSzLb,
        dhtSzLb,
        priSzLb,
        offHeapAllocatedSzLb,
        offHeapEntriesCntLb,
        swapSzLb,
        swapKeysLb
    )

    /** Tab layout with header labels and tab buttons on top. */
    private[this] val mlh = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[40%,fill]10[]10[fill,grow]").add(
        VisorMigLayoutHelper(
            new JPanel(),
            "ins 0, wrap",
            "[]15[][]15[][]15[][]15[][]15[][]push",
            "[]2[]2[]"
        )
            .add(VisorStyledLabel(VisorImages.icon48("data")), "spany 3, top")
            .addNamed(cacheModeLb)
            .addNamed(memSizeLb)
            .addNamed(nearSzLb)
            .addNamed(offHeapAllocatedSzLb)
            .addNamed(swapSzLb)
            .addNamed(totalNodesLb)
            .addNamed(sizeLb)
            .addNamed(dhtSzLb)
            .addNamed(offHeapEntriesCntLb)
            .addNamed(swapKeysLb)
            .addNamed(partsCntLb)
            .addNamed(entrySzLb)
            .addNamed(priSzLb)
            .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[]5[]")
                .add(VisorButton(dockingAction))
                .add(VisorButton(refreshAction))
                .add(VisorButton(closeAction)).container, "east")
            .container
    )

    private[this] val nodesPnl = new VisorNodesPanel(
        "Nodes",
        VisorTableSelectionMode.MULTIPLE,
        Seq("No Nodes With Caches", "Make sure you connected to the right grid."),
        (node: VisorNode) => VisorGuiModel.cindy.cacheNodes(name).contains(node.id))

    private[this] val chartsPnl = new VisorCacheChartsPanel(name, nodesPnl)

    private[this] val pnlActions: JPanel = new JPanel(new GridLayout(3, 3, 9, 9))

    actions.foreach(a => pnlActions.add(VisorButton(a)))

    pnlActions.setBorder(VisorTheme.titledBorder("Cache Actions"))

    /** Metrics panel. */
    private[this] val mlhMetrics = VisorMigLayoutHelper(
        new JPanel,
        "ins 0, wrap",
        "2[][]5[]5[]5[][]5[]5[]5[][]5[]5[]5[][]5[]5[]2",
        "[]3[]6[]3[]").setBorder(VisorTheme.titledBorder("Cache Metrics"))

    /**
     * Show headers.
     *
     * @param h1 - Header 1.
     * @param h2 - Header 2.
     * @param h3 - Header 3.
     */
    private[this] def addMetricsHeader(h1: String, h2: String, h3: String) {
        mlhMetrics.add(VisorStyledLabel.agenda(h1), "center, skip 1")
        mlhMetrics.add(VisorStyledLabel.agenda(h2), "center")
        mlhMetrics.add(VisorStyledLabel.agenda(h3), "center")
    }

    addMetricsHeader("Avg.", "Ratio", "Reads/s")
    addMetricsHeader("Avg.", "Ratio", "Hits/s")
    addMetricsHeader("Avg.", "Ratio", "Commits/s")
    addMetricsHeader("Min", "Dev.", "Max")

    /**
     * @param metric Metric name.
     */
    private[this] def tip(metric: String) =
        <html>
            Average Cache <b>{metric}</b> => %s<br/>
            For Selected or All Nodes
        </html>

    /**
     * Show item.
     *
     * @param metric Metric label.
     * @param tip1 First cell tip.
     * @param w1 First cell width;
     * @param tip2 Second cell tip.
     * @param w2 Second cell width.
     * @param tip3 Third cell tip.
     * @param w3 Third cell width.
     * @param heatMap Heat map.
     * @param asIs If `true` then do not format value.
     */
    private[this] def addMetricsItem(metric: String,
        tip1: String, w1: Int, tip2: String, w2: Int, tip3: String, w3: Int,
        heatMap: VisorHeatMap = null, asIs: Boolean = false) = {
        // Plain value label, or heat map label when a heat map is given.
        def createLabel(w: Int, hm: VisorHeatMap = null) = {
            val lb = if (hm == null) VisorValueLabel("", "", 4, "") else new VisorHeatMapPercentValueLabel(hm, 1, asIs)

            lb.setFixedSize(w, 22)

            lb
        }

        mlhMetrics.add(VisorStyledLabel(metric + ":"))

        val metricLb= new MetricUIHelper(
            mlhMetrics, createLabel(w1), tip1, createLabel(w2, heatMap), tip2, createLabel(w3), tip3)

        metricLb
    }

    /**
     * Show item.
     */
    private[this] def addMetricsItemShort(metric: String, heatMap: VisorHeatMap = null, asIs: Boolean = false) =
        addMetricsItem(metric,
            xmlElementToString(tip(metric)), 55,
            xmlElementToString(tip(metric + " Ratio")), 55,
            xmlElementToString(tip(metric + " Per Second")), 55,
            heatMap, asIs
        )

    private[this] val readsLb = addMetricsItemShort("Reads", VisorPreferences.getHeatMap("renderers.cache.reads"))
    private[this] val hitsLb = addMetricsItemShort("Hits", VisorPreferences.getHeatMap("renderers.cache.hits"))
    private[this] val commitsLb = addMetricsItemShort("Commits", VisorPreferences.getHeatMap("renderers.cache.commits"))
    private[this] val partsLb = addMetricsItem("Parts",
        xmlElementToString(
            <html><b>Minimal Partitions Count</b> => %s<br/>For All Nodes</html>
        ), 55,
        xmlElementToString(
            <html><b>Average Partitions Deviation</b> => %s<br/>For All Nodes</html>
        ), 55,
        xmlElementToString(
            <html><b>Maximum Partitions Count</b> => %s<br/>For All Nodes</html>
        ), 55, VisorPreferences.getHeatMap("renderers.cache.deviation.parts"), true
    )

    addMetricsHeader("Avg.", "Ratio", "Writes/s")
    addMetricsHeader("Avg.", "Ratio", "Misses/s")
    addMetricsHeader("Avg.", "Ratio", "Rollback/s")
    addMetricsHeader("Min", "Dev.", "Max")

    private[this] val writesLb = addMetricsItemShort("Writes")
    private[this] val missesLb = addMetricsItemShort("Misses")
    private[this] val rollbacksLb = addMetricsItemShort("Rollbacks")
    private[this] val keysLb = addMetricsItem("Keys",
        xmlElementToString(
            <html><b>Minimal Keys Count</b> => %s<br/>For All Nodes</html>
        ), 55,
        xmlElementToString(
            <html><b>Average Keys Deviation</b> => %s<br/>For All Nodes</html>
        ), 55,
        xmlElementToString(
            <html><b>Maximum Keys Count</b> => %s<br/>For All Nodes</html>
        ), 55, VisorPreferences.getHeatMap("renderers.cache.deviation.keys"), true
    )

    private[this] val metricsLbs = Seq(
        writesLb,
        missesLb,
        rollbacksLb,
        readsLb,
        hitsLb,
        commitsLb,
        partsLb,
        keysLb
    )

    mlh.add(chartsPnl).add(
        VisorMigLayoutHelper(new JPanel, "ins 0", "[]10[grow]", "[fill]").
            add(pnlActions).
            add(mlhMetrics.container).container
    ).add(nodesPnl)

    /**
     * @param e Event.
     */
    @impl def onChange(e: VisorNodesSelectionEvent) {
        lastSelectedNodeIds = e.nodeIds

        refresh()
    }

    /**
     * @return Selected nodes.
     */
    private[this] def nodes = lastSelectedNodeIds

    register()

    /**
     * Enable tab.
     */
    private def enableTab() {
        eventQueue(
            () => {
                if (!label.isEnabled) {
                    label.setEnabled(true)
                    refreshAction.setEnabled(true)

                    enableActions()
                }
            })
    }

    /**
     * Disable tab.
     */
    private def disableTab() {
        eventQueue(
            () => {
                if (label.isEnabled) {
                    label.setEnabled(false)
                    refreshAction.setEnabled(false)

                    actions.foreach(_.setEnabled(false))

                    headerLbs.foreach(_.setString("n/a"))

                    metricsLbs.foreach(_.setValues("n/a", "n/a", "n/a"))

                    enableActions()
                }
            })
    }

    /**
     * Refreshes tab.
     */
    private[this] def refresh() {
        val cacheNodes = VisorGuiModel.cindy.cacheNodes(name)

        if (cacheNodes.size > 0) {
            enableTab()

            // Update labels in Swing thread.
            updateLabels(cacheNodes)
        }
        else
            disableTab()
    }

    /**
     * Update labels in Swing thread.
     *
     * @param cacheNodes Collection of cache nodes.
     */
    private[this] def updateLabels(cacheNodes: Map[UUID, VisorCache]) {
        val cache = cacheNodes.head._2
        val cacheMode = cache.mode

        val partitions = cache.partitions

        var minParts = Int.MaxValue
        var avgParts = 0.0
        var maxParts = -1

        var minKeys = Int.MaxValue
        var avgKeys = 0.0
        var maxKeys = -1

        if (cacheNodes.nonEmpty) {
            val data = cacheNodes.values.map(cache => (cache.primaryPartitions.size, cache.primaryPartitions.foldLeft(0)(_ + _._2)))
            val totalKeys = data.foldLeft(0)(_ + _._2)

            val partsPerNode = partitions.toDouble / data.size
            val keysPerNode = totalKeys / data.size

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

                avgParts += abs((parts - partsPerNode) * 100.0 / partsPerNode)
                avgKeys += abs((keys - keysPerNode) * 100.0 / keysPerNode)
            })

            avgParts = if (maxParts == 0) Double.NaN else avgParts / data.size
            avgKeys = if (maxKeys == 0) Double.NaN else avgKeys / data.size
        }
        else {
            minParts = -1
            avgParts = Double.NaN
            maxParts = -1

            minKeys = -1
            avgKeys = Double.NaN
            maxKeys = -1
        }

        /** Sum of all cache metrics. */
        var memorySize = 0L
        var size = 0
        var nearSize = 0
        var dhtSize = 0
        var primarySize = 0
        var offHeapAllocatedSize = 0l
        var offHeapEntriesCount = 0l
        var swapSize = 0l
        var swapKeys = 0l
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

        for (c <- (if (lastSelectedNodeIds.isEmpty) cacheNodes else cacheNodes.filter(cn => lastSelectedNodeIds.contains(cn._1))).values) {
            memorySize += c.memorySize
            size += c.size
            nearSize += c.nearSize
            dhtSize += c.dhtSize
            primarySize += c.primarySize
            offHeapAllocatedSize += c.offHeapAllocatedSize
            offHeapEntriesCount += c.offHeapEntriesCount
            if (c.swapSize > 0) swapSize += c.swapSize
            if (c.swapKeys > 0) swapKeys += c.swapKeys

            reads += c.reads
            writes += c.writes
            hits += c.hits
            misses += c.misses
            commits += c.txCommits
            rollbacks += c.txRollbacks

            readsPerSec += c.readsPerSecond
            writesPerSec += c.writesPerSecond
            hitsPerSec += c.hitsPerSecond
            missesPerSec += c.missesPerSecond
            commitsPerSec += c.commitsPerSecond
            rollbacksPerSec += c.rollbacksPerSecond
        }

        val entrySize = if (size > 0) memorySize / size else 0

        /**
         * @param a First value.
         * @param b Second value.
         * @return Ratio in percents.
         */
        def ratio(a: Int, b: Int): Double = if (a + b == 0) -1d else ((a * 100.0) / (a + b))

        /**
         * @param a Value to text.
         */
        def metric(a: Int): String = if (a < 0) "n/a" else VisorFormat.bigNumber(a)

        /**
         * @param lb Value label.
         * @param a First value.
         * @param b Second value.
         * @param perSec Per second value.
         */
        def showMetric1(lb: MetricUIHelper, a: Int, b: Int, perSec: Int) {
            val r = ratio(a, b)

            lb.setValues(
                metric(a),
                if (r < 0) "n/a" else VisorFormat.percent(r, 1),
                metric(perSec)
            )

            lb.setTips(
                VisorFormat.number(a),
                if (r < 0) "n/a" else VisorFormat.percent(r, 1, "<font size=-3>%</font>"),
                VisorFormat.number(perSec)
            )
        }

        /**
         * @param lb Value label.
         * @param a First value.
         * @param b Second value.
         * @param perSec Per second value.
         */
        def showMetric2(lb: MetricUIHelper, a: Int, b: Int, perSec: Int) {
            val r = ratio(a, b)

            lb.setValues(metric(a), r, metric(perSec))

            lb.setTips(
                VisorFormat.number(a),
                if (r < 0) "n/a" else VisorFormat.percent(r, 1, "<font size=-3>%</font>"),
                VisorFormat.number(perSec)
            )
        }

        /**
         * @param lb Value label.
         * @param min Minimum value.
         * @param max Maximum value.
         * @param dev Deviation.
         */
        def showMetric3(lb: MetricUIHelper, min: Int, dev: Double, max: Int) {
            lb.setValues(metric(min), dev, metric(max))
            lb.setTips(
                VisorFormat.number(min),
                if (dev.isNaN || dev.isInfinite) "n/a" else VisorFormat.percent(dev, 1, "<font size=-3>%</font>"),
                VisorFormat.number(max)
            )
        }

        eventQueue(
            () => {
                cacheModeLb.setToolTipTemplate(xmlElementToString(
                    <html><b>Cache Mode</b> => %s{VisorCacheTab.CACHE_MODE_TIPS(cacheMode)}</html>
                ))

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

                showMetric1(writesLb, writes, reads, writesPerSec)
                showMetric1(missesLb, misses, hits, missesPerSec)
                showMetric1(rollbacksLb, rollbacks, commits, rollbacksPerSec)

                showMetric2(readsLb, reads, writes, readsPerSec)
                showMetric2(hitsLb, hits, misses, hitsPerSec)
                showMetric2(commitsLb, commits, rollbacks, commitsPerSec)

                showMetric3(partsLb, minParts, avgParts, maxParts)
                showMetric3(keysLb, minKeys, avgKeys, maxKeys)
            })
    }

    /** Metrics UI helper. */
    private class MetricUIHelper(
        mlh: VisorMigLayoutHelper[JPanel],
        lb1: VisorValueLabel, tip1: String,
        lb2: VisorValueLabel, tip2: String,
        lb3: VisorValueLabel, tip3: String
    ) {
        mlh.add(lb1).add(lb2).add(lb3)

        private def tip(template: String, value: String): String = arrow(template.format(value))

        /**
         * Update tooltips.
         */
        def setTips(t1: String, t2: String, t3: String) {
            lb1.setToolTipText(tip(tip1, t1))
            lb2.setToolTipText(tip(tip2, t2))
            lb3.setToolTipText(tip(tip3, t3))
        }

        def setValues(v1: scala.Any, v2: scala.Any, v3: scala.Any) {
            lb1.setValue(v1)
            lb2.setValue(v2)
            lb3.setValue(v3)
        }
    }

    /** {@inheritDoc} */
    override def dockTitle = "Cache: " + name

    /** {@inheritDoc} */
    @impl def onClosed() {
        unregister()
    }

    private[this] def register() {
        VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => refresh())

        nodesPnl.addListener(this)

        enableActions()

        refresh()
    }

    /** Enable actions. */
    private[this] def enableActions() {
        val (enabled, partitioned) = VisorGuiModel.cindy.cacheNodes(name).headOption match {
            case None => (false, true)
            case Some((_, cache)) =>
                (true, cache.mode == GridCacheMode.PARTITIONED)
        }

        actions.foreach(_.setEnabled(enabled))

        if (partitioned) {
            partsAct.setEnabledAndTip(enabled,
                <span>Show <b>Partitions Distribution</b> Across Nodes For Cache</span>
            )

            preloadAct.setEnabledAndTip(enabled,
                <span><b>Preload</b> Cache</span>
            )
        }
        else {
            partsAct.setEnabledAndTip(false,
                <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
               Or <b>Replicated</b> Caches</span>
            )

            preloadAct.setEnabledAndTip(false,
                <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
               Or <b>Replicated</b> Caches</span>
            )
        }
    }

    private[this] def unregister() {
        nodesPnl.removeListener(this)

        nodesPnl.cleanup()

        chartsPnl.cleanup()

        VisorGuiModel.cindy.unregister(this)
    }
}

/**
 * Companion object for cache tab.
 */
object VisorCacheTab {
    /** Cache mode tooltips. */
    private final val CACHE_MODE_TIPS = Map(
        GridCacheMode.LOCAL -> "<p>In This Mode Caches Residing On Different Grid Nodes Will Not Know About Each Other",
        GridCacheMode.REPLICATED -> "<p>In This Mode All The Keys Are Distributed To All Participating Nodes",
        GridCacheMode.PARTITIONED -> "<p>In This Mode The Overall Key Set Will Be Divided Into Partitions<br>And All Partitions Will Be Split Equally Between Participating Nodes"
    )
}

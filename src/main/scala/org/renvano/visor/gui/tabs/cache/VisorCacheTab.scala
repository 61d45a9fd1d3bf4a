package org.renvano.visor.gui.tabs.cache

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.nodes.panels._
import org.renvano.visor.gui.plaf._
import org.renvano.visor.gui.pref._
import org.renvano.visor.gui.tabs._
import org.renvano.visor.gui.tabs.data.{VisorCacheChartsPanel, VisorCachesActions}
import org.renvano.visor.gui._

import org.renvano.grid.cache.GridCacheMode._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.{JPanel, JTabbedPane}
import java.awt.event.ActionEvent
import java.util.UUID

import scala.xml.{Elem, Utility}

/**
 * Cache tab.
 *
 */
class VisorCacheTab(
    @impl val owner: JTabbedPane,
    @impl val name: String
    ) extends VisorDockableTab with VisorRelatedPanelListener[UUID] {
    assert(owner != null)
    assert(name != null)

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, dockTitle, "data")

    @impl val tooltip: String = xmlElementToString(
        <html>Cache: <b>{Utility.escape(name)}</b></html>
    )

    @impl val prefName = "tabs.cache"

    private[this] var lastSelectedNodeIds: Seq[UUID] = Seq.empty

    private[this] val names = Seq(name)

    /** Reset cache metrics action. */
    private[this] val resetAct = VisorAction("Reset",
        <html>Reset <b>Metrics</b> For Cache</html>,
        "clock_history",
        body = (_: ActionEvent) => VisorCachesActions.resetMetrics(names, win)
    )

    /** Show cache configuration action. */
    private[this] val cfgAct = VisorAction("Config",
        <html>Opens <b>Cache Configuration Dialog</b> For Cache</html>,
        "data_gear",
        body = (_: ActionEvent) => VisorCachesActions.config(name, lastSelectedNodeIds.headOption, win)
    )

    /** Open SQL viewer action. */
    private[this] val sqlViewerAct = VisorAction("SQL",
        <html>Opens <b>SQL Viewer</b> For Cache All Nodes With This Cache</html>,
        "data_find",
        body = (_: ActionEvent) => VisorCachesActions.openSqlViewer(lastSelectedNodeIds, name)
    )

    /** Compact cache entries action. */
    private[this] val compactAct = VisorAction("Compact",
        <html><b>Compacts</b> Cache</html>,
        "data_down",
        body = (_: ActionEvent) => VisorCachesActions.compact(lastSelectedNodeIds, names, win)
    )

    /** Clear cache action. */
    private[this] val clearAct = VisorAction("Clear",
        <html><b>Clears</b> Cache</html>,
        "data_delete",
        body = (_: ActionEvent) => VisorCachesActions.clear(lastSelectedNodeIds, names, win)
    )

    /** Preloading cache action. */
    private[this] val preloadAct = VisorAction("Preload",
        icon = "data_progress",
        body = (_: ActionEvent) => VisorCachesActions.preload(lastSelectedNodeIds, names, win)
    )

    /** Load cache values action. */
    private[this] val loadAct = VisorAction("Load",
        <html><b>Loads All Values</b> From Underlying Persistent Storage</html>,
        "data_into",
        body = (_: ActionEvent) => VisorCachesActions.load(lastSelectedNodeIds, names, win)
    )

    /** Swap cache backups action. */
    private[this] val swBkpAct = VisorAction("Swap",
        <html><b>Swap Backups</b> For Cache</html>,
        "data_refresh",
        body = (_: ActionEvent) => VisorCachesActions.swapBackups(lastSelectedNodeIds, names, win)
    )

    /** Show cache partitions action. */
    private[this] val partsAct = VisorAction("Partitions",
        icon = "data_information",
        body = (_: ActionEvent) => VisorCachesActions.partitions(name, win)
    )

    /** All actions. */
    private[this] val actions = Seq(
        cfgAct,
        sqlViewerAct,
        clearAct,
        partsAct,
        compactAct,
        swBkpAct,
        preloadAct,
        loadAct,
        resetAct
    )

    /** Header labels. */
    private[this] val cacheModeLb = VisorHeaderLabel(
        "Cache Mode:",
        VisorGuiUtils.xmlElementToString(<html><b>Cache Mode</b> => %s</html>)
    )
    private[this] val totalNodesLb = VisorHeaderLabel(
        "Cache Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Cache Nodes Count</b> => %s</html>)
    )
    private[this] val partsCntLb = VisorHeaderLabel(
        "Partitions:",
        VisorGuiUtils.xmlElementToString(<html><b>Partitions Count</b> => %s</html>)
    )
    private[this] val memSizeLb = VisorHeaderLabel(
        "Memory Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Total Allocated Memory Size</b> => %s</html>)
    )
    private[this] val sizeLb = VisorHeaderLabel(
        "Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Total Keys Count</b> => %s</html>)
    )
    private[this] val entrySzLb = VisorHeaderLabel(
        "Entry Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Average Entry Size</b> => %s</html>)
    )
    private[this] val nearSzLb = VisorHeaderLabel(
        "Near Size:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Near Size</b> => %s<br/>Count Of All Entries In Near Cache Including Null Values.</html>
        )
    )
    private[this] val dhtSzLb = VisorHeaderLabel(
        "DHT Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Distributed Hash Table Size</b> => %s</html>)
    )
    private[this] val priSzLb = VisorHeaderLabel(
        "Primary Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Primary Keys Count</b> => %s</html>)
    )
    private[this] val offHeapAllocatedSzLb = VisorHeaderLabel(
        "Off-heap Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Memory Allocated In Off-Heap</b> Size => %s</html>)
    )
    private[this] val offHeapEntriesCntLb = VisorHeaderLabel(
        "Off-heap Keys:",
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Cache Entries Stored In Off-Heap Memory</b> => %s</html>)
    )
    private[this] val swapSzLb = VisorHeaderLabel(
        "Swap Size:",
        VisorGuiUtils.xmlElementToString(<html>Cache <b>Swap Space Size</b> => %s</html>)
    )
    private[this] val swapKeysLb = VisorHeaderLabel(
        "Swap Keys:",
        VisorGuiUtils.xmlElementToString(<html><b>Number Of Cache Entries Stored In Swap Space</b> => %s</html>)
    )

    private[this] val hdrLbs = Seq(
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

    /** Tab layout with header panel. */
    private[this] val mlh = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[30%,fill]10[]10[fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]15[][]push", "[]2[]2[]")
            .add(
                VisorStyledLabel(VisorImages.icon48("data")),
                "spany 3, top"
            )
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
            .add(tabActionsButtons, "east")
            .container)

    /** Nodes panel. */
    private[this] val nodesPnl: VisorNodesPanel =
        new VisorNodesPanel(
            "Nodes:",
            VisorTableSelectionMode.MULTIPLE,
            Seq(
                "No Nodes With Caches",
                "Make sure you connected to the right grid."
            ),
            (n: VisorNode) => VisorGuiModel.cindy.cacheNodeIds(name).contains(n.id)
        )

    /** Cache charts panel. */
    private[this] val chartsPnl = new VisorCacheChartsPanel(
        name,
        nodesPnl,
        prefName,
        owner
    )

    /** Metrics panel. */
    private[this] val mlhMetrics = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
        "2[right][]5[]5[]5[right][]5[]5[]5[right][]5[]5[]5[right][]5[]5[]2", "[]3[]6[]3[]")
        .setBorder(VisorTheme.titledBorder("Cache Metrics"))

    /** Adds metrics header. */
    private[this] def addMetricsHeader(h1: String, h2: String, h3: String) {
        mlhMetrics.add(VisorStyledLabel.agenda(h1), "center, skip 1")
        mlhMetrics.add(VisorStyledLabel.agenda(h2), "center")
        mlhMetrics.add(VisorStyledLabel.agenda(h3), "center")
    }

    addMetricsHeader("Avg.", "Ratio", "Reads/s")
    addMetricsHeader("Avg.", "Ratio", "Hits/s")
    addMetricsHeader("Avg.", "Ratio", "Commits/s")
    addMetricsHeader("Min", "Dev.", "Max")

    /** UI helper class. */
    private class MetricUIHelper(mlh: VisorMigLayoutHelper[JPanel], lb1: VisorValueLabel, tip1: String,
        lb2: VisorValueLabel, tip2: String, lb3: VisorValueLabel, tip3: String) {
        /** Formats tooltip from template and value. */
        private def tip(template: String, value: String): String = VisorGuiUtils.arrow(
            template.format(value)
        )

        /** Set tips. */
        def setTips(t1: String, t2: String, t3: String) {
            lb1.setToolTipText(tip(tip1, t1))
            lb2.setToolTipText(tip(tip2, t2))
            lb3.setToolTipText(tip(tip3, t3))
        }

        /** Set values. */
        def setValues(v1: Any, v2: Any, v3: Any) {
            lb1.setValue(v1)
            lb2.setValue(v2)
            lb3.setValue(v3)
        }

        mlh.add(lb1).add(lb2).add(lb3)
    }

    /** Adds metrics item. */
    private[this] def addMetricsItem(metric: String, tip1: String, w1: Int, tip2: String, w2: Int, tip3: String, w3: Int,
        heatMap: VisorHeatMap = null, asIs: Boolean = false): MetricUIHelper = {
        /** Creates metric value label. */
        def createLabel(w: Int, hm: VisorHeatMap = null): VisorValueLabel = {
            val lb =
                if (hm == null)
                    VisorValueLabel("", "", 4, "")
                else
                    new VisorHeatMapPercentValueLabel(hm, 1, asIs)

            lb.setFixedSize(w, 22)

            lb
        }

        mlhMetrics.add(VisorStyledLabel(metric + ":"))

        new MetricUIHelper(mlhMetrics, createLabel(w1), tip1,
            createLabel(w2, heatMap), tip2,
            createLabel(w3), tip3)
    }

    /** Tooltip template for average metric. */
    private[this] def tip(metric: String) = {
        <html>
            Average Cache <b>{metric}</b> => %s<br/>
            For Selected or All Nodes
        </html>
    }

    /** Adds metrics item with default settings. */
    private[this] def addMetricsItemShort(metric: String, heatMap: VisorHeatMap = null, asIs: Boolean = false): MetricUIHelper = {
        addMetricsItem(metric,
            VisorGuiUtils.xmlElementToString(tip(metric)), 55,
            VisorGuiUtils.xmlElementToString(tip(metric + " Ratio")), 55,
            VisorGuiUtils.xmlElementToString(tip(metric + " Per Second")), 55, heatMap, asIs)
    }

    /** Reads metrics UI helper. */
    private[this] val readsLb = addMetricsItemShort("Reads", VisorPreferences.getHeatMap("renderers.cache.reads"))

    /** Hits metrics UI helper. */
    private[this] val hitsLb = addMetricsItemShort("Hits", VisorPreferences.getHeatMap("renderers.cache.hits"))

    /** Commits metrics UI helper. */
    private[this] val commitsLb = addMetricsItemShort("Commits", VisorPreferences.getHeatMap("renderers.cache.commits"))

    /** Partitions metrics UI helper. */
    private[this] val partsLb = addMetricsItem("Parts",
        VisorGuiUtils.xmlElementToString(
            <html><b>Minimal Partitions Count</b> => %s<br/>For All Nodes</html>
        ),
        55,
        VisorGuiUtils.xmlElementToString(
            <html><b>Average Partitions Deviation</b> => %s<br/>For All Nodes</html>
        ),
        55,
        VisorGuiUtils.xmlElementToString(
            <html><b>Maximum Partitions Count</b> => %s<br/>For All Nodes</html>
        ),
        55,
        VisorPreferences.getHeatMap("renderers.cache.deviation.parts"),
        true
    )

    addMetricsHeader("Avg.", "Ratio", "Writes/s")
    addMetricsHeader("Avg.", "Ratio", "Misses/s")
    addMetricsHeader("Avg.", "Ratio", "Rollback/s")
    addMetricsHeader("Min", "Dev.", "Max")

    /** Writes metrics UI helper. */
    private[this] val writesLb = addMetricsItemShort("Writes")

    /** Misses metrics UI helper. */
    private[this] val missesLb = addMetricsItemShort("Misses")

    /** Rollbacks metrics UI helper. */
    private[this] val rollbacksLb = addMetricsItemShort("Rollbacks")

    /** Keys metrics UI helper. */
    private[this] val keysLb = addMetricsItem("Keys",
        VisorGuiUtils.xmlElementToString(
            <html><b>Minimal Keys Count</b> => %s<br/>For All Nodes</html>
        ),
        55,
        VisorGuiUtils.xmlElementToString(
            <html><b>Average Keys Deviation</b> => %s<br/>For All Nodes</html>
        ),
        55,
        VisorGuiUtils.xmlElementToString(
            <html><b>Maximum Keys Count</b> => %s<br/>For All Nodes</html>
        ),
        55,
        VisorPreferences.getHeatMap("renderers.cache.deviation.keys"),
        true
    )

    /** All metrics labels. */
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

    // Layout all panels and controls.
    mlh
        .add(chartsPnl)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]10[grow]", "[fill]")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill]9[fill]9[fill]", "[]9[]9[]")
                .setBorder(VisorTheme.titledBorder("Cache Actions"))
                .addAll(actions.map(a => VisorButton(a)))
                .container)
            .add(mlhMetrics.container)
            .container)
        .add(nodesPnl)

    @impl def onClosed() {
        nodesPnl.removeRelated(this)
        nodesPnl.cleanup()
        chartsPnl.cleanup()

        VisorGuiModel.cindy.unregister(this)
    }

    override def dockTitle = "Cache: " + name

    @impl def onRelatedChanged(related: Seq[UUID]) {
        lastSelectedNodeIds = related

        updateTabAsync()

        enableActions()
    }

    /**
     * Enables actions.
     */
    private[this] def enableActions() {
        val (enabled, partitioned) = VisorGuiModel.cindy.cacheNodes(name).headOption match {
            case None => (false, true)
            case Some(c) => (lastSelectedNodeIds.nonEmpty, c._2.mode == PARTITIONED)
        }

        actions foreach(_.setEnabled(enabled))

        if (partitioned) {
            partsAct.setEnabledAndTip(enabled = enabled, {
                <span>Show <b>Partitions Distribution</b> Across Nodes For Cache</span>
            })
            preloadAct.setEnabledAndTip(enabled = enabled, <span><b>Preload</b> Cache</span>)
        }
        else {
            partsAct.setEnabledAndTip(enabled = false, {
                <span><b>Partitions Distribution</b> Is Not Supported For <b>Local</b>
                Or <b>Replicated</b> Caches</span>
            })
            preloadAct.setEnabledAndTip(enabled = false, {
                <span><b>Forced Preloading</b> Is Not Supported For <b>Local</b>
                Or <b>Replicated</b> Caches</span>
            })
        }
    }

    /**
     * Enables tab.
     */
    private def enableTab() {
        VisorGuiUtils.eventQueue {
            if (!label.isEnabled) {
                label.setEnabled(true)

                enableActions()
            }
        }
    }

    /**
     * Disables tab.
     */
    private def disableTab() {
        VisorGuiUtils.eventQueue {
            if (label.isEnabled) {
                label.setEnabled(false)

                actions foreach(_.setEnabled(false))

                hdrLbs foreach(_.setString("n/a"))
                metricsLbs foreach(_.setValues("n/a", "n/a", "n/a"))

                enableActions()
            }
        }
    }

    @impl protected def updateTab() {
        val cacheNodes = VisorGuiModel.cindy.cacheNodes(name)

        if (cacheNodes.size > 0) {
            chartsPnl.updateChartsAsync()

            enableTab()

            updateLabels(cacheNodes)
        }
        else {
            chartsPnl.clear()

            disableTab()
        }

        VisorGuiUtils.eventQueue {
            chartsPnl.headersActive(cacheNodes.size > 0)
        }
    }

    /**
     * Updates header labels and metrics.
     *
     * @param cacheNodes Cache instances by node ID.
     */
    private[this] def updateLabels(cacheNodes: Map[UUID, VisorCache]) {
        val c = cacheNodes.head._2

        val cacheMode = c.mode

        val partitions = c.partitions

        var minParts = Int.MaxValue
        var avgParts = 0.0
        var maxParts = -1

        var minKeys = Int.MaxValue
        var avgKeys = 0.0
        var maxKeys = -1

        if (cacheNodes.nonEmpty) {
            val data = for (m <- cacheNodes.values)
                yield (m.primaryPartitions.size, (0 /: m.primaryPartitions)((b, a) => b + a._2))

            val totalKeys = (0 /: data)((b, a) => b + a._2)

            val partsPerNode = partitions.toDouble / data.size
            val keysPerNode = totalKeys.toDouble / data.size

            for (d <- data) {
                val parts = d._1

                if (parts < minParts) minParts = parts
                if (parts > maxParts) maxParts = parts

                val keys = d._2

                if (keys < minKeys) minKeys = keys
                if (keys > maxKeys) maxKeys = keys

                avgParts += math.abs((parts - partsPerNode) * 100.0 / partsPerNode)
                avgKeys += math.abs((keys - keysPerNode) * 100.0 / keysPerNode)
            }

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

        var memorySize = 0L

        var size = 0
        var nearSize = 0
        var dhtSize = 0
        var primarySize = 0

        var offHeapAllocatedSize = 0L
        var offHeapEntriesCnt = 0L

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

        val caches = cacheNodes.filter((cn) => lastSelectedNodeIds.contains(cn._1)).values

        caches foreach (c => {
            memorySize += c.memorySize

            if (c.mode == REPLICATED)
                size = math.max(size, c.size)
            else
                size += c.size

            nearSize += c.nearSize
            dhtSize += c.dhtSize
            primarySize += c.primarySize

            offHeapAllocatedSize += c.offHeapAllocatedSize
            offHeapEntriesCnt += c.offHeapEntriesCount

            if (c.swapSize > 0)
                swapSize += c.swapSize
            if (c.swapKeys > 0)
                swapKeys += c.swapKeys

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
        })

        def ratio(a: Int, b: Int): Double = if (a + b == 0) -1.0 else a * 100.0 / (a + b)

        val cachesCnt = if (cacheMode == REPLICATED) caches.size else 1

        // Average cache entry size in selected cache.
        val entrySize = if (size > 0 && cachesCnt > 0) memorySize / size / cachesCnt else 0L

        VisorGuiUtils.eventQueue {
            // Update header.
            cacheModeLb.setToolTipTemplate(
                VisorGuiUtils.xmlElementToString(
                    <html><b>Cache Mode</b> => %s{VisorCacheTab.CACHE_MODE_TIPS(cacheMode)}</html>
                )
            )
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
            offHeapEntriesCntLb.setBigNumber(offHeapEntriesCnt)
            swapSzLb.setMemory(swapSize)
            swapKeysLb.setBigNumber(swapKeys)

            // Update metrics.
            def metric(a: Int): String = if (a < 0) "n/a" else VisorFormat.bigNumber(a)

            def showMetric1(lb: MetricUIHelper, a: Int, b: Int, perSec: Int) {
                val r = ratio(a, b)

                lb.setValues(
                    metric(a),
                    // ratio.
                    if (r < 0) "n/a" else VisorFormat.percent(r, 1),
                    // per second.
                    metric(perSec)
                )

                lb.setTips(
                    VisorFormat.number(a),
                    // ratio.
                    if (r < 0) "n/a" else VisorFormat.percent(r, 1, "<font size=-3>%</font>"),
                    // per second.
                    VisorFormat.number(perSec)
                )
            }

            def showMetric2(lb: MetricUIHelper, a: Int, b: Int, perSec: Int) {
                val r = ratio(a, b)

                lb.setValues(
                    metric(a),
                    // ratio.
                    r,
                    // per second.
                    metric(perSec)
                )

                lb.setTips(
                    VisorFormat.number(a),
                    // ratio.
                    if (r < 0) "n/a" else VisorFormat.percent(r, 1, "<font size=-3>%</font>"),
                    // per second.
                    VisorFormat.number(perSec)
                )
            }

            def showMetric3(lb: MetricUIHelper, min: Int, dev: Double, max: Int) {
                lb.setValues(
                    metric(min),
                    // deviation.
                    dev,
                    // maximum.
                    metric(max)
                )

                lb.setTips(
                    VisorFormat.number(min),
                    // deviation.
                    if (dev.isNaN || dev.isInfinite) "n/a" else VisorFormat.percent(dev, 1, "<font size=-3>%</font>"),
                    // maximum.
                    VisorFormat.number(max)
                )
            }

            showMetric1(writesLb, writes, reads, writesPerSec)
            showMetric1(missesLb, misses, hits, missesPerSec)
            showMetric1(rollbacksLb, rollbacks, commits, rollbacksPerSec)

            showMetric2(readsLb, reads, writes, readsPerSec)
            showMetric2(hitsLb, hits, misses, hitsPerSec)
            showMetric2(commitsLb, commits, rollbacks, commitsPerSec)

            showMetric3(partsLb, minParts, avgParts, maxParts)
            showMetric3(keysLb, minKeys, avgKeys, maxKeys)
        }
    }

    override protected def internalFocusDefaultActiveControl() {
        nodesPnl.focusDefaultActiveComponent()
    }

    // Register this tab to receive events.
    nodesPnl.addRelated(this)
    enableActions()
    updateTabAsync()
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())
}

/**
 * Companion object.
 */
object VisorCacheTab extends Serializable {
    /** `Cache mode` tips. */
    private final val CACHE_MODE_TIPS = Map(
        LOCAL -> <p>In This Mode Caches Residing On Different Grid Nodes Will Not Know About Each Other</p>,
        REPLICATED -> <p>In This Mode All The Keys Are Distributed To All Participating Nodes</p>,
        PARTITIONED -> <p>
                In This Mode The Overall Key Set Will Be Divided Into Partitions<br/>
                And All Partitions Will Be Split Equally Between Participating Nodes
            </p>
    )
}

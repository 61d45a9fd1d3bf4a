package org.renvano.visor.gui.nodes.panels

import java.awt.Color
import java.util.UUID
import javax.swing.{JPanel, BorderFactory}

import org.renvano.grid.cache.GridCacheMode
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode.{DUAL_ASYNC, PROXY, PRIMARY, DUAL_SYNC}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorTaskSession, VisorNode}
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.model.data.VisorTelemetryState._
import org.renvano.visor.gui.model.data.VisorTelemetryTrigger._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme.titledBorder

/**
 * Common panel for nodes metrics.
 *
 * @param src Observer this panel should listen to.
 * @param title Title.
 * @param filter Nodes filter.
 * @param telemetry Whether or not panel should react on telemetry.
 */
class VisorNodesMetricsPanel(src: VisorRelatedPanelObserver[UUID], title: String, filter: VisorNode => Boolean = (_) => true,
    telemetry: Boolean = false) extends VisorPanel with VisorRelatedPanelListener[UUID] {
    assert(title != null)
    assert(filter != null)

    // Register this panel as related.
    src.addRelated(this)

    private[this] val hostLb = VisorValueLabel("", <html><b>Hosts</b> Count => %s</html>, 4, 49)

    private[this] val nodesLb = VisorValueLabel("", <html><b>Nodes</b> Count => %s</html>, 4, 48)

    private[this] val cpusLb = VisorValueLabel("", <html><b>CPUs</b> Count => %s</html>, 4, 48)

    private[this] val topAgeLb = VisorValueLabel("", <html>Topology <b>Age</b> => %s</html>, 0, 75)

    private[this] val topUptimeLb = VisorValueLabel("", <html>Average <b>Uptime</b> => %s</html>, 0, 75)

    private[this] val cpuCurrLb = VisorValueLabel("", <html><b>Current</b> CPU Load, %% => %s</html>, 4, 74)

    private[this] val cpuAvgLb = VisorValueLabel("", <html><b>Average</b> CPU Load, %% => %s</html>, 4, 50)

    private[this] val cpuGcLb = VisorValueLabel("", <html><b>GC</b> Load, %% => %s</html>, 4, 74)

    private[this] val heapUsedLb = VisorValueLabel("", <html><b>Used</b> Heap, Bytes => %s</html>, 4, 74)

    private[this] val heapFreeLb = VisorValueLabel("", <html><b>Free</b> Heap, %% => %s</html>, 4, 50)

    private[this] val heapCommittedLb = VisorValueLabel("", <html><b>Committed</b> Heap, Bytes => %s</html>, 4, 74)

    private[this] val ggfsModePrimaryLb = VisorValueLabel("",
        <html><b>Count</b> Of GGFS Instances In Primary Mode => %s</html>, 4, 50)

    private[this] val ggfsModeProxyLb = VisorValueLabel("",
        <html><b>Count</b> Of GGFS Instances In Proxy Mode => %s</html>, 4, 50)

    private[this] val ggfsModeDualSyncLb = VisorValueLabel("",
        <html><b>Count</b> Of GGFS Instances In Dual-Sync Mode => %s</html>, 4, 50)

    private[this] val ggfsModeDualAsyncLb = VisorValueLabel("",
        <html><b>Count</b> Of GGFS Instances In Dual-Async Mode => %s</html>, 4, 51)

    private[this] val ggfsTotalLb = VisorValueLabel("", <html><b>Total</b> GGFS File Systems Capacity => %s</html>,
        4, 68)

    private[this] val ggfsUsedLb = VisorValueLabel("", <html><b>Used</b> GGFS File Systems Space => %s</html>,
        4, 68)

    private[this] val ggfsFreeLb = VisorValueLabel("", <html><b>Free</b> GGFS File Systems Space => %s</html>,
        4, 70)

    private[this] val cachesPartitionedLb = VisorValueLabel("",
        <html><b>Partitioned</b> Caches Count => %s</html>, 4, 37)

    private[this] val cachesReplicatedLb = VisorValueLabel("",
        <html><b>Replicated</b> Caches Count => %s</html>, 4, 37)

    private[this] val cachesLocLb = VisorValueLabel("",
        <html><b>Local</b> Caches Count => %s</html>, 4, 36)

    private[this] val cacheMetricsSzLb = VisorValueLabel("", <html>Memory <b>Occupied</b> By All Caches => %s</html>,
        4, 65)

    private[this] val cacheMetricsKeysLb = VisorValueLabel("",
        <html>Keys <b>Count</b> In All Caches => %s</html>, 4, 50)

    private[this] val sesStartedLb = VisorValueLabel("",
        <html><b>Started</b> Tasks Sessions Count => %s</html>, 4, 47)

    private[this] val sesFinishedLb = VisorValueLabel("",
        <html><b>Finished</b> Tasks Sessions Count => %s</html>, 4, 47)

    private[this] val sesTimedOutLb = VisorValueLabel("",
        <html><b>Timed Out</b> Tasks Sessions Count => %s</html>, 4, 48)

    private[this] val sesFailedLb = VisorValueLabel("",
        <html><b>Failed</b> Tasks Sessions Count => %s</html>, 4, 47)

    private[this] val sesUndefinedLb = VisorValueLabel("",
        <html><b>Undefined</b> Tasks Sessions Count => %s</html>, 4, 45)

    private[this] val tasksExecsLb = VisorValueLabel("",
        <html>Tasks <b>Executions</b> Count => %s</html>, 4, 80)

    private[this] val tasksAvgTimeLb = VisorValueLabel("",
        <html>Tasks <b>Average Execution Time</b> => %s</html>, 0, 89)

    private[this] val tasksUniqueLb = VisorValueLabel("",
        <html><b>Unique</b> Tasks Count => %s</html>, 4, 75)

    /** All value labels. */
    private[this] val valueLabels = Seq(
        hostLb, nodesLb, cpusLb, topAgeLb, topUptimeLb, cpuCurrLb, cpuAvgLb, cpuGcLb,
        heapUsedLb, heapFreeLb, heapCommittedLb,
        ggfsModePrimaryLb, ggfsModeProxyLb, ggfsModeDualAsyncLb, ggfsModeDualSyncLb,
        ggfsTotalLb, ggfsFreeLb, ggfsUsedLb,
        cachesPartitionedLb, cachesReplicatedLb, cachesLocLb,
        cacheMetricsSzLb, cacheMetricsKeysLb,
        sesStartedLb, sesFinishedLb, sesTimedOutLb, sesFailedLb, sesUndefinedLb,
        tasksExecsLb, tasksAvgTimeLb, tasksUniqueLb
    )

    /** Telemetry labels. */
    private[this] val telemetryLbls = Seq(nodesLb, heapUsedLb, cpuCurrLb, cpuGcLb, ggfsFreeLb, sesFailedLb, sesTimedOutLb)

    // Set labels values to N/A state.
    valueLabels.foreach(_.setString("n/a"))

    /** Root panel. */
    private[this] val root = VisorMigLayoutHelper(this, "ins 0", "2[]5[]5[]5[]5[]")
        .setBorder(titledBorder(title))

    /**
     * Create styled label with agenda font.
     *
     * @param a Label text.
     * @return Newly created styled label.
     */
    private[this] def agenda(a: String): VisorStyledLabel = {
        val lb = VisorStyledLabel.agenda(a)

        lb.setBorder(NODES_METRICS_AGENDA_BORDER)

        lb
    }

    /**
     * Create opaque styled label filled with given color and framed by a darker line.
     *
     * @param c Background color.
     * @param txt Label text.
     * @param tip Tool tip text.
     * @param w Horizontal padding.
     * @return Newly created styled label.
     */
    private[this] def colorSwatch(c: Color, txt: String, tip: String, w: Int): VisorStyledLabel = {
        val lb = VisorStyledLabel(xmlElementToString(<html><font size="-2">{txt}</font></html>), tip)

        lb.setOpaque(true)
        lb.setBackground(c)

        lb.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(darker(c, 0.5)),
            BorderFactory.createEmptyBorder(0, w, 0, w)))

        lb
    }

    /**
     * Create styled label as color swatch with tool tip of GGFS mode.
     *
     * @param mode GGFS mode.
     * @param tip Tool tip text.
     * @param w Horizontal padding.
     * @return Newly created styled label.
     */
    private[this] def ggfsModes(mode: GridGgfsMode, tip: String, w: Int): VisorStyledLabel = {
        colorSwatch(GGFS_MODES_COLOR_SCHEME(mode), GGFS_MODES_SHORT_NAMES(mode), tip, w)
    }

    /**
     * Create styled label as color swatch with tool tip of task session state.
     *
     * @param state Task session state.
     * @param tip Tool tip text.
     * @param w Horizontal padding.
     * @return Newly created styled label.
     */
    private[this] def tasksStates(state: VisorTaskSessionState, tip: String, w: Int): VisorStyledLabel = {
        colorSwatch(TASKS_SESSIONS_COLOR_SCHEME(state), TASKS_SESSIONS_SHORT_NAMES(state), tip, w)
    }

    /** Topology row. */
    private[this] val topRow = {
        val topBox = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]", "[]3[]5[]3[]")
            .add(agenda("Hosts"), "skip 1, center")
            .add(agenda("Nodes"), "center")
            .add(agenda("CPUs"), "center")
            .add(VisorStyledLabel("H{/:sb}N{/:sb}C:", xmlElementToString(
                <html><b>H</b>ost, <b>N</b>odes and <b>C</b>PUs</html>)))
            .add(hostLb)
            .add(nodesLb)
            .add(cpusLb)

        val topologyCol = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]3[]")
            .add(agenda("&nbsp;"))
            .add(VisorStyledLabel("Topology:"))
            .container

        val withTopologyCol = topBox.add(topologyCol, "cell 0 2 1 2")

        val topologyStats = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]", "[]3[]")
            .add(agenda("Age"), "center")
            .add(agenda("Avg. Uptime"), "center")
            .add(topAgeLb)
            .add(topUptimeLb)
            .container

        withTopologyCol
            .add(topologyStats, "cell 1 2 3 2")
            .container
    }

    /** CPU row. */
    private[this] val cpuRow = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]", "[]3[]5[]3[]")
        .add(agenda("Curr."), "skip 1, center")
        .add(agenda("Avg."), "center")
        .add(agenda("GC"), "center")
        .add(VisorStyledLabel("CPU:"))
        .add(cpuCurrLb)
        .add(cpuAvgLb)
        .add(cpuGcLb)
        .add(agenda("Used"), "skip 1, center")
        .add(agenda("Free"), "center")
        .add(agenda("Comm."), "center")
        .add(VisorStyledLabel("Heap:"))
        .add(heapUsedLb)
        .add(heapFreeLb)
        .add(heapCommittedLb)
        .container

    /** GGFS row. */
    private[this] val ggfsRow = {
        val ggfsBox =
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]5[]", "[]3[]5[]3[]")
                .add(ggfsModes(PRIMARY, <html><b>Count</b> Of GGFS Instances In Primary Mode</html>, 2), "skip 1, center")
                .add(ggfsModes(PROXY, <html><b>Count</b> Of GGFS Instances In Proxy Mode</html>, 1), "center")
                .add(ggfsModes(DUAL_SYNC, <html><b>Count</b> Of GGFS Instances In Dual-Sync Mode</html>, 2), "center")
                .add(ggfsModes(DUAL_ASYNC, <html><b>Count</b> Of GGFS Instances In Dual-Async Mode</html>, 1), "center")
                .add(VisorStyledLabel("GGFS:"))
                .add(ggfsModePrimaryLb)
                .add(ggfsModeProxyLb)
                .add(ggfsModeDualSyncLb)
                .add(ggfsModeDualAsyncLb)

        val spaceCol = VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, wrap", "[]", "[]3[]")
            .add(agenda("&nbsp;"))
            .add(VisorStyledLabel("Space:"))
            .container

        val ggfsStats =
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]3[]")
                .add(agenda("Total"), "center")
                .add(agenda("Used"), "center")
                .add(agenda("Free"), "center")
                .add(ggfsTotalLb)
                .add(ggfsUsedLb)
                .add(ggfsFreeLb)
                .container

        ggfsBox
            .add(spaceCol, "cell 0 2 1 2")
            .add(ggfsStats, "cell 1 2 4 2")
            .container
    }

    /** Caches row. */
    private[this] val cacheRow = {
        val cachesBox =  VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]", "[]3[]5[]3[]")
            .add(agenda("Part."), "skip 1, center")
            .add(agenda("Repl."), "center")
            .add(agenda("Loc."), "center")
            .add(VisorStyledLabel("Caches:"))
            .add(cachesPartitionedLb)
            .add(cachesReplicatedLb)
            .add(cachesLocLb)

        val metricsCol = VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, wrap", "[]", "[]3[]")
            .add(agenda("&nbsp;"))
            .add(VisorStyledLabel("Metrics:"))
            .container

        val metricsStats = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]", "[]3[]")
            .add(agenda("Size"), "center")
            .add(agenda("Keys"), "center")
            .add(cacheMetricsSzLb)
            .add(cacheMetricsKeysLb)
            .container

        cachesBox
            .add(metricsCol, "cell 0 2 1 2")
            .add(metricsStats, "cell 1 2 4 2")
            .container
    }

    /** Tasks row. */
    private[this] val taskRow = {
        val tasksBox = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]5[]5[]", "[]3[]5[]3[]")
            .add(tasksStates(STARTED, <html><b>Started</b> Tasks Sessions Count</html>, 2), "skip 1, center")
            .add(tasksStates(FINISHED, <html><b>Finished</b> Tasks Sessions Count</html>, 2), "center")
            .add(tasksStates(TIMEDOUT, <html><b>Timed Out</b> Tasks Sessions Count</html>, 2), "center")
            .add(tasksStates(FAILED, <html><b>Failed</b> Tasks Sessions Count</html>, 1), "center")
            .add(tasksStates(UNDEFINED, <html><b>Undefined</b> Tasks Sessions Count</html>, 1), "center")
            .add(VisorStyledLabel("Sessions:"))
            .add(sesStartedLb)
            .add(sesFinishedLb)
            .add(sesTimedOutLb)
            .add(sesFailedLb)
            .add(sesUndefinedLb)

        val tasksCol = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]3[]")
            .add(agenda("&nbsp;"))
            .add(VisorStyledLabel("Tasks:"))
            .container

        val tasksStats = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]3[]")
            .add(agenda("Execs"), "center")
            .add(agenda("Avg. Time"), "center")
            .add(agenda("Unique"), "center")
            .add(tasksExecsLb)
            .add(tasksAvgTimeLb)
            .add(tasksUniqueLb)
            .container

        tasksBox
            .add(tasksCol, "cell 0 2 1 2")
            .add(tasksStats, "cell 1 2 5 2")
            .container
    }

    // Add all rows.
    root
        .add(topRow)
        .add(cpuRow)
        .add(ggfsRow)
        .add(cacheRow)
        .add(taskRow)

    /**
     * Unregister listener.
     */
    def cleanup() {
        src.removeRelated(this)
    }

    /**
     * Related panel update callback.
     *
     * @param related Source that was changed.
     */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        updatePanelAsync()
    }

    /**
     * Update this panel in the background.
     */
    def updatePanelAsync() {
        spawn {
            val nodes = VisorGuiModel.cindy.nodes.filter(filter)

            val nids = nodes.map(_.id)

            val (curCpu, avgCpu, gcCpu) = VisorGuiModel.cindy.cpuLoadPct(nids)

            val (heapMax, heapUsed, heapCommitted) = VisorGuiModel.cindy.heap(nids)

            val hosts = nodes.map(_.host).toSet
            val cpus = hosts.toSeq.map(_.cpus).sum
            val nodesCnt = nodes.size

            def timeSpanTip(t: Long): String = dhmsSpan(t)

            def timeSpan(t: Long): String =
                if (t < 60 * 60 * 1000) dhmsSpan(t)
                else if (t < 24 * 60 * 60 * 1000) dhmSpan(t)
                else dhSpan(t)

            val (age, ageTip, avgUpTime, avgUpTimeTip) =
                if (nodesCnt > 0) {
                    val (a, u) = VisorGuiModel.cindy.upTime(nids: _*)

                    (timeSpan(a), timeSpanTip(a), timeSpan(u), timeSpanTip(u))
                }
                else
                    ("n/a", "n/a", "n/a", "n/a")

            // Get GGFSes for given node IDs.
            val ggfss = VisorGuiModel.cindy.allGgfs
                .filter((t) =>  t._2.exists(nid => nids.contains(nid)))
                .map(_._1)

            val ggfsByMode = ggfss.groupBy(_.mode)

            val (ggfsTotal, ggfsUsed) = ggfss
                .map(_.metrics)
                .foldLeft((0l, 0l))((a, b) => (a._1 + b.totalSpaceSize, a._2 + b.usedSpaceSize))

            val caches = VisorGuiModel.cindy.caches.filter(t => nids.contains(t._1)).values.flatten

            val (cachesSz, cachesKeys) =
                caches.foldLeft((0l, 0l))((a, b) => (a._1 + b.memorySize, a._2 + b.primarySize))

            val cacheModes = caches.groupBy(_.mode).mapValues(_.map(_.name).toSet)

            def sessionsFilter(ses: VisorTaskSession): Boolean = ses.nodeIds.exists(nids.contains)

            val tasks = VisorGuiModel.cindy.tasks.filter(_.sessions.exists(sessionsFilter))

            val sessions = tasks.flatMap(_.sessions).filter(sessionsFilter)

            val sesStates = sessions.groupBy(_.state)

            val tasksCnt = tasks.size
            val avgTaskDuration = if (tasksCnt > 0)
                dhmssSmartSpan(tasks.map(_.avgDuration).sum / tasksCnt)
            else
                "n/a"

            eventQueue {
                if (VisorGuiModel.cindy.isConnected) {
                    hostLb.setBigNumber(hosts.size)
                    nodesLb.setBigNumber(nodesCnt)
                    cpusLb.setBigNumber(cpus)

                    topAgeLb.setValueAndTip(age, ageTip)
                    topUptimeLb.setValueAndTip(avgUpTime, avgUpTimeTip)

                    cpuCurrLb.setPercentPositive(curCpu, 2)
                    cpuAvgLb.setPercentPositive(avgCpu, 2)
                    cpuGcLb.setPercentPositive(gcCpu, 2)

                    heapUsedLb.setMemory(heapUsed.toLong)
                    heapFreeLb.setPercentPositive(if (heapMax > 0) (heapMax - heapUsed) * 100d / heapMax else -1d, 2)
                    heapCommittedLb.setMemory(heapCommitted.toLong)

                    def ggfsCnt(mode: GridGgfsMode): Int = ggfsByMode.get(mode).map(_.size).getOrElse(0)

                    ggfsModePrimaryLb.setBigNumber(ggfsCnt(PRIMARY))
                    ggfsModeProxyLb.setBigNumber(ggfsCnt(PROXY))
                    ggfsModeDualSyncLb.setBigNumber(ggfsCnt(DUAL_SYNC))
                    ggfsModeDualAsyncLb.setBigNumber(ggfsCnt(DUAL_ASYNC))

                    ggfsTotalLb.setMemory(ggfsTotal)
                    ggfsUsedLb.setMemory(ggfsUsed)
                    ggfsFreeLb.setPercentPositive(if (ggfsTotal > 0) (ggfsTotal - ggfsUsed) * 100d / ggfsTotal else -1d, 2)

                    def cacheCnt(mode: GridCacheMode): Int = cacheModes.get(mode).map(_.size).getOrElse(0)

                    cachesPartitionedLb.setBigNumber(cacheCnt(GridCacheMode.PARTITIONED))
                    cachesReplicatedLb.setBigNumber(cacheCnt(GridCacheMode.REPLICATED))
                    cachesLocLb.setBigNumber(cacheCnt(GridCacheMode.LOCAL))

                    cacheMetricsSzLb.setMemory(cachesSz)
                    cacheMetricsKeysLb.setBigNumber(cachesKeys)

                    def sessionsCnt(state: VisorTaskSessionState) = sesStates.get(state).map(_.size).getOrElse(0)

                    sesStartedLb.setBigNumber(sessionsCnt(STARTED))
                    sesFinishedLb.setBigNumber(sessionsCnt(FINISHED))
                    sesTimedOutLb.setBigNumber(sessionsCnt(TIMEDOUT))
                    sesFailedLb.setBigNumber(sessionsCnt(FAILED))
                    sesUndefinedLb.setBigNumber(sessionsCnt(UNDEFINED))

                    tasksExecsLb.setBigNumber(sessions.size)
                    tasksAvgTimeLb.setString(avgTaskDuration)
                    tasksUniqueLb.setBigNumber(tasks.size)

                    setBorder(titledBorder(xmlElementToString(<html>{title} (last update: <b>{hms(VisorGuiModel.cindy.lastUpdate)}</b>)</html>)))

                    // Update borders of telemetry labels.
                    if (telemetry) {
                       val triggerStates = VisorGuiModel.cindy.telemetryTriggers.map(t => (t._1, t._2.getState))

                        val minNodes = triggerStates(TT_MIN_NODES_COUNT)
                        val maxNodes = triggerStates(TT_MAX_NODES_COUNT)

                        val ns =
                            if (minNodes == STATE_RED)
                                STATE_RED
                            else if (maxNodes == STATE_RED)
                                STATE_RED
                            else if (minNodes == STATE_GRACE)
                                STATE_GRACE
                            else if (maxNodes == STATE_GRACE)
                                STATE_GRACE
                            else if (minNodes == STATE_WHITE && maxNodes == STATE_WHITE)
                                STATE_WHITE
                            else
                                STATE_GREEN

                        eventQueue {
                            nodesLb.setBorder(TELEMETRY_BORDERS(ns))
                            heapUsedLb.setBorder(TELEMETRY_BORDERS(triggerStates(TT_USED_HEAP)))
                            cpuCurrLb.setBorder(TELEMETRY_BORDERS(triggerStates(TT_CPU_LOAD)))
                            cpuGcLb.setBorder(TELEMETRY_BORDERS(triggerStates(TT_CPU_LOAD)))
                            ggfsFreeLb.setBorder(TELEMETRY_BORDERS(triggerStates(TT_GGFS_FREE_SPACE)))
                            sesFailedLb.setBorder(TELEMETRY_BORDERS(triggerStates(TT_TASKS_FAILED)))
                            sesTimedOutLb.setBorder(TELEMETRY_BORDERS(triggerStates(TT_TASKS_TIMEDOUT)))
                        }
                    }
                }
                else {
                    valueLabels.foreach(_.na())

                    if (telemetry)
                        telemetryLbls.foreach(_.setBorder(TELEMETRY_BORDERS(STATE_WHITE)))
                }
            }
        }
    }
}

package org.renvano.visor.gui.nodes.panels

import javax.swing.{BorderFactory, JPanel}
import java.awt.Color
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.cache.GridCacheMode
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.common.{VisorPanel, VisorStyledLabel, VisorValueLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorTelemetryTrigger, VisorTelemetryState, VisorTaskSessionState, VisorNode,
    VisorTaskSession, VisorUpdateSource}
import VisorTelemetryState._
import org.renvano.visor.gui.plaf.VisorTheme._
import VisorTaskSessionState._

/**
 * Metrics panel.
 */
class VisorNodesMetricsPanel(
    title: String,
    filter: VisorNode => Boolean = (n: VisorNode) => true,
    telemetry: Boolean = false) extends VisorPanel {
    assert(title != null)
    assert(filter != null)

    private[this] val hostLb = VisorValueLabel("", <html><b>Hosts</b> Count => %s</html>, 4, 46)
    private[this] val nodesLb = VisorValueLabel("", <html><b>Nodes</b> Count => %s</html>, 4, 47)
    private[this] val cpusLb = VisorValueLabel("", <html><b>CPUs</b> Count => %s</html>, 4, 47)
    private[this] val topAgeLb = VisorValueLabel("", <html>Topology <b>Age</b> => %s</html>, 0, 70)
    private[this] val topUptimeLb = VisorValueLabel("", <html>Average <b>Uptime</b> => %s</html>, 0, 75)
    private[this] val cpuCurrLb = VisorValueLabel("", <html><b>Current</b> CPU Load, %% => %s</html>, 4, 74)
    private[this] val cpuAvgLb = VisorValueLabel("", <html><b>Average</b> CPU Load, %% => %s</html>, 4, 65)
    private[this] val cpuGcLb = VisorValueLabel("", <html><b>GC</b> Load, %% => %s</html>, 4, 74)
    private[this] val heapUsedLb = VisorValueLabel("", <html><b>Used</b> Heap, Bytes => %s</html>, 4, 74)
    private[this] val heapFreeLb = VisorValueLabel("", <html><b>Free</b> Heap, %% => %s</html>, 4, 65)
    private[this] val heapCommittedLb = VisorValueLabel("", <html><b>Committed</b> Heap, Bytes => %s</html>, 4, 74)
    private[this] val ggfsModePrimaryLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Primary Mode => %s</html>, 4, 50)
    private[this] val ggfsModeProxyLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Proxy Mode => %s</html>, 4, 50)
    private[this] val ggfsModeDualSyncLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Dual-Sync Mode => %s</html>, 4, 50)
    private[this] val ggfsModeDualAsyncLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Dual-Async Mode => %s</html>, 4, 51)
    private[this] val ggfsTotalLb = VisorValueLabel("", <html><b>Total</b> GGFS File Systems Capacity => %s</html>, 4, 68)
    private[this] val ggfsUsedLb = VisorValueLabel("", <html><b>Used</b> GGFS File Systems Space => %s</html>, 4, 68)
    private[this] val ggfsFreeLb = VisorValueLabel("", <html><b>Free</b> GGFS File Systems Space => %s</html>, 4, 70)
    private[this] val cachesPartitionedLb = VisorValueLabel("", <html><b>Partitioned</b> Caches Count => %s</html>, 4, 37)
    private[this] val cachesReplicatedLb = VisorValueLabel("", <html><b>Replicated</b> Caches Count => %s</html>, 4, 37)
    private[this] val cachesLocalLb = VisorValueLabel("", <html><b>Local</b> Caches Count => %s</html>, 4, 36)
    private[this] val cacheMetricsSzLb = VisorValueLabel("", <html>Memory <b>Occupied</b> By All Caches => %s</html>, 4, 65)
    private[this] val cacheMetricsKeysLb = VisorValueLabel("", <html>Keys <b>Count</b> In All Caches => %s</html>, 4, 50)
    private[this] val sesStartedLb = VisorValueLabel("", <html><b>Started</b> Tasks Sessions Count => %s</html>, 4, 47)
    private[this] val sesFinishedLb = VisorValueLabel("", <html><b>Finished</b> Tasks Sessions Count => %s</html>, 4, 47)
    private[this] val sesTimedOutLb = VisorValueLabel("", <html><b>Timed Out</b> Tasks Sessions Count => %s</html>, 4, 48)
    private[this] val sesFailedLb = VisorValueLabel("", <html><b>Failed</b> Tasks Sessions Count => %s</html>, 4, 48)
    private[this] val sesUndefinedLb = VisorValueLabel("", <html><b>Undefined</b> Tasks Sessions Count => %s</html>, 4, 48)
    private[this] val tasksExecsLb = VisorValueLabel("", <html>Tasks <b>Executions</b> Count => %s</html>, 4, 80)
    private[this] val tasksAvgTimeLb = VisorValueLabel("", <html>Tasks <b>Average Execution Time</b> => %s</html>, 0, 90)
    private[this] val tasksUniqueLb = VisorValueLabel("", <html><b>Unique</b> Tasks Count => %s</html>, 4, 78)

    private[this] val valueLabels =
        Seq(hostLb, nodesLb, cpusLb, topAgeLb, topUptimeLb, cpuCurrLb, cpuAvgLb, cpuGcLb, heapUsedLb, heapFreeLb,
            heapCommittedLb, ggfsModePrimaryLb, ggfsModeProxyLb, ggfsModeDualAsyncLb, ggfsModeDualSyncLb,
            ggfsTotalLb, ggfsFreeLb, ggfsUsedLb, cachesPartitionedLb, cachesReplicatedLb, cachesLocalLb, cacheMetricsSzLb,
            cacheMetricsKeysLb, sesStartedLb, sesFinishedLb, sesTimedOutLb, sesFailedLb, sesUndefinedLb, tasksExecsLb,
            tasksAvgTimeLb, tasksUniqueLb)

    valueLabels.foreach(_.setString("n/a"))

    private[this] def agenda(a: String) = {
        val lb = VisorStyledLabel.agenda(a)

        lb.setBorder(NODES_METRICS_AGENDA_BORDER)

        lb
    }

    private[this] def colorSwatch(c: Color, txt: String, tip: String, w: Int) = {
        val lb = VisorStyledLabel(<html><font size="-2">{txt}</font></html>, tip)

        lb.setOpaque(true)
        lb.setBackground(c)
        lb.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(darker(c, 0.5)),
            BorderFactory.createEmptyBorder(0, w, 0, w))
        )

        lb
    }

    private[this] def ggfsModes(mode: GridGgfsMode, tip: String, w: Int) =
        colorSwatch(GGFS_MODES_COLOR_SCHEME(mode), GGFS_MODES_SHORT_NAMES(mode), tip, w)

    private[this] def tasksStates(state: VisorTaskSessionState, tip: String, w: Int) =
        colorSwatch(TASKS_SESSIONS_COLOR_SCHEME(state), TASKS_SESSIONS_SHORT_NAMES(state), tip, w)

    /*
     * Put it all rows together.
     */

    VisorMigLayoutHelper(this, "ins 0", "2[]5[]5[]5[]5[]").setBorder(titledBorder(title))
        /* 1st row of metrics. */
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][]5[]5[]", "[]3[]5[]3[]")
            .add(agenda("Hosts"), "skip 1, center")
            .add(agenda("Nodes"), "center")
            .add(agenda("CPUs"), "center")
            .add(VisorStyledLabel( """H{/:sb}N{/:sb}C:""", <html><b>H</b>ost, <b>N</b>odes and <b>C</b>PUs</html>))
            .add(hostLb)
            .add(nodesLb)
            .add(cpusLb)
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]", "[]3[]")
                .add(agenda( """&nbsp;"""))
                .add(VisorStyledLabel("Topology:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]5[]", "[]3[]")
                .add(agenda("Age"), "center")
                .add(agenda("Avg. Uptime"), "center")
                .add(topAgeLb)
                .add(topUptimeLb)
                .container, "cell 1 2 4 2")
            .container)
        /* 2nd row of metrics.. */
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][]5[]5[]", "[]3[]5[]3[]")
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
            .container)
        /* 3rd row of metrics. */
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][]5[]5[]5[]", "[]3[]5[]3[]")
            .add(ggfsModes(GridGgfsMode.PRIMARY, <html><b>Count</b> Of GGFS Instances In Primary Mode</html>, 2), "skip 1, center")
            .add(ggfsModes(GridGgfsMode.PROXY, <html><b>Count</b> Of GGFS Instances In Proxy Mode</html>, 1), "center")
            .add(ggfsModes(GridGgfsMode.DUAL_SYNC, <html><b>Count</b> Of GGFS Instances In Dual-Sync Mode</html>, 2), "center")
            .add(ggfsModes(GridGgfsMode.DUAL_ASYNC, <html><b>Count</b> Of GGFS Instances In Dual-Async Mode</html>, 1), "center")
            .add(VisorStyledLabel("GGFS:"))
            .add(ggfsModePrimaryLb)
            .add(ggfsModeProxyLb)
            .add(ggfsModeDualSyncLb)
            .add(ggfsModeDualAsyncLb)
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, gap 0, wrap", "[]", "[]3[]")
                .add(agenda( """&nbsp;"""))
                .add(VisorStyledLabel("Space:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]5[]5[]", "[]3[]")
                .add(agenda("Total"), "center")
                .add(agenda("Used"), "center")
                .add(agenda("Free"), "center")
                .add(ggfsTotalLb)
                .add(ggfsUsedLb)
                .add(ggfsFreeLb)
                .container, "cell 1 2 4 2")
            .container)
        /* 4th row of metrics. */
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][]5[]5[]", "[]3[]5[]3[]")
            .add(agenda("Part."), "skip 1, center")
            .add(agenda("Repl."), "center")
            .add(agenda("Loc."), "center")
            .add(VisorStyledLabel("Caches:"))
            .add(cachesPartitionedLb)
            .add(cachesReplicatedLb)
            .add(cachesLocalLb)
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, gap 0, wrap", "[]", "[]3[]")
                .add(agenda( """&nbsp;"""))
                .add(VisorStyledLabel("Metrics:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]5[]", "[]3[]")
                .add(agenda("Size"), "center")
                .add(agenda("Keys"), "center")
                .add(cacheMetricsSzLb)
                .add(cacheMetricsKeysLb)
                .container, "cell 1 2 4 2")
            .container)
        /* 5th row of metrics. */
        .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[][]5[]5[]5[]5[]", "[]3[]5[]3[]")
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
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]", "[]3[]")
                .add(agenda( """&nbsp;"""))
                .add(VisorStyledLabel("Tasks:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]5[]5[]", "[]3[]")
                .add(agenda("Execs"), "center")
                .add(agenda("Avg. Time"), "center")
                .add(agenda("Unique"), "center")
                .add(tasksExecsLb)
                .add(tasksAvgTimeLb)
                .add(tasksUniqueLb)
                .container, "cell 1 2 5 2")
            .container)

    // Refresh metrics on topology updates.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => update())

    private[this] def update() {
        val nodes = VisorGuiModel.cindy.nodes.filter(filter)

        val nids = nodes.map(_.id)

        val (curCpu, avgCpu, gcCpu) = VisorGuiModel.cindy.cpuLoadPct(nids)
        val (heapMax, heapUsed, heapCommitted) = VisorGuiModel.cindy.heap(nids)

        def timeSpan(t: Long) = if (t < 60 * 60 * 1000) dhmsSpan(t) else dhmSpan(t)

        val hosts = nodes.map(_.host).toSet

        // Sum over a sequence so that hosts with equal CPU counts are all counted.
        val cpus = hosts.toSeq.map(_.cpus).sum

        val nodesCnt = nodes.size

        val (age, avgUpTime) =
            if (nodesCnt > 0) {
                val (start, uptime) = VisorGuiModel.cindy.upTime(nids)

                (timeSpan(start), timeSpan(uptime))
            }
            else
                ("n/a", "n/a")

        val ggfss = VisorGuiModel.cindy.allGgfs.filter(_._2.exists(nid => nids.contains(nid))).map(_._1)

        val ggfsModes = ggfss.groupBy(_.mode)

        val (ggfsTotal, ggfsUsed) =
            ggfss.map(_.metrics).foldLeft((0L, 0L))((a, b) => {
                (a._1 + b.totalSpaceSize(),
                    a._2 + b.usedSpaceSize())
            })

        def ggfsCnt(mode: GridGgfsMode) =
            ggfsModes.get(mode) match {
                case Some(x) => x.size
                case None => 0
            }

        val caches = VisorGuiModel.cindy.caches.filter(p => nids.contains(p._1)).values.flatten

        val (cachesSz, cachesKeys) = caches.foldLeft((0L, 0L))((a, b) => {
            (a._1 + b.memorySize,
                a._2 + b.primarySize)
        })

        val cacheModes = caches.groupBy(_.mode).mapValues(cc => cc.map(_.name).toSet)

        def cacheCnt(mode: GridCacheMode) =
            cacheModes.get(mode) match {
                case Some(x) => x.size
                case None => 0
            }

        def sessionsFilter (session: VisorTaskSession, nids: IndexedSeq[_root_.java.util.UUID]): Boolean = {
            session.nodeIds.exists(nid => nids.contains(nid))
        }

        val tasks = VisorGuiModel.cindy.tasks.filter(task => task.sessions.exists (session => sessionsFilter(session, nids)))

        val sessions = tasks.flatMap(_.sessions).filter(session => sessionsFilter (session, nids))

        val sessionStates = sessions.groupBy(_.state)

        def sessionsCnt(state: VisorTaskSessionState) =
            sessionStates.get(state) match {
                case Some(x) => x.size
                case None => math.abs(0)
            }

        val tasksCnt = tasks.size

        val avgTaskDuration =
            if (tasksCnt > 0)
                dhmssSmartSpan(tasks.map (_.avgDuration).sum / tasksCnt)
            else
                "n/a"

        if (VisorGuiModel.cindy.isConnected) {
            eventQueue {
                hostLb.setBigNumber(hosts.size)
                nodesLb.setBigNumber(nodesCnt)
                cpusLb.setBigNumber(cpus)
                topAgeLb.setString(age)
                topUptimeLb.setString(avgUpTime)
                cpuCurrLb.setPercentPositive(curCpu, 2)
                cpuAvgLb.setPercentPositive(avgCpu, 2)
                cpuGcLb.setPercentPositive(gcCpu, 2)
                heapUsedLb.setMemory(heapUsed)
                heapFreeLb.setPercentPositive(if (heapMax > 0) (heapMax - heapUsed) * 100d / heapMax else -1d, 2)
                heapCommittedLb.setMemory(heapCommitted)
                ggfsModePrimaryLb.setBigNumber(ggfsCnt(GridGgfsMode.PRIMARY))
                ggfsModeProxyLb.setBigNumber(ggfsCnt(GridGgfsMode.PROXY))
                ggfsModeDualSyncLb.setBigNumber(ggfsCnt(GridGgfsMode.DUAL_SYNC))
                ggfsModeDualAsyncLb.setBigNumber(ggfsCnt(GridGgfsMode.DUAL_ASYNC))
                ggfsTotalLb.setMemory(ggfsTotal)
                ggfsUsedLb.setMemory(ggfsUsed)
                ggfsFreeLb.setPercentPositive(if (ggfsTotal > 0) (ggfsTotal - ggfsUsed) * 100d / ggfsTotal else -1d, 2)
                cachesPartitionedLb.setBigNumber(cacheCnt(GridCacheMode.PARTITIONED))
                cachesReplicatedLb.setBigNumber(cacheCnt(GridCacheMode.REPLICATED))
                cachesLocalLb.setBigNumber(cacheCnt(GridCacheMode.LOCAL))
                cacheMetricsSzLb.setMemory(cachesSz)
                cacheMetricsKeysLb.setBigNumber(cachesKeys)
                sesStartedLb.setBigNumber(sessionsCnt(STARTED))
                sesFinishedLb.setBigNumber(sessionsCnt(FINISHED))
                sesTimedOutLb.setBigNumber(sessionsCnt(TIMEDOUT))
                sesFailedLb.setBigNumber(sessionsCnt(FAILED))
                sesUndefinedLb.setBigNumber(sessionsCnt(UNDEFINED))
                tasksExecsLb.setBigNumber(sessions.size)
                tasksAvgTimeLb.setString(avgTaskDuration)
                tasksUniqueLb.setBigNumber(tasks.size)

                setBorder(titledBorder(<html>{title} (last update: <b>{hms(VisorGuiModel.cindy.lastUpdate)}</b>)</html>))
            }
        }
        else {
            eventQueue {
                valueLabels.foreach (_.setString("n/a"))
            }
        }

        if (telemetry) {
            // Update labels border to show telemetry results.
            val triggerStates = VisorGuiModel.cindy.telemetryTriggers.map(
                t => t._1 -> t._2.getState
            )

            val minNodes = triggerStates(VisorTelemetryTrigger.TT_MIN_NODES_COUNT)
            val maxNodes = triggerStates(VisorTelemetryTrigger.TT_MAX_NODES_COUNT)

            val ns =
                if (minNodes == STATE_RED || maxNodes == STATE_RED)
                    STATE_RED
                else if (minNodes == STATE_GRACE || maxNodes == STATE_GRACE)
                    STATE_GRACE
                else if (minNodes == STATE_WHITE && maxNodes == STATE_WHITE)
                    STATE_WHITE
                else
                    STATE_GREEN

            eventQueue {
                nodesLb.setBorder(TELEMETRY_BORDERS(ns))
                heapUsedLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_USED_HEAP)))
                cpuCurrLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_CPU_LOAD)))
                cpuGcLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_CPU_LOAD)))
                ggfsFreeLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_GGFS_FREE_SPACE)))
                sesFailedLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_TASKS_FAILED)))
                sesTimedOutLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_TASKS_TIMEDOUT)))
            }
        }
    }

    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }
}

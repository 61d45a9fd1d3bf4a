package org.renvano.visor.gui.nodes.panels

import java.awt._

import org.renvano.grid.cache.GridCacheMode
import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.VisorValueLabel
import org.renvano.visor.gui.common.borders._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.visor.gui.model.VisorNode
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing._
import javax.swing.border._
import math._

/**
 * Nodes metrics panel.
 */
class VisorNodesMetricsPanel(
    title: String,
    filter: VisorNode => Boolean = (_: VisorNode) => true,
    telemetry: Boolean = false
    ) extends VisorPanel {
    import VisorNodesMetricsPanel._

    assert(title != null)
    assert(filter != null)

    private[this] def agenda(a: String): VisorStyledLabel = {
        val lb = VisorStyledLabel.agenda(a)

        lb.setBorder(AGENDA_BORDER)

        lb
    }

    // Hosts & Nodes.
    private[this] val hostLb = VisorValueLabel("", <html><b>Hosts</b> Count => %s</html>, 4, 46)
    private[this] val nodesLb = VisorValueLabel("", <html><b>Nodes</b> Count => %s</html>, 4, 47)
    private[this] val cpusLb = VisorValueLabel("", <html><b>CPUs</b> Count => %s</html>, 4, 47)

    // Topology.
    private[this] val topAgeLb = VisorValueLabel("", <html>Topology <b>Age</b> => %s</html>, 0, 70)
    private[this] val topUptimeLb = VisorValueLabel("", <html>Average <b>Uptime</b> => %s</html>, 0, 75)

    // CPU.
    private[this] val cpuCurrLb = VisorValueLabel("", <html><b>Current</b> CPU Load, %% => %s</html>, 4, 71)
    private[this] val cpuAvgLb = VisorValueLabel("", <html><b>Average</b> CPU Load, %% => %s</html>, 4, 71)
    private[this] val cpuGcLb = VisorValueLabel("", <html><b>GC</b> Load, %% => %s</html>, 4, 71)

    // Heap.
    private[this] val heapUsedLb = VisorValueLabel("", <html><b>Used</b> Heap, %% => %s</html>, 4, 71)
    private[this] val heapFreeLb = VisorValueLabel("", <html><b>Free</b> Heap, %% => %s</html>, 4, 71)
    private[this] val heapCommittedLb = VisorValueLabel("", <html><b>Committed</b> Heap, %% => %s</html>, 4, 71)

    // GGFS
    private[this] val ggfsModePrimaryLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Primary Mode => %s</html>, 4, 50)
    private[this] val ggfsModeProxyLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Proxy Mode => %s</html>, 4, 50)
    private[this] val ggfsModeDualSyncLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Dual-Sync Mode => %s</html>, 4, 50)
    private[this] val ggfsModeDualAsyncLb = VisorValueLabel("", <html><b>Count</b> Of GGFS Instances In Dual-Async Mode => %s</html>, 4, 51)

    // GGFS space.
    private[this] val ggfsTotalLb = VisorValueLabel("", <html><b>Total</b> GGFS File Systems Capacity => %s</html>, 4, 68)
    private[this] val ggfsUsedLb = VisorValueLabel("", <html><b>Used</b> GGFS File Systems Space => %s</html>, 4, 68)
    private[this] val ggfsFreeLb = VisorValueLabel("", <html><b>Free</b> GGFS File Systems Space => %s</html>, 4, 70)

    // Caches.
    private[this] val cachesPartitionedLb = VisorValueLabel("", <html><b>Partitioned</b> Caches Count => %s</html>, 4, 37)
    private[this] val cachesReplicatedLb = VisorValueLabel("", <html><b>Replicated</b> Caches Count => %s</html>, 4, 37)
    private[this] val cachesLocalLb = VisorValueLabel("", <html><b>Local</b> Caches Count => %s</html>, 4, 36)

    // Cache metrics.
    private[this] val cacheMetricsSzLb = VisorValueLabel("", <html>Memory <b>Occupied</b> By All Caches => %s</html>, 4, 65)
    private[this] val cacheMetricsKeysLb = VisorValueLabel("", <html>Keys <b>Count</b> In All Caches => %s</html>, 4, 50)

    // Tasks sessions.
    private[this] val sesStartedLb = VisorValueLabel("", <html><b>Started</b> Tasks Sessions Count => %s</html>, 4, 47)
    private[this] val sesFinishedLb = VisorValueLabel("", <html><b>Finished</b> Tasks Sessions Count => %s</html>, 4, 47)
    private[this] val sesTimedOutLb = VisorValueLabel("", <html><b>Timed Out</b> Tasks Sessions Count => %s</html>, 4, 48)
    private[this] val sesFailedLb = VisorValueLabel("", <html><b>Failed</b> Tasks Sessions Count => %s</html>, 4, 48)
    private[this] val sesUndefinedLb = VisorValueLabel("", <html><b>Undefined</b> Tasks Sessions Count => %s</html>, 4, 48)

    // Tasks.
    private[this] val tasksExecsLb = VisorValueLabel("", <html>Tasks <b>Executions</b> Count => %s</html>, 4, 80)
    private[this] val tasksAvgTimeLb = VisorValueLabel("", <html>Tasks <b>Average Execution Time</b> => %s</html>, 0, 90)
    private[this] val tasksUniqueLb = VisorValueLabel("", <html><b>Unique</b> Tasks Count => %s</html>, 4, 78)

    // Value labels with default values.
    private[this] val valueLabels: Seq[VisorValueLabel] = Seq(
        hostLb, nodesLb, cpusLb,
        topAgeLb, topUptimeLb,
        cpuCurrLb, cpuAvgLb, cpuGcLb,
        heapUsedLb, heapFreeLb, heapCommittedLb,
        ggfsModePrimaryLb, ggfsModeProxyLb, ggfsModeDualAsyncLb, ggfsModeDualSyncLb,
        ggfsTotalLb, ggfsFreeLb, ggfsUsedLb,
        cachesPartitionedLb, cachesReplicatedLb, cachesLocalLb,
        cacheMetricsSzLb, cacheMetricsKeysLb,
        sesStartedLb, sesFinishedLb, sesTimedOutLb, sesFailedLb, sesUndefinedLb,
        tasksExecsLb, tasksAvgTimeLb, tasksUniqueLb
    )

    // Set default values.
    (valueLabels: @unchecked) foreach(_.setString("n/a"))

    /**
     * Creates 'color swatch' label.
     *
     * @param c Color.
     * @param txt Text.
     * @param tip Tip text.
     * @param w Half of horizontal padding.
     */
    private[this] def colorSwatch(c: Color, txt: String,  tip: String, w: Int): VisorStyledLabel = {
        val lb = VisorStyledLabel(<html><font size="-2">{txt}</font></html>, tip)

        lb.setOpaque(true)
        lb.setBackground(c)
        lb.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(darker(c, 0.5f)),
            BorderFactory.createEmptyBorder(0, w, 0, w)))

        lb
    }

    /**
      * @param mode GGFS mode.
      * @param tip Tip text.
      * @param w Horizontal padding.
      */
    private[this] def ggfsModes(mode: GridGgfsMode, tip: String, w: Int) = colorSwatch(
        VisorTheme.GGFS_MODES_COLOR_SCHEME(mode),
        VisorTheme.GGFS_MODES_SHORT_NAMES(mode),
        tip,
        w
    )

    /**
     * @param state Task session state.
     * @param tip Tip text.
     * @param w Horizontal padding.
     */
    private[this] def tasksStates(state: VisorTaskSessionState, tip: String, w: Int) = colorSwatch(
        VisorTheme.TASKS_SESSIONS_COLOR_SCHEME(state),
        VisorTheme.TASKS_SESSIONS_SHORT_NAMES(state),
        tip,
        w
    )

    // Outer layout.
    VisorMigLayoutHelper(this, "ins 0", "2[]5[]5[]5[]5[]").setBorder(titledBorder(title))
        // Hosts & nodes.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][]5[]5[]", "[]3[]5[]3[]")
            .add(agenda("Hosts"), "skip 1, center")
            .add(agenda("Nodes"), "center")
            .add(agenda("CPUs"), "center")
            .add(VisorStyledLabel("H{/:sb}N{/:sb}C:",
                <html><b>H</b>ost, <b>N</b>odes and <b>C</b>PUs</html>))
            .add(hostLb)
            .add(nodesLb)
            .add(cpusLb)
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]3[]")
                .add(agenda("&nbsp;"))
                .add(VisorStyledLabel("Topology:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]", "[]3[]")
                .add(agenda("Age"), "center")
                .add(agenda("Avg. Uptime"), "center")
                .add(topAgeLb)
                .add(topUptimeLb)
                .container, "cell 1 2 4 2")
            .container)
        // CPU.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][]5[]5[]", "[]3[]5[]3[]")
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
        // GGFS.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][]5[]5[]5[]", "[]3[]5[]3[]")
            .add(ggfsModes(PRIMARY, <html><b>Count</b> Of GGFS Instances In Primary Mode</html>, 2), "skip 1, center")
            .add(ggfsModes(PROXY, <html><b>Count</b> Of GGFS Instances In Proxy Mode</html>, 1), "center")
            .add(ggfsModes(DUAL_SYNC, <html><b>Count</b> Of GGFS Instances In Dual-Sync Mode</html>, 2), "center")
            .add(ggfsModes(DUAL_ASYNC, <html><b>Count</b> Of GGFS Instances In Dual-Async Mode</html>, 1), "center")
            .add(VisorStyledLabel("GGFS:"))
            .add(ggfsModePrimaryLb)
            .add(ggfsModeProxyLb)
            .add(ggfsModeDualSyncLb)
            .add(ggfsModeDualAsyncLb)
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, wrap", "[]", "[]3[]")
                .add(agenda("&nbsp;"))
                .add(VisorStyledLabel("Space:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]3[]")
                 .add(agenda("Total"), "center")
                 .add(agenda("Used"), "center")
                 .add(agenda("Free"), "center")
                 .add(ggfsTotalLb)
                 .add(ggfsUsedLb)
                 .add(ggfsFreeLb)
                 .container, "cell 1 2 4 2")
            .container)
        // Caches.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][]5[]5[]", "[]3[]5[]3[]")
            .add(agenda("Part."), "skip 1, center")
            .add(agenda("Repl."), "center")
            .add(agenda("Loc."), "center")
            .add(VisorStyledLabel("Caches:"))
            .add(cachesPartitionedLb)
            .add(cachesReplicatedLb)
            .add(cachesLocalLb)
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, wrap", "[]", "[]3[]")
                .add(agenda("&nbsp;"))
                .add(VisorStyledLabel("Metrics:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]", "[]3[]")
                .add(agenda("Size"), "center")
                .add(agenda("Keys"), "center")
                .add(cacheMetricsSzLb)
                .add(cacheMetricsKeysLb)
                .container, "cell 1 2 4 2")
            .container)
        // Tasks & sessions.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[][]5[]5[]5[]5[]", "[]3[]5[]3[]")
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
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]3[]")
                .add(agenda("&nbsp;"))
                .add(VisorStyledLabel("Tasks:"), "gaptop 2")
                .container, "cell 0 2 1 2, top")
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]3[]")
                .add(agenda("Execs"), "center")
                .add(agenda("Avg. Time"), "center")
                .add(agenda("Unique"), "center")
                .add(tasksExecsLb)
                .add(tasksAvgTimeLb)
                .add(tasksUniqueLb)
                .container, "cell 1 2 5 2")
            .container)

    /**
      * Updates this panel with actual information.
      */
    private[this] def update() {
        val nodes = VisorGuiModel.cindy.nodes.filter(filter)
        val nids = nodes.map(_.id)

        // Hosts.
        val hosts = nodes.map(_.host).toSet
        val cpus = (hosts.toSeq map (_.cpus)).sum

        val nodesCnt = nodes.size

        // CPU.
        var curCpu = 0d
        var avgCpu = 0d
        var gcCpu = 0d

        // Heap.
        var heapMax = 0L
        var heapUsed = 0L
        var heapFree = 0L
        var heapCommitted = 0L

        nodes foreach( n => {
            val m = n.metrics

            if (m.curCpuLoad > 0) curCpu += m.curCpuLoad
            if (m.avgCpuLoad > 0) avgCpu += m.avgCpuLoad
            if (m.curGcCpuLoad > 0) gcCpu += m.curGcCpuLoad

            heapMax += m.heapMemoryMaximum
            heapUsed += m.heapMemoryUsed
            heapFree += m.heapMemoryMaximum - m.heapMemoryUsed
            heapCommitted += m.heapMemoryCommitted
        })

        // Topology.
        val (age, avgUpTime) =
            if (nodesCnt > 0) {
                val upTimes = nodes.map(_.upTime)

                def timeSpan(t: Long) = if (t < 60 * 60 * 1000) dhmsSpan(t) else dhmSpan(t)

                (timeSpan(upTimes.max), timeSpan(upTimes.sum / nodesCnt))
            }
            else
                ("n/a", "n/a")


        // GGFS.
        val ggfss = VisorGuiModel.cindy.allGgfs.filter(_._2.exists(nids.contains)).map(_._1)

        val ggfsByMode = ggfss.groupBy(_.mode)

        val (ggfsTotal, ggfsUsed) =
            ggfss.
                map(_.metrics).
                foldLeft(0L, 0L)((a, b) => {
                    (a._1 + b.totalSpaceSize, a._2 + b.usedSpaceSize)
                })

        // Caches.
        def sessionsFilter(ses: VisorTaskSession) =  ses.nodeIds.exists(nid => nids.contains(nid))
        val caches = VisorGuiModel.cindy.caches.filter(p => nids.contains(p._1)).values.flatten

        val (cachesSz, cachesKeys) =
            caches.
            foldLeft(0L, 0L)((a, b) => (a._1 + b.memorySize, a._2 + b.primarySize))

        val cacheModes = caches.groupBy(_.mode).mapValues(_.map(_.name).toSet)

        // Tasks.
        val tasks = VisorGuiModel.cindy.tasks.filter(_.sessions.exists(sessionsFilter))
        val sessions = tasks.map(_.sessions).flatten.filter(sessionsFilter)
        val sessionStates = sessions.groupBy(_.state)

        val tasksCnt = tasks.size
        val avgTaskDuration = if (tasksCnt > 0) dhmssSmartSpan(tasks.map(_.avgDuration).sum / tasksCnt) else "n/a"

        if (VisorGuiModel.cindy.isConnected) {
            eventQueue {
                def ggfsCnt(mode: GridGgfsMode) = ggfsByMode.get(mode) match { case Some(x) => x.size case None => 0}
                def cacheCnt(mode: GridCacheMode) = cacheModes.get(mode) match {case Some(x) => x.size case None => 0}
                def sessionsCnt(state: VisorTaskSessionState) = sessionStates.get(state) match {case Some(x) => x.size case None => abs(0)}

                val hostsCnt = hosts.size

                hostLb.setBigNumber(hostsCnt)
                nodesLb.setBigNumber(nodesCnt)
                cpusLb.setBigNumber(cpus)

                topAgeLb.setString(age)
                topUptimeLb.setString(avgUpTime)

                cpuCurrLb.setPercent(if (hostsCnt > 0) curCpu * 100 / hostsCnt else 0d)
                cpuAvgLb.setPercent(if (hostsCnt > 0) avgCpu * 100 / hostsCnt else 0d)
                cpuGcLb.setPercent(if (hostsCnt > 0) gcCpu * 100 / hostsCnt else 0d)

                heapUsedLb.setMemory(heapUsed)
                heapFreeLb.setMemory(heapFree)
                heapCommittedLb.setMemory(heapCommitted)

                ggfsModePrimaryLb.setBigNumber(ggfsCnt(PRIMARY))
                ggfsModeProxyLb.setBigNumber(ggfsCnt(PROXY))
                ggfsModeDualSyncLb.setBigNumber(ggfsCnt(DUAL_SYNC))
                ggfsModeDualAsyncLb.setBigNumber(ggfsCnt(DUAL_ASYNC))

                ggfsTotalLb.setMemory(ggfsTotal)
                ggfsUsedLb.setMemory(ggfsUsed)
                ggfsFreeLb.setMemory(ggfsTotal - ggfsUsed)

                cachesPartitionedLb.setBigNumber(cacheCnt(PARTITIONED))
                cachesReplicatedLb.setBigNumber(cacheCnt(REPLICATED))
                cachesLocalLb.setBigNumber(cacheCnt(LOCAL))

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

                setBorder(titledBorder(<html>{title} (since: <b>{hms(VisorGuiModel.cindy.lastUpdate)}</b>)</html>))
            }
        }
        else
            eventQueue {(valueLabels: @unchecked) foreach(_.setString("n/a"))}

        if (telemetry) {
            // Cluster size.
            val triggerStates = VisorGuiModel.cindy.telemetryTriggers.map((t) => t._1 -> t._2.getState)

            val minNodes = triggerStates(VisorTelemetryTrigger.TT_MIN_NODES_COUNT)
            val maxNodes = triggerStates(VisorTelemetryTrigger.TT_MAX_NODES_COUNT)

            val ns =
                if (minNodes == VisorTelemetryState.STATE_RED || maxNodes == VisorTelemetryState.STATE_RED)
                    VisorTelemetryState.STATE_RED
                else if (minNodes == VisorTelemetryState.STATE_GRACE || maxNodes == VisorTelemetryState.STATE_GRACE)
                    VisorTelemetryState.STATE_GRACE
                else if (minNodes == VisorTelemetryState.STATE_GREEN || maxNodes == VisorTelemetryState.STATE_GREEN)
                    VisorTelemetryState.STATE_GREEN
                else
                    VisorTelemetryState.STATE_WHITE

            nodesLb.setBorder(TELEMETRY_BORDERS(ns))

            // Used heap.
            heapUsedLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_USED_HEAP)))

            // CPU load.
            cpuCurrLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_CPU_LOAD)))
            cpuGcLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_CPU_LOAD)))

            // GGFS free space.
            ggfsFreeLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_GGFS_FREE_SPACE)))

            // Failed tasks.
            sesFailedLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_TASKS_FAILED)))
            sesTimedOutLb.setBorder(TELEMETRY_BORDERS(triggerStates(VisorTelemetryTrigger.TT_TASKS_TIMEDOUT)))
        }
    }

    // Register update listener.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, (_: VisorUpdateSource.Value) => update())

    /**
      * Cleanup panel before close.
      */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }
}

/**
  * Companion object.
  */
object VisorNodesMetricsPanel {
    /** Agenda label border. */
    private final val AGENDA_BORDER: Border = BorderFactory.createEmptyBorder(2, 0, 0, 0)

    /** Normal telemetry border. */
    private final val TELEMETRY_BORDER = BorderFactory.createEmptyBorder(0, 3, 0, 3)

    /**
      * @param c Telemetry color.
      * @return Telemetry border with given color.
      */
    private final def telemetryBorder(c: Color) = BorderFactory.createCompoundBorder(new VisorShadowBorder(),
        BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, c), TELEMETRY_BORDER))

    /** Telemetry borders. */
    private final val TELEMETRY_BORDERS = VisorTheme.TELEMETRY_COLOR_SCHEME.map((t) => t._1 -> telemetryBorder(t._2))
}

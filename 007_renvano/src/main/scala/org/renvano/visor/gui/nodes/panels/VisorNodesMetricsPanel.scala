package org.renvano.visor.gui.nodes.panels

import java.awt.Color
import java.util.UUID
import javax.swing.BorderFactory._
import javax.swing.JPanel

import org.renvano.grid.cache.GridCacheMode
import org.renvano.grid.cache.GridCacheMode._
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.model.data.VisorTelemetryState._
import org.renvano.visor.gui.model.data.VisorTelemetryTrigger._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.common._

import scala.math._

/**
 * ==Overview==
 * Panel to display multiple node(s) metrics.
 *
 * The panel subscribes itself for updates via `VisorRelatedPanelObserver` trait.
 *
 * @param src Source of the update notifications.
 * @param title Panel's title.
 * @param filter Optional nodes filter. "Pass through all" filter by default.
 * @param telemetry Flag to highlight aggregate metrics for telemetry. False by default.
 */
class VisorNodesMetricsPanel(
    src: VisorRelatedPanelObserver[UUID],
    title: String,
    filter: VisorNode => Boolean = (_) => true,
    telemetry: Boolean = false)
    extends VisorPanel with VisorRelatedPanelListener[UUID] {
    assert(title != null)
    assert(filter != null)

    src.addRelated(this)

    private[this] val hostLb = VisorValueLabel("", xmlElementToString(<html><b>Hosts</b> Count => %s</html>), 4, 49)

    private[this] val nodesLb = VisorValueLabel("", xmlElementToString(<html><b>Nodes</b> Count => %s</html>), 4, 48)

    private[this] val cpusLb = VisorValueLabel("", xmlElementToString(<html><b>CPUs</b> Count => %s</html>), 4, 48)

    private[this] val topAgeLb = VisorValueLabel("", xmlElementToString(<html>Topology <b>Age</b> => %s</html>), 0, 75)

    private[this] val topUptimeLb = VisorValueLabel("", xmlElementToString(<html>Average <b>Uptime</b> => %s</html>), 0, 75)

    private[this] val cpuCurrLb = VisorValueLabel("", xmlElementToString(<html><b>Current</b> CPU Load => %s</html>), 4, 74)

    private[this] val cpuAvgLb = VisorValueLabel("", xmlElementToString(<html><b>Average</b> CPU Load => %s</html>), 4, 50)

    private[this] val cpuGcLb = VisorValueLabel("", xmlElementToString(<html><b>GC</b> Load => %s</html>), 4, 74)

    private[this] val heapUsedLb = VisorValueLabel("", xmlElementToString(<html><b>Used</b> Heap => %s</html>), 4, 74)

    private[this] val heapFreeLb = VisorValueLabel("", xmlElementToString(<html><b>Free</b> Heap => %s</html>), 4, 50)

    private[this] val heapCommittedLb = VisorValueLabel("", xmlElementToString(<html><b>Committed</b> Heap => %s</html>), 4, 74)

    private[this] val ggfsModePrimaryLb = VisorValueLabel("", xmlElementToString(<html>Count Of GGFS Instances In <b>Primary Mode</b> => %s</html>), 4, 50)

    private[this] val ggfsModeProxyLb = VisorValueLabel("", xmlElementToString(<html>Count Of GGFS Instances In <b>Proxy Mode</b> => %s</html>), 4, 50)

    private[this] val ggfsModeDualSyncLb = VisorValueLabel("", xmlElementToString(<html>Count Of GGFS Instances In <b>Dual-Sync Mode</b> => %s</html>), 4, 50)

    private[this] val ggfsModeDualAsyncLb = VisorValueLabel("", xmlElementToString(<html>Count Of GGFS Instances In <b>Dual-Async Mode</b> => %s</html>), 4, 51)

    private[this] val ggfsTotalLb = VisorValueLabel("", xmlElementToString(<html><b>Total</b> GGFS File Systems Capacity => %s</html>), 4, 68)

    private[this] val ggfsUsedLb = VisorValueLabel("", xmlElementToString(<html><b>Used</b> GGFS File Systems Space => %s</html>), 4, 68)

    private[this] val ggfsFreeLb = VisorValueLabel("", xmlElementToString(<html><b>Free</b> GGFS File Systems Space => %s</html>), 4, 70)

    private[this] val cachesPartitionedLb = VisorValueLabel("", xmlElementToString(<html><b>Partitioned</b> Caches Count => %s</html>), 4, 37)

    private[this] val cachesReplicatedLb = VisorValueLabel("", xmlElementToString(<html><b>Replicated</b> Caches Count => %s</html>), 4, 37)

    private[this] val cachesLocLb = VisorValueLabel("", xmlElementToString(<html><b>Local</b> Caches Count => %s</html>), 4, 36)

    private[this] val cacheMetricsSzLb = VisorValueLabel("", xmlElementToString(<html>Memory <b>Occupied</b> By All Caches => %s</html>), 4, 65)

    private[this] val cacheMetricsKeysLb = VisorValueLabel("", xmlElementToString(<html>Keys <b>Count</b> In All Caches => %s</html>), 4, 50)

    private[this] val sesStartedLb = VisorValueLabel("", xmlElementToString(<html><b>Started</b> Tasks Sessions Count => %s</html>), 4, 47)

    private[this] val sesFinishedLb = VisorValueLabel("", xmlElementToString(<html><b>Finished</b> Tasks Sessions Count => %s</html>), 4, 47)

    private[this] val sesTimedOutLb = VisorValueLabel("", xmlElementToString(<html><b>Timed Out</b> Tasks Sessions Count => %s</html>), 4, 48)

    private[this] val sesFailedLb = VisorValueLabel("", xmlElementToString(<html><b>Failed</b> Tasks Sessions Count => %s</html>), 4, 47)

    private[this] val sesUndefinedLb = VisorValueLabel("", xmlElementToString(<html><b>Undefined</b> Tasks Sessions Count => %s</html>), 4, 45)

    private[this] val tasksExecsLb = VisorValueLabel("", xmlElementToString(<html>Tasks <b>Executions</b> Count => %s</html>), 4, 80)

    private[this] val tasksAvgTimeLb = VisorValueLabel("", xmlElementToString(<html>Tasks <b>Average Execution Time</b> => %s</html>), 0, 89)

    private[this] val tasksUniqueLb = VisorValueLabel("", xmlElementToString(<html><b>Unique</b> Tasks Count => %s</html>), 4, 75)

    private[this] val valueLabels = Seq(
        hostLb,
        nodesLb,
        cpusLb,
        topAgeLb,
        topUptimeLb,
        cpuCurrLb,
        cpuAvgLb,
        cpuGcLb,
        heapUsedLb,
        heapFreeLb,
        heapCommittedLb,
        ggfsModePrimaryLb,
        ggfsModeProxyLb,
        ggfsModeDualAsyncLb,
        ggfsModeDualSyncLb,
        ggfsTotalLb,
        ggfsFreeLb,
        ggfsUsedLb,
        cachesPartitionedLb,
        cachesReplicatedLb,
        cachesLocLb,
        cacheMetricsSzLb,
        cacheMetricsKeysLb,
        sesStartedLb,
        sesFinishedLb,
        sesTimedOutLb,
        sesFailedLb,
        sesUndefinedLb,
        tasksExecsLb,
        tasksAvgTimeLb,
        tasksUniqueLb
    )

    private[this] val telemetryLbls = Seq(
        nodesLb,
        heapUsedLb,
        cpuCurrLb,
        cpuGcLb,
        ggfsFreeLb,
        sesFailedLb,
        sesTimedOutLb
    )

    valueLabels.foreach(_.setString("n/a"))

    VisorMigLayoutHelper(this, "ins 0", "2[]5[]5[]5[]5[]").setBorder(VisorTheme.titledBorder(title)).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]", "[]3[]5[]3[]").
                add(agenda("Hosts"), "skip 1, center").
                add(agenda("Nodes"), "center").
                add(agenda("CPUs"), "center").
                add(VisorStyledLabel("H{/:sb}N{/:sb}C:", xmlElementToString(
                    <html><b>H</b>ost, <b>N</b>odes and <b>C</b>PUs</html>)
                )).
                add(hostLb).
                add(nodesLb).
                add(cpusLb).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]3[]").
                        add(agenda("&nbsp;")).
                        add(VisorStyledLabel("Topology:")).
                        container
                    , "cell 0 2 1 2"
                ).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]", "[]3[]").
                        add(agenda("Age"), "center").
                        add(agenda("Avg. Uptime"), "center").
                        add(topAgeLb).add(topUptimeLb).
                        container
                    , "cell 1 2 3 2"
                ).
                container
        ).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]", "[]3[]5[]3[]").
                add(agenda("Curr."), "skip 1, center").
                add(agenda("Avg."), "center").
                add(agenda("GC"), "center").
                add(VisorStyledLabel("CPU:")).
                add(cpuCurrLb).add(cpuAvgLb).add(cpuGcLb).
                add(agenda("Used"), "skip 1, center").
                add(agenda("Free"), "center").
                add(agenda("Comm."), "center").
                add(VisorStyledLabel("Heap:")).
                add(heapUsedLb).add(heapFreeLb).add(heapCommittedLb).
                container
        ).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]5[]", "[]3[]5[]3[]").
                add(ggfsModes(PRIMARY,
                    xmlElementToString(
                        <html>Count Of GGFS Instances In <b>Primary Mode</b></html>), 2), "skip 1, center").
                add(ggfsModes(PROXY,
                    xmlElementToString(
                        <html>Count Of GGFS Instances In <b>Proxy Mode</b></html>), 1), "center").
                add(ggfsModes(DUAL_SYNC,
                    xmlElementToString(
                        <html>Count Of GGFS Instances In <b>Dual-Sync Mode</b></html>), 2), "center").
                add(ggfsModes(DUAL_ASYNC,
                    xmlElementToString(
                        <html>Count Of GGFS Instances In <b>Dual-Async Mode</b></html>), 1), "center").
                add(VisorStyledLabel("GGFS:")).
                add(ggfsModePrimaryLb).
                add(ggfsModeProxyLb).
                add(ggfsModeDualSyncLb).
                add(ggfsModeDualAsyncLb).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, wrap", "[]", "[]3[]").
                        add(agenda("&nbsp;")).
                        add(VisorStyledLabel("Space:")).
                        container
                    , "cell 0 2 1 2"
                ).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]3[]").
                        add(agenda("Total"), "center").
                        add(agenda("Used"), "center").
                        add(agenda("Free"), "center").
                        add(ggfsTotalLb).
                        add(ggfsUsedLb).
                        add(ggfsFreeLb).
                        container
                    , "cell 1 2 4 2"
                ).
                container
        ).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]", "[]3[]5[]3[]").
                add(agenda("Part."), "skip 1, center").
                add(agenda("Repl."), "center").
                add(agenda("Loc."), "center").
                add(VisorStyledLabel("Caches:")).
                add(cachesPartitionedLb).
                add(cachesReplicatedLb).
                add(cachesLocLb).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, gap 0, wrap", "[]", "[]3[]").
                        add(agenda("&nbsp;")).
                        add(VisorStyledLabel("Metrics:")).
                        container
                    , "cell 0 2 1 2"
                ).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]", "[]3[]").
                        add(agenda("Size"), "center").
                        add(agenda("Keys"), "center").
                        add(cacheMetricsSzLb).
                        add(cacheMetricsKeysLb).
                        container
                    , "cell 1 2 4 2"
                ).
                container
        ).
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[right][]5[]5[]5[]5[]", "[]3[]5[]3[]").
                add(tasksStates(STARTED,
                    xmlElementToString(
                        <html><b>Started</b> Tasks Sessions Count</html>), 2), "skip 1, center").
                add(tasksStates(FINISHED,
                    xmlElementToString(
                        <html><b>Finished</b> Tasks Sessions Count</html>), 2), "center").
                add(tasksStates(TIMEDOUT,
                    xmlElementToString(
                        <html><b>Timed Out</b> Tasks Sessions Count</html>), 2), "center").
                add(tasksStates(FAILED,
                    xmlElementToString(
                        <html><b>Failed</b> Tasks Sessions Count</html>), 1), "center").
                add(tasksStates(UNDEFINED,
                    xmlElementToString(
                        <html><b>Undefined</b> Tasks Sessions Count</html>), 1), "center").
                add(VisorStyledLabel("Sessions:")).
                add(sesStartedLb).
                add(sesFinishedLb).
                add(sesTimedOutLb).
                add(sesFailedLb).
                add(sesUndefinedLb).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]", "[]3[]").
                        add(agenda("&nbsp;")).
                        add(VisorStyledLabel("Tasks:")).
                        container
                    , "cell 0 2 1 2"
                ).
                add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]3[]").
                        add(agenda("Execs"), "center").
                        add(agenda("Avg. Time"), "center").
                        add(agenda("Unique"), "center").
                        add(tasksExecsLb).
                        add(tasksAvgTimeLb).
                        add(tasksUniqueLb).
                        container
                    , "cell 1 2 5 2"
                ).
                container
        )

    /**
      * @param a Agenda text.
      * @return New agenda label.
      */
    private[this] def agenda(a: String) = {
        val lb = VisorStyledLabel.agenda(a)

        lb.setBorder(VisorTheme.NODES_METRICS_AGENDA_BORDER)

        lb
    }

    /**
      * @param c Background color of the label.
      * @param txt Label text.
      * @param tip Tooltip text.
      * @param w Label border pixel numbers.
      * @return Label with specified colored square and tooltip.
      */
    private[this] def colorSwatch(c: Color, txt: String, tip: String, w: Int): VisorStyledLabel = {
        val lb = VisorStyledLabel(xmlElementToString(
            <html><font size="-2">{txt}</font></html>), tip)

        lb.setOpaque(true)
        lb.setBackground(c)
        lb.setBorder(createCompoundBorder(createLineBorder(darker(c, 0.5)), createEmptyBorder(0, w, 0, w)))

        lb
    }

    /**
      * @param mode GGFS mode.
      * @param tip Tooltip text.
      * @param w Label border pixel numbers.
      * @return Label with specified colored square and tooltip.
      */
    private[this] def ggfsModes(mode: GridGgfsMode, tip: String, w: Int): VisorStyledLabel = {
        colorSwatch(
            VisorTheme.GGFS_MODES_COLOR_SCHEME(mode),
            VisorTheme.GGFS_MODES_SHORT_NAMES(mode),
            tip,
            w
        )
    }

    /**
      * @param state Tasks state.
      * @param tip Tooltip text.
      * @param w Label border pixel numbers.
      * @return Label with specified colored square and tooltip.
      */
    private[this] def tasksStates(state: VisorTaskSessionState, tip: String, w: Int): VisorStyledLabel = {
        colorSwatch(
            VisorTheme.TASKS_SESSIONS_COLOR_SCHEME(state),
            VisorTheme.TASKS_SESSIONS_SHORT_NAMES(state),
            tip,
            w
        )
    }

    /**
      * Listener to related panel change.
      *
      * @param related Related IDs.
      */
    @impl def onRelatedChanged(related: Seq[UUID]) {
        updatePanelAsync()
    }

    /**
      * Unsubscribes panel from related panel notifications.
      */
    def cleanup() {
        src.removeRelated(this)
    }

    /**
      * Update panel asynchronously.
      */
    def updatePanelAsync() {
        spawn {
            def timeSpanTip(t: Long) = {
                VisorFormat.dhmsSpan(t)
            }

            def timeSpan(t: Long) = {
                if (t < 60 * 60 * 1000) // Less 1 hour.
                    VisorFormat.dhmsSpan(t)
                else if (t < 24 * 60 * 60 * 1000) // Less 1 day.
                    VisorFormat.dhmSpan(t)
                else
                    VisorFormat.dhSpan(t)
            }

            val nodes = VisorGuiModel.cindy.nodes().filter(filter)
            val nids = nodes.map(_.id)
            val (curCpu, avgCpu, gcCpu) = VisorGuiModel.cindy.cpuLoadPct(nids)
            val (heapMax, heapUsed, heapCommitted) = VisorGuiModel.cindy.heap(nids)
            val hosts = nodes.map(_.host).toSet
            val cpus = hosts.toSeq.map(_.cpus).sum
            val nodesCnt = nodes.size
            val (age, ageTip, avgUpTime, avgUpTimeTip) =
                if (nodesCnt > 0) {
                    val (a, u) = VisorGuiModel.cindy.upTime(nids)

                    (timeSpan(a), timeSpanTip(a), timeSpan(u), timeSpanTip(u))
                }
                else
                    ("n/a", "n/a", "n/a", "n/a")
            val ggfss =  nids.flatMap(nid => VisorGuiModel.cindy.ggfsByNode(nid)).
                groupBy(_.name()).values.flatMap(_.headOption)
            val ggfsModes = ggfss.groupBy(_.mode())
            val (ggfsTotal, ggfsUsed) = ggfss.map(_.metrics()).
                foldLeft((0L, 0L))((a: (Long, Long), b) => (a._1 + b.totalSpaceSize(), a._2 + b.usedSpaceSize()))
            val caches = VisorGuiModel.cindy.caches().filter((p) => nids.contains(p._1)).values.flatten
            val (cachesSz, cachesKeys) = caches.
                foldLeft((0L, 0L))((a: (Long, Long), b) => (a._1 + b.memorySize(), a._2 + b.primarySize))
            val cacheModes = caches.groupBy(_.mode).mapValues(cc => cc.map(_.name()).toSet)
            val tasks = VisorGuiModel.cindy.tasks().filter(t => {
                t.sessions.exists(ses => {
                    ses.nodeIds.exists(nid => nids.contains(nid))
                })
            })
            val sessions = tasks.flatMap(_.sessions).filter(ses => ses.nodeIds.exists(nid => nids.contains(nid)))
            val sesStates = sessions.groupBy(_.state)
            val tasksCnt = tasks.size
            val avgTaskDuration = if (tasksCnt > 0)
                VisorFormat.dhmssSmartSpan(tasks.map(_.avgDuration).sum / tasksCnt) else "n/a"

            // Update GUI.
            VisorGuiUtils.eventQueue {
                def ggfsCnt(mode: GridGgfsMode) = {
                    ggfsModes.get(mode) match {
                        case Some(gg) => gg.size
                        case _ => 0
                    }
                }

                def cacheCnt(mode: GridCacheMode) = {
                    cacheModes.get(mode) match {
                        case Some(cc) => cc.size
                        case _ => 0
                    }
                }

                def sessionsCnt(state: VisorTaskSessionState) = {
                    sesStates.get(state) match {
                        case Some(ss) => ss.size
                        case _ => abs(0)
                    }
                }

                if (VisorGuiModel.cindy.isConnected) {
                    hostLb.setBigNumber(hosts.size)
                    nodesLb.setBigNumber(nodesCnt)
                    cpusLb.setBigNumber(cpus)
                    topAgeLb.setValueAndTip(age, ageTip)
                    topUptimeLb.setValueAndTip(avgUpTime, avgUpTimeTip)
                    cpuCurrLb.setPercentPositive(curCpu, 2)
                    cpuAvgLb.setPercentPositive(avgCpu, 2)
                    cpuGcLb.setPercentPositive(gcCpu, 2)
                    heapUsedLb.setMemory(heapUsed)
                    heapFreeLb.setPercentPositive(if (heapMax > 0) (heapMax - heapUsed) * 100.0 / heapMax else -1, 2)
                    heapCommittedLb.setMemory(heapCommitted)
                    ggfsModePrimaryLb.setBigNumber(ggfsCnt(PRIMARY))
                    ggfsModeProxyLb.setBigNumber(ggfsCnt(PROXY))
                    ggfsModeDualSyncLb.setBigNumber(ggfsCnt(DUAL_SYNC))
                    ggfsModeDualAsyncLb.setBigNumber(ggfsCnt(DUAL_ASYNC))
                    ggfsTotalLb.setMemory(ggfsTotal)
                    ggfsUsedLb.setMemory(ggfsUsed)
                    ggfsFreeLb.setPercentPositive(if (ggfsTotal > 0) (ggfsTotal - ggfsUsed) * 100.0 / ggfsTotal else -1, 2)
                    cachesPartitionedLb.setBigNumber(cacheCnt(PARTITIONED))
                    cachesReplicatedLb.setBigNumber(cacheCnt(REPLICATED))
                    cachesLocLb.setBigNumber(cacheCnt(LOCAL))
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

                    setBorder(
                        VisorTheme.titledBorder(xmlElementToString(
                            <html>{title} (last update: <b>{VisorFormat.hms(VisorGuiModel.cindy.lastUpdate)}</b>)</html>)
                        )
                    )

                    if (telemetry) {
                        val triggerStates = VisorGuiModel.cindy.telemetryTriggers.map((t) => t._1 -> t._2.getState())

                        val minNodes = triggerStates(TT_MIN_NODES_COUNT)
                        val maxNodes = triggerStates(TT_MAX_NODES_COUNT)

                        val ns =
                            if (minNodes == STATE_RED || maxNodes == STATE_RED)
                                STATE_RED
                            else if (minNodes == STATE_GRACE || maxNodes == STATE_GRACE)
                                STATE_GRACE
                            else if (minNodes == STATE_WHITE && maxNodes == STATE_WHITE)
                                STATE_WHITE
                            else
                                STATE_GREEN

                        VisorGuiUtils.eventQueue {
                            nodesLb.setBorder(VisorTheme.TELEMETRY_BORDERS(ns))
                            heapUsedLb.setBorder(VisorTheme.TELEMETRY_BORDERS(triggerStates(TT_USED_HEAP)))
                            cpuCurrLb.setBorder(VisorTheme.TELEMETRY_BORDERS(triggerStates(TT_CPU_LOAD)))
                            cpuGcLb.setBorder(VisorTheme.TELEMETRY_BORDERS(triggerStates(TT_CPU_LOAD)))
                            ggfsFreeLb.setBorder(VisorTheme.TELEMETRY_BORDERS(triggerStates(TT_GGFS_FREE_SPACE)))
                            sesFailedLb.setBorder(VisorTheme.TELEMETRY_BORDERS(triggerStates(TT_TASKS_FAILED)))
                            sesTimedOutLb.setBorder(VisorTheme.TELEMETRY_BORDERS(triggerStates(TT_TASKS_TIMEDOUT)))
                        }
                    }
                }
                else {
                    valueLabels.foreach(_.na())

                    if (telemetry)
                        telemetryLbls.foreach((x) => x.setBorder(VisorTheme.TELEMETRY_BORDERS(STATE_WHITE)))
                }
            }
        }
    }
}

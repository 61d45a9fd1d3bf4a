package org.renvano.visor.gui.model.data

import java.io.File

import org.apache.ignite.cache.CacheMode
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.utils.VisorDebug
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import VisorGuiUtils._
import org.renvano.visor.gui.pref._
import VisorTelemetryState._
import VisorFormat._

import scala.xml.{Elem, Unparsed, Utility}

/**
 * Thrown when telemetry script/executable or its work folder is not found.
 */
class VisorTelemetryTriggerScriptFileNotFoundException(msg: String) extends Exception(msg)

/** Companion object with alerts names. */
object VisorTelemetryTrigger {
    val TT_MIN_NODES_CNT = "MinNodesCount"
    val TT_MAX_NODES_CNT = "MaxNodesCount"
    val TT_USED_HEAP = "UsedHeap"
    val TT_CPU_LOAD = "CpuLoad"
    val TT_CPU_GC_LOAD = "CpuGcLoad"
    val TT_TASKS_FAILED = "TasksFailed"
    val TT_TASKS_JOB_CANCELLED = "TasksJobCancelled"
    val TT_TASKS_TIMEDOUT = "TasksTimedout"
    val TT_CACHE_MISSES = "CacheMisses"
    val TT_CACHE_ROLLBACKS = "CacheRollbacks"
    val TT_CACHE_DEVIATION = "CacheDeviation"
    val TT_IGFS_FREE_SPACE = "IgfsFreeSpace"

    /**
      * Execute OS command to start script or executable.
      *
      * @param showConsole If `true` then try to show console window (have effect on Windows).
      * @param script Script file path.
      * @param workFolder Optional working folder path.
      * @param alertName Alert name parameter to pass to script.
      * @param alertValue Current alert value parameter to pass to script.
      * @param boundaryValue Configured boundary value parameter to pass to script.
      */
    def executeScript(
        showConsole: Boolean,
        script: String,
        workFolder: String,
        alertName: String,
        alertValue: Any,
        boundaryValue: String
    ): Unit = {
        val scriptFile = new File(script)

        if (scriptFile.exists()) {
            val scriptFolder = workFolder.trim() match {
                case f if f.nonEmpty =>
                    val folder = new File(f)

                    if (!folder.exists())
                        throw new VisorTelemetryTriggerScriptFileNotFoundException("Work folder not found: " + f)

                    folder

                case _ => scriptFile.getParentFile
            }

            val alertValueStr = alertValue match {
                case null => "n/a"
                case x: Int => number(x)
                case x: Long => number(x)
                case x: Double => number(x)

                case x => x.toString
            }

            if (showConsole)
                openInConsole(scriptFolder, script, alertName, alertValueStr, boundaryValue)
            else
                VisorGuiUtils.startProcess(Some(scriptFolder), Seq(script, alertName, alertValueStr, boundaryValue))
        }
        else
            throw new VisorTelemetryTriggerScriptFileNotFoundException("Script/executable not found: " + script)

    }
}

/**
 * Descriptor for telemetry trigger.
 */
abstract class VisorTelemetryTrigger(
    val displayName: String,
    prefName: String,
    val alertName: String,
    tipTemplate: Elem,
    val description: Elem,
    val dfltVal: Int,
    val min: Int,
    val max: Int,
    val step: Int,
    val units: String = "") {
    /** Whether trigger should be checked. */
    @volatile private var active: Boolean = VisorPreferences.triggerActive(prefName)

    /** Global flag on whether telemetry is enabled or not. */
    @volatile private var enabled: Boolean = VisorPreferences.telemetryEnabled

    /** Trigger threshold value. */
    @volatile protected var value: Int = VisorPreferences.triggerValue(prefName).getOrElse(dfltVal)

    /** Trigger grace period. */
    @volatile private var grace: Int = VisorPreferences.triggerGracePeriod(prefName)

    /** Current alert state. */
    @volatile private var state: VisorTelemetryState = STATE_WHITE

    /** Timestamp of last violation. */
    private var lastCheck: Long = -1

    /**
      * @return `True` if this trigger should be checked.
      */
    def isActive: Boolean = active

    /**
      * @param a New trigger active flag.
      */
    def setActive(a: Boolean): VisorTelemetryState = {
        if (active != a) {
            active = a

            VisorPreferences.triggerActive(prefName, a)

            reset()
        }
        else
            state
    }

    /**
      * @return Global telemetry enabling flag.
      */
    def isEnabled: Boolean = enabled

    /**
      * @param e New global telemetry enabling flag.
      */
    def setEnabled(e: Boolean): VisorTelemetryState = {
        if (enabled != e) {
            enabled = e

            reset()
        }
        else
            state
    }

    /**
      * @return Threshold value.
      */
    def getValue: Int = value

    /**
      * @param v New threshold value.
      */
    def setValue(v: Int): VisorTelemetryState = {
        if (value != v) {
            value = v

            VisorPreferences.triggerValue(prefName, v)

            reset()
        }
        else
            state
    }

    /**
      * @param g New threshold grace period.
      */
    def setGrace(g: Int): VisorTelemetryState = {
        if (grace != g) {
            grace = g

            VisorPreferences.triggerGracePeriod(prefName, g)

            reset()
        }
        else
            state
    }

    /**
     * Resets trigger.
     */
    def reset(): VisorTelemetryState = {
        lastCheck = -1

        state = STATE_WHITE

        state
    }

    /**
      * @return Get current state.
      */
    def getState: VisorTelemetryState = state

    /**
     * Checks trigger condition.
     *
     * @return Alert value and message if trigger condition fulfilled, `None` otherwise.
     */
    protected def check(): Option[(AnyVal, String)]

    /**
     * Return number as percent string.
     * @param v Double value to format.
     */
    protected def percent(v: Double): String = percentPlain(v)

    /**
     * Escape name and put it in quotes to show in GUI.
     * @param v Name to show.
     */
    protected def name(v: String): String = "\"" + Utility.escape(escapeName(v)) + "\""

    /**
     * Update telemetry trigger state.
     *
      * @return Warning message.
     */
    def update(): Option[String] = {
        var msg: Option[String] = None

        if (active && enabled) {
            if (state == STATE_RED)
                return None

            check() match {
                case Some((alertValue, m)) =>
                    val now = System.currentTimeMillis()

                    if (lastCheck < 0)
                        lastCheck = now

                    if (now - lastCheck <= grace * 1000)
                        state = STATE_GRACE
                    else {
                        state = STATE_RED

                        msg = Some(m)

                        val html = <html>{Unparsed(m)}</html>

                        VisorLogger.wtf(m, html = html)

                        val tsPref = VisorPreferences.telemetryScript

                        if (tsPref.enabled) {
                            try {
                                VisorTelemetryTrigger.executeScript(
                                    showConsole = false,
                                    tsPref.scriptFile,
                                    tsPref.workFolder,
                                    alertName,
                                    alertValue,
                                    value.toString
                                )
                            }
                            catch {
                                case e: VisorTelemetryTriggerScriptFileNotFoundException =>
                                    VisorLogger.omg("Telemetry: Visor failed to execute script/executable on trigger alarm. " + e.getMessage, e)

                                case e: Throwable =>
                                    VisorLogger.omg("Telemetry: Visor failed to execute script/executable on trigger alarm.", e)
                            }
                        }
                    }

                case None =>
                    lastCheck = -1

                    state = STATE_GREEN
            }
        }

        msg
    }

    /**
     * Gets tooltip for this trigger.
     */
    def getTooltip: String = xmlElementToString(tipTemplate).format(
        number(value)
    )
}

/**
 * Trigger on nodes count.
 */
class VisorTelemetryMinNodesCountTrigger extends VisorTelemetryTrigger(
    "Min:",
    "nodes.min",
    "GRID_MIN_NODES_COUNT",
    <html>
        Nodes Count Should Be <b>Not Less Than %s</b><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>minimum nodes count</b> in grid.</span>,
    2,
    1,
    10000,
    1) {
    override protected def check(): Option[(AnyVal, String)] = {
        val sz = VisorGuiModel.cindy.nodes.size

        if (sz < value)
            Some((sz, "Telemetry: nodes count " + sz + " is less than " + value))
        else
            None
    }
}

/**
 * Trigger on nodes count.
 */
class VisorTelemetryMaxNodesCountTrigger extends VisorTelemetryTrigger(
    "Max:",
    "nodes.max",
    "GRID_MAX_NODES_COUNT",
    <html>
        Nodes Count Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum nodes count</b> in grid.</span>,
    10,
    1,
    10000,
    1) {
    override protected def check(): Option[(AnyVal, String)] = {
        val sz = VisorGuiModel.cindy.nodes.size

        if (sz > value)
            Some((sz, "Telemetry: nodes count " + sz + " is more than " + value))
        else
            None
    }
}

/**
 * Trigger on used heap.
 */
class VisorTelemetryUsedHeapTrigger extends VisorTelemetryTrigger(
    "Used Heap:",
    "used.heap",
    "HEAP_USED",
    <html>
        Maximum Heap Usage Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum heap usage %</b> on grid nodes.</span>,
    90,
    1,
    100,
    1,
    "{%:sb}") {
    override protected def check(): Option[(AnyVal, String)] = {
        val nodes = VisorGuiModel.cindy.nodes

        val heapUsed = (n: VisorNode) => n.metrics.heapMemoryUsed * 100.0 / n.metrics.heapMemoryMaximum

        nodes.find(heapUsed(_) > value) match {
            case Some(n) =>
                val nhu = heapUsed(n)
                val nid = VisorGuiUtils.shortUUID(n.id)

                Some((nhu, "Telemetry: heap usage " + percent(nhu) + " on node " + nid +
                    " is more than " + percent(value)))

            case None => None
        }
    }
}

/**
 * Trigger on CPU load.
 */
class VisorTelemetryCpuLoadTrigger extends VisorTelemetryTrigger(
    "CPU Load:",
    "cpu.load",
    "CPU_LOAD",
    <html>
        Maximum CPU Load Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum CPU load %</b> on grid nodes.</span>,
    95,
    1,
    100,
    1,
    "{%:sb}") {
    override protected def check(): Option[(AnyVal, String)] = {
        val cpuLoad = (n: VisorNode) => n.metrics.curCpuLoad * 100

        VisorGuiModel.cindy.nodes.find(cpuLoad(_) > value) match {
            case Some(n) =>
                val ncpl = cpuLoad(n)
                val nid = VisorGuiUtils.shortUUID(n.id)

                Some((ncpl, "Telemetry: CPU load " + percent(ncpl) + " on node " + nid +
                    " is more than " + percent(value)))

            case None => None
        }
    }
}

/**
 * Trigger on GC load.
 */
class VisorTelemetryCpuGcLoadTrigger extends VisorTelemetryTrigger(
    "GC Load:",
    "gc.load",
    "GC_CPU_LOAD",
    <html>
        Maximum GC Load Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum GC CPU load %</b> on grid nodes.</span>,
    5,
    1,
    100,
    1,
    "{%:sb}") {
    override protected def check(): Option[(AnyVal, String)] = {
        val gcLoad = (n: VisorNode) => n.metrics.curGcCpuLoad * 100

        VisorGuiModel.cindy.nodes.find(gcLoad(_) > value) match {
            case Some(n) =>
                val ngcl = gcLoad(n)
                val nid = VisorGuiUtils.shortUUID(n.id)

                Some((ngcl, "Telemetry: GC load " + percent(ngcl) + " on node " + nid +
                    " is more than " + percent(value)))

            case None => None
        }
    }
}

/**
 * Trigger on tasks failed count.
 */
class VisorTelemetryTasksFailedTrigger extends VisorTelemetryTrigger(
    "Failed:",
    "tasks.failed",
    "NUMBER_OF_FAILED_TASKS",
    <html>
        Number Of Failed Tasks Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum number of failed tasks</b> in grid.</span>,
    10,
    1,
    1000,
    1) {
    override protected def check(): Option[(AnyVal, String)] = {
        val failures = VisorGuiModel.cindy.sessions.count(s => s.state == VisorTaskSessionState.FAILED)

        if (failures > value)
            Some((failures, "Telemetry: number of failed tasks " + failures + " is more than " + value))
        else
            None
    }
}

/**
 * Trigger on cancelled jobs count.
 */
class VisorTelemetryTasksJobCancelledTrigger extends VisorTelemetryTrigger(
    "Cancelled:",
    "tasks.jobs.cancelled",
    "NUMBER_OF_CANCELLED_JOBS",
    <html>
        Number Of Cancelled Jobs Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum number of cancelled jobs</b> in grid.</span>,
    10,
    1,
    1000,
    1) {
    override protected def check(): Option[(AnyVal, String)] = {
        val cancels = VisorGuiModel.cindy.sessions.map(s => s.cancels()).sum

        if (cancels > value)
            Some((cancels, "Telemetry: number of cancelled jobs " + cancels + " is more than " + value))
        else
            None
    }
}

/**
 * Trigger on tasks timed out count.
 */
class VisorTelemetryTasksTimedoutTrigger extends VisorTelemetryTrigger(
    "Timed out:",
    "tasks.timedout",
    "NUMBER_OF_TIMEDOUT_TASKS",
    <html>
        Number Of Timed Out Tasks Should Be <b>Not More Than %s</b><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum number of timed out tasks</b> in grid.</span>,
    10,
    1,
    1000,
    1) {
    override protected def check(): Option[(AnyVal, String)] = {
        val timedout = VisorGuiModel.cindy.sessions.count(s => s.state == VisorTaskSessionState.TIMEDOUT)

        if (timedout > value)
            Some((timedout, "Telemetry: number of timed out tasks " + timedout + " is more than " + value))
        else
            None
    }
}

/**
 * Trigger on caches partitions deviation.
 */
class VisorTelemetryCacheDeviationTrigger extends VisorTelemetryTrigger(
    "Deviation:",
    "cache.parts.deviation",
    "CACHE_PARTITIONS_DEVIATION",
    <html>
        Maximum Cache Partitions Deviation Should Be <b>Not More Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>maximum caches partitions deviation %</b> in grid.</span>,
    10,
    1,
    100,
    1,
    "{%:sb}") {
    override protected def check(): Option[(AnyVal, String)] = {
        var res: Option[(AnyVal, String)] = None

        VisorGuiModel.cindy.cacheNamesCurrent.find(cacheName => {
            val dev = VisorGuiModel.cindy.cacheNodes(cacheName).filter(_._2.mode == CacheMode.PARTITIONED) match {
                case cacheNodes if cacheNodes.nonEmpty =>
                    try {
                        val cache = cacheNodes.head._2

                        val partsPerNode = cache.partitions.toDouble / cacheNodes.size

                        val parts = VisorGuiModel.cindy.partitions(cacheName)

                        if (parts.nonEmpty)
                            parts.values.map(cacheParts => math.abs((cacheParts.getPrimary.size - partsPerNode) * 100.0 / partsPerNode)).max
                        else
                            0.0
                    }
                    catch {
                        case e: Throwable =>
                            VisorDebug.logStackTrace("Visor failed to collect partitions for cache: " + escapeName(cacheName), e)

                            0.0
                    }
                case _ => 0.0
            }

            if (dev > value) {
                val pd = percent(dev)
                val pv = percent(value)
                val cn = name(cacheName)

                res = Some((dev, "Telemetry: cache partitions deviation " + pd + " for cache " + cn + " is more than " + pv))

                true
            }
            else
                false
        })

        res
    }
}

/**
 * Trigger on IGFS space available.
 */
class VisorTelemetryIgfsFreeSpaceTrigger extends VisorTelemetryTrigger(
    "Free Space:",
    "igfs.free.space",
    "IGFS_FREE_SPACE",
    <html>
        Minimum IGFS Free Space Should Be <b>Not Less Than %s</b><font size="-3">%%</font><br/>
        <range/>
    </html>,
    <span>This trigger will check <b>minimum IGFS free space %</b> in grid.</span>,
    10,
    1,
    100,
    1,
    "{%:sb}") {
    override protected def check(): Option[(AnyVal, String)] = {
        var res: Option[(AnyVal, String)] = None

        VisorGuiModel.cindy.igfss.values.find(igfs => {
            val m = igfs.getMetrics

            val free = m.getFreeSpaceSize * 100.0 / m.getTotalSpaceSize

            if (free < value) {
                val pf = percent(free)
                val pv = percent(value)
                val gn = name(igfs.getName)

                res = Some((free, "Telemetry: IGFS free space " + pf + " for IGFS " + gn + " is less than " + pv))

                true
            }
            else
                false
        })

        res
    }
}

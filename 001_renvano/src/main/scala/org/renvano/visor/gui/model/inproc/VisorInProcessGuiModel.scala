package org.renvano.visor.gui.model.inproc

import org.jetbrains.annotations.Nullable
import org.renvano.visor.visor
import java.awt.Desktop
import java.awt.event.ActionEvent
import javax.swing.Action
import org.renvano.grid._
import org.renvano.grid.events._
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.GridKernal
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.nodeconfig._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.utils.{VisorCircularBuffer, VisorDebug}
import java.net.{InetAddress, URI}
import java.util.{Collection, Locale, Timer, TimerTask, UUID}
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.{AtomicLong, AtomicStampedReference}
import org.renvano.grid.lang.{GridFunc, GridOutClosure, GridCallable}
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.typedef.X
import org.renvano.grid.events.GridEventType._
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.scalar.scalar._
import java.io.File
import java.lang.management.ThreadInfo
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import org.renvano.grid.util.future.GridFinishedFuture
import scala.collection.JavaConversions._
import scala.collection.immutable
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.Random
import scala.util.control.Breaks._
import VisorInProcessGuiModel._

/**
 * Visor in-process model constants.
 */
object VisorInProcessGuiModel {
    /** Visor version. */
    final val VISOR_VER = "streaming-1.0b"

    /** Visor build. */
    final val VISOR_BUILD = "19062013"

    /** Visor release date in `ddMMyyyy` format. */
    final val VISOR_RELEASE_DATE = "19062013"

    /** Visor copyright. */
    final val VISOR_COPYRIGHT = "2013 Copyright (C) Example Vendor"

    /** Throttle for new version notification in milliseconds. */
    final private val NEW_VERSION_THROTTLE = 60 * 60 * 1000
}

/**
 * Maintains in-process model of remote monitored grid.
 */
class VisorInProcessGuiModel extends VisorGuiModel {
    /** Map of listeners change listeners per event type. */
    @volatile private[this] var lsnrMap: Map[VisorUpdateSource.Value, Map[AnyRef, List[VisorUpdateSource.Value => Unit]]] = Map(
        VisorUpdateSource.EVENTS -> Map.empty[AnyRef, List[VisorUpdateSource.Value => Unit]],
        VisorUpdateSource.TOP -> Map.empty[AnyRef, List[VisorUpdateSource.Value => Unit]]
    )

    /**
     * Current topology: nodes in order of discovery, hosts, nodes by ID and node IDs.
     */
    @volatile private[this] var top: (IndexedSeq[VisorNode], IndexedSeq[VisorHost], Map[UUID, VisorNode], IndexedSeq[UUID]) =
        (IndexedSeq.empty, IndexedSeq.empty, Map.empty, IndexedSeq.empty)

    /** Cached tasks model. */
    @volatile @Nullable private[this] var cachedTasks: IndexedSeq[VisorTask] = null

    /** Current licenses. */
    @volatile private[this] var licMap = Map.empty[UUID, VisorLicense]

    /** Node configurations cache. */
    private[this] val cfgMap = new ConcurrentHashMap[UUID, VisorNodeConfig]()

    /** Visor license. */
    @volatile @Nullable private[this] var visorLic: VisorLicense = null

    /** Map from node ID to visible caches on it. */
    @volatile private[this] var cacheMap = Map.empty[UUID, Seq[VisorCache]]

    /** Recent cache history fetched from nodes, by node. */
    @volatile private[this] var cacheHistByNode = Map.empty[UUID, VisorCircularBuffer[(Long, Seq[VisorCache])]]

    /** Recent cache history fetched from nodes, by time. */
    private[this] val cacheHistByTime = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])](MAX_HIST)

    /** Map from node ID to visible GGFS on it. */
    @volatile private[this] var ggfsMap = Map.empty[UUID, Seq[VisorGgfs]]

    /** Discovered GGFS. */
    @volatile private[this] var ggfsSeq = Seq.empty[VisorGgfs]

    /** GGFS metrics from most recent grid data fetch. */
    @volatile private[this] var ggfsLast = None: Option[(Long, Seq[VisorGgfs])]

    /** Recent GGFS history fetched from nodes. */
    private[this] val ggfsHistByTime = VisorCircularBuffer[(Long, Seq[VisorGgfs])](MAX_HIST)

    /** Recent streamers history fetched from nodes. */
    @volatile private[this] var streamersHist = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorStreamer]])](MAX_HIST)

    /** Streamers from most recent grid data fetch. */
    @volatile private[this] var streamersLast = (-1L, Map.empty[UUID, Seq[VisorStreamer]])

    /** Recent events gathered from nodes. */
    private[this] val evtBuf = VisorCircularBuffer[VisorEvent](MAX_EVTS)

    /** Recent task events gathered from nodes. */
    private[this] val taskEvtBuf = VisorCircularBuffer[VisorEvent](MAX_TASK_EVTS)

    /**
     * Recent node metrics history fetched from nodes.
     * Latest value is at the beginning of the list.
     */
    @volatile private[this] var histByTime = List.empty[(Long, Map[UUID, VisorNodeMetrics])]

    /**
     * Recent node metrics history by node fetched from nodes.
     * Latest value is at the beginning of the list.
     */
    @volatile private[this] var histByNode = Map.empty[UUID, List[(Long, VisorNodeMetrics)]]

    /** Refresh rate in milliseconds. */
    @volatile private[this] var freq = VisorPreferences.getRefreshFreq

    /** Events throttle interval. */
    @volatile private[this] var evtThrottle = VisorPreferences.getEventsThrottle

    /** Whether model is connected to grid. */
    @volatile private[this] var isConVal = false

    /** Total number of CPUs on all hosts. */
    @volatile private[this] var cpusVal = 0

    /** Path to configuration file. */
    @volatile private[this] var cfgPathVal: Option[String] = None

    /** Grid uptime. */
    @volatile private[this] var uptimeVal: Option[Long] = None

    /** Grid name. */
    @volatile private[this] var gridNameVal: Option[String] = None

    /** Timestamp of last model update. */
    @volatile private[this] var lastUpdVal = System.currentTimeMillis()

    /** Average CPU load in percents. */
    @volatile private[this] var avgCpuLoadPctVal = 0.0

    /** Average free heap in percents. */
    @volatile private[this] var avgFreeHeapPctVal = 0.0

    /** Average uptime. */
    @volatile private[this] var avgUpTimeVal = 0L

    /** Cached latest available version. */
    @volatile private[this] var latestVer: Option[String] = None

    /** Last time new version notification was shown. */
    @volatile private[this] var newVerLastTime = 0L

    /** Map of available telemetry triggers. */
    private[this] val triggers: Map[String, VisorTelemetryTrigger] = Map(
        VisorTelemetryTrigger.TT_MIN_NODES_COUNT ->  new VisorTelemetryMinNodesCountTrigger(this),
        VisorTelemetryTrigger.TT_MAX_NODES_COUNT ->  new VisorTelemetryMaxNodesCountTrigger(this),
        VisorTelemetryTrigger.TT_CACHE_MISSES -> new VisorTelemetryCacheMissesTrigger(this),
        VisorTelemetryTrigger.TT_CACHE_ROLLBACKS -> new VisorTelemetryCacheRollbacksTrigger(this),
        VisorTelemetryTrigger.TT_USED_HEAP -> new VisorTelemetryUsedHeapTrigger(this),
        VisorTelemetryTrigger.TT_CPU_LOAD ->  new VisorTelemetryCpuLoadTrigger(this),
        VisorTelemetryTrigger.TT_CPU_GC_LOAD -> new VisorTelemetryCpuGcLoadTrigger(this),
        VisorTelemetryTrigger.TT_TASKS_FAILED -> new VisorTelemetryTasksFailedTrigger(this),
        VisorTelemetryTrigger.TT_TASKS_JOB_CANCELLED -> new VisorTelemetryTasksJobCancelledTrigger(this),
        VisorTelemetryTrigger.TT_TASKS_TIMEDOUT -> new VisorTelemetryTasksTimedoutTrigger(this),
        VisorTelemetryTrigger.TT_CACHE_DEVIATION -> new VisorTelemetryCacheDeviationTrigger(this),
        VisorTelemetryTrigger.TT_GGFS_FREE_SPACE -> new VisorTelemetryGgfsFreeSpaceTrigger(this)
    )

    /** Events ID generator. */
    private val evtIdGen = new AtomicLong()

    /** Timer. */
    private[this] val timer = new Timer()

    /**
     * Predicate that filters out events by task name.
     *
     * @param e Grid event to check.
     * @return `True` if events should be kept, `false` - otherwise.
     */
    private def isManagedEvent(e: GridEvent) =
        // Task and job events from Visor's own tasks or from internal tasks are filtered out, and
        // every other event is kept.
        e match {
            case te: GridTaskEvent => !U.isVisorTask(te.taskName) && !U.isInternalTask(te.taskName)
            case je: GridJobEvent => !U.isVisorTask(je.taskName) && !U.isInternalTask(je.taskName)
            case _ => true
        }

    /** Actual refresh task implementation. */
    private class RefreshTask extends TimerTask {
        /** Task initialization latch. */
        private[this] val latch = new CountDownLatch(1)

        /** CountDownLatch to stop run() method if task is running. */
        private[this] val guard = new AtomicStampedReference[CountDownLatch](null, 0)

        /**
         * Extracts `macs` node attribute.
         *
         * @param e Node discovery event.
         * @return Node unique ID based on MACs address.
         */
        private[this] def macs(e: GridDiscoveryEvent): immutable.IndexedSeq[String] =
            // MACs are split on commas, trimmed and sorted, so the same set listed in another
            // order or with spaces gives an equal sequence: "b, a" becomes ("a", "b").
            e.shadow().attribute[String]("org.renvano.macs").split("[,]").toIndexedSeq.map(_.trim()).sorted

        /**
         * Updates node metrics history, CPU count and topology.
         *
         * @param metrics Collected metrics.
         * @param hostMap Collected hosts map.
         * @param nodeSeq Collected nodes.
         * @param nodeMap Collected nodes map.
         */
        private def updateHistoryCpuAndTopology(
            metrics: Map[UUID, VisorNodeMetrics],
            hostMap: Map[String, VisorHost],
            nodeSeq: IndexedSeq[VisorNode],
            nodeMap: Map[UUID, VisorNode]
        ) {
            // History is newest first and capped at MAX_HIST. Once full, the oldest (last)
            // snapshot is dropped as the new one is prepended, so the length stays at MAX_HIST.
            val newHist = (lastUpdVal, metrics)

            if (histByTime.size == MAX_HIST)
                histByTime = newHist +: histByTime.init
            else
                histByTime = newHist +: histByTime

            val hostSeq = hostMap.values.toIndexedSeq

            // Hosts are keyed by MAC attribute, so CPUs are counted once per host, not per node.
            // Two hosts with 4 and 8 CPUs give 12 even if the first host runs three nodes.
            cpusVal = (0 /: hostSeq)((s, h) => h.cpus + s)
            // Replaced as one tuple so readers of nodes, hosts, nodesById and nodeIds always see
            // the same snapshot.
            top = (nodeSeq, hostSeq, nodeMap, nodeSeq.map(_.id))
        }

        /**
         * Refresh task run method.
         */
        @impl def run() {
            // Protect current run with latch.
            val guardLatch = new CountDownLatch(1)

            do {
                // Guard stamp protocol: 0 with a null reference means idle, 1 with this run's
                // latch means running, and -1 means awaitCompletion has cancelled the task for
                // good. Once the stamp is -1, run() returns without doing any work.
                val stamp = guard.getStamp

                // Stamp -1 means that task was cancelled.
                if (stamp == -1)
                    // Returning here skips the finally block, so the init latch stays closed until
                    // cancel() releases it.
                    return

                // Timer runs its tasks on a single thread, so a run never overlaps itself. The
                // loop repeats only when a concurrent awaitCompletion changes the stamp, and the
                // next pass then sees -1 and returns.
                assert(stamp == 0)
            }
            while (!guard.compareAndSet(null, guardLatch, 0, 1))

            var hostMap = Map.empty[String, VisorHost]
            var nodeSeq = IndexedSeq.empty[VisorNode]
            var nodeMap = Map.empty[UUID, VisorNode]

            var newEvts = false
            var clearCachedTasks = false

            /**
             * Sets average metrics.
             *
             * @param avgCpuLoad Average CPU load in percent.
             * @param avgFreeHeap Average "free heap" in percent.
             * @param avgUpTime Average uptime.
             */
            def setAverages(avgCpuLoad: Double, avgFreeHeap: Double, avgUpTime: Long) {
                avgCpuLoadPctVal = avgCpuLoad
                avgFreeHeapPctVal = avgFreeHeap
                avgUpTimeVal = avgUpTime
            }

            def processEvent(e: GridEvent) {
                assert(e != null)

                val tstamp = e.timestamp
                // Defaults to the reporting node. Discovery events overwrite it with the node that
                // joined, left, failed, was segmented or reconnected.
                var nid: UUID = e.nodeId
                var evtKind: VisorEventKind.VisorEventKind = null
                var msg: String = null
                val autoId = evtIdGen.incrementAndGet()
                var evtMacs: IndexedSeq[String] = null
                // Only flagged events enter the visible event buffer. Task and job events go to
                // the task buffer whether or not they are flagged.
                var logEvt = false

                def initJobEvent(kind: VisorEventKind.VisorEventKind, verb: String) {
                    assert(kind != null)
                    assert(verb != null)

                    val je = e.asInstanceOf[GridJobEvent]

                    evtKind = kind
                    msg = "Job " + verb + ": originator " + nodeId(je.taskNodeId) +
                        ", " + nodeId(je.nodeId) +
                        ", " + jobId(je.jobId) +
                        ", " + taskId(je.taskName) +
                        ", " + sessionId(je.taskSessionId)
                }

                def initTaskEvent(kind: VisorEventKind.VisorEventKind, verb: String) {
                    assert(kind != null)
                    assert(verb != null)

                    val te = e.asInstanceOf[GridTaskEvent]

                    evtKind = kind
                    msg = "Task " + verb + ": " + nodeId(te.nodeId()) + ", " + taskId(te.taskName) +
                        ", " + sessionId(te.taskSessionId)
                }

                e.`type` match {
                    // Discovery events.
                    case EVT_NODE_JOINED =>
                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.eventNodeId
                        evtMacs = macs(e2)
                        msg = "Node joined: " + nodeId(e2.eventNodeId) +
                            ", " + addressIp(GridFunc.first(e2.shadow.internalAddresses))

                        // The configuration is fetched asynchronously. The notice fires only when
                        // the joining node has a cache with a non-zero partitioned preload delay,
                        // and a null result is ignored.
                        for (future <- nodeConfigAsync(e2.eventNodeId())) {
                            future.listenAsync(toInClosure((f: GridFuture[VisorNodeConfig]) => {
                                val res = f.get()

                                if (res != null && res.caches.exists(_.preloadPartitionedDelay != 0)) {
                                    VisorLogger.fyi("Some caches on node "  + nodeId(nid) +
                                        " are configured with delayed preloading. " +
                                        "Keys will be rebalanced once preloading happens.", nid)
                                }
                            }))
                        }

                        logEvt = true

                    case EVT_NODE_LEFT =>
                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                        evtKind = VisorEventKind.WTF
                        nid = e2.eventNodeId
                        evtMacs = macs(e2)
                        msg = "Node left: " + nodeId(e2.eventNodeId) +
                            ", " + addressIp(GridFunc.first(e2.shadow.internalAddresses))

                        // A departed node's license, cached configuration and task events are
                        // purged. The task model is also invalidated so tasks() rebuilds without
                        // that node.
                        licMap = licMap - e2.eventNodeId

                        cfgMap.remove(e2.eventNodeId)

                        taskEvtBuf.mutex.synchronized {
                            taskEvtBuf.removeAll((evt: VisorEvent) => evt.nodeId == e2.eventNodeId)

                            clearCachedTasks = true
                        }

                        logEvt = true

                    case EVT_NODE_FAILED =>
                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                        evtKind = VisorEventKind.OMG
                        nid = e2.eventNodeId
                        evtMacs = macs(e2)
                        msg = "Node failed: " + nodeId(e2.eventNodeId) +
                            ", " + addressIp(GridFunc.first(e2.shadow.internalAddresses))

                        // Same purge as for a node that left.
                        licMap = licMap - e2.eventNodeId

                        cfgMap.remove(e2.eventNodeId)

                        taskEvtBuf.mutex.synchronized {
                            taskEvtBuf.removeAll((evt: VisorEvent) => evt.nodeId == e2.eventNodeId)

                            clearCachedTasks = true
                        }

                        logEvt = true

                    case EVT_NODE_SEGMENTED =>
                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                        // Unlike leaving or failing, segmentation keeps the node's license,
                        // configuration and task events.
                        evtKind = VisorEventKind.OMG
                        nid = e2.eventNodeId
                        evtMacs = macs(e2)
                        msg = "Node segmented: " + nodeId(e2.eventNodeId) +
                            ", " + addressIp(GridFunc.first(e2.shadow.internalAddresses))

                        logEvt = true

                    case EVT_NODE_RECONNECTED =>
                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.eventNodeId
                        evtMacs = macs(e2)
                        msg = "Node reconnected: " + nodeId(e2.eventNodeId) +
                            ", " + addressIp(GridFunc.first(e2.shadow.internalAddresses))

                        logEvt = true

                    // Task events.
                    case EVT_TASK_STARTED =>
                        initTaskEvent(VisorEventKind.FYI, "started")

                    case EVT_TASK_FINISHED =>
                        initTaskEvent(VisorEventKind.FYI, "finished")

                    case EVT_TASK_FAILED =>
                        initTaskEvent(VisorEventKind.OMG, "failed")

                        logEvt = true

                    case EVT_TASK_TIMEDOUT =>
                        initTaskEvent(VisorEventKind.WTF, "timed out")

                        logEvt = true

                    case EVT_TASK_SESSION_ATTR_SET =>
                        initTaskEvent(VisorEventKind.FYI, "session attributes set")

                    case EVT_TASK_REDUCED =>
                        initTaskEvent(VisorEventKind.FYI, "reduced")

                    // Deployment events.
                    case EVT_CLASS_DEPLOY_FAILED =>
                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                        evtKind = VisorEventKind.OMG
                        nid = e2.nodeId()
                        msg = "Class deploy fail: " + nodeId(e2.nodeId()) +
                            ", class=" + e2.alias()

                        logEvt = true

                    case EVT_TASK_DEPLOYED =>
                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.nodeId()
                        msg = "Task deployed: " + nodeId(e2.nodeId()) + ", " + taskId(e2.alias())

                    case EVT_TASK_UNDEPLOYED =>
                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.nodeId()
                        msg = "Task undeployed: " +  nodeId(e2.nodeId()) + ", " + taskId(e2.alias())

                    case EVT_TASK_DEPLOY_FAILED =>
                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                        evtKind = VisorEventKind.OMG
                        nid = e2.nodeId()
                        msg = "Task deploy fail: " + nodeId(e2.nodeId()) + ", " + taskId(e2.alias())

                        logEvt = true

                    // Job events.
                    case EVT_JOB_MAPPED =>
                        initJobEvent(VisorEventKind.FYI, "mapped")

                    case EVT_JOB_RESULTED =>
                        initJobEvent(VisorEventKind.FYI, "resulted")

                    case EVT_JOB_FAILED_OVER =>
                        initJobEvent(VisorEventKind.FYI, "failed over")

                    case EVT_JOB_STARTED =>
                        initJobEvent(VisorEventKind.FYI, "started")

                    case EVT_JOB_FINISHED =>
                        initJobEvent(VisorEventKind.FYI, "finished")

                    case EVT_JOB_TIMEDOUT =>
                        initJobEvent(VisorEventKind.WTF, "timed out")

                    case EVT_JOB_REJECTED =>
                        initJobEvent(VisorEventKind.WTF, "rejected")

                    case EVT_JOB_FAILED =>
                        initJobEvent(VisorEventKind.OMG, "failed")

                    case EVT_JOB_QUEUED =>
                        initJobEvent(VisorEventKind.FYI, "queued")

                    case EVT_JOB_CANCELLED =>
                        initJobEvent(VisorEventKind.WTF, "canceled")

                    // Cache events.
                    case EVT_CACHE_PRELOAD_STARTED =>
                        val e2 = e.asInstanceOf[GridCachePreloadingEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.nodeId()
                        msg = "Cache preloader started: " + cacheId(e2.cacheName()) + ", " + nodeId(e2.nodeId())

                    case EVT_CACHE_PRELOAD_STOPPED =>
                        val e2 = e.asInstanceOf[GridCachePreloadingEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.nodeId()
                        msg = "Cache preloader stopped: " + cacheId(e2.cacheName()) + ", " + nodeId(e2.nodeId())

                    // License events.
                    case 108 =>
                        val e2 = e.asInstanceOf[GridLicenseEvent]

                        evtKind = VisorEventKind.OMG
                        nid = e2.nodeId()
                        msg = "Visor license violation: " + licenseId(e2.licenseId()) + ", " + nodeId(e2.nodeId())

                        logEvt = true

                    case 109 =>
                        val e2 = e.asInstanceOf[GridLicenseEvent]

                        evtKind = VisorEventKind.FYI
                        nid = e2.nodeId()
                        msg = "Visor license cleared: " + licenseId(e2.licenseId()) + ", " + nodeId(e2.nodeId())

                        logEvt = true

                    case 110 =>
                        val e2 = e.asInstanceOf[GridLicenseEvent]

                        evtKind = VisorEventKind.OMG
                        nid = e2.nodeId()
                        msg = "Visor license grace/burst period expired: " + licenseId(e2.licenseId()) +
                            ", " + nodeId(e2.nodeId())

                        logEvt = true

                    // Log event.
                    case 115 =>
                        evtKind = VisorEventKind.OMG
                        msg = e.message

                        logEvt = true

                    case _ =>
                        assert(assertion = false, "Unexpected event: " + e)
                }

                val evt = new VisorEventImpl(
                    e,
                    tstamp,
                    autoId,
                    msg,
                    null,
                    Map.empty,
                    evtKind,
                    nid,
                    evtMacs,
                    null
                )

                if (logEvt)
                    evtBuf += evt

                // Every task or job event invalidates the task model, whether or not it was
                // logged.
                e match {
                    case _: GridTaskEvent | _: GridJobEvent =>
                        clearCachedTasks = true

                        taskEvtBuf.mutex.synchronized {
                            taskEvtBuf += evt
                        }

                    case _ =>
                }
            }

            try {
                val g = visor.grid

                isConVal = visor.isConnected

                cfgPathVal = Option(visor.configPath)

                gridNameVal = if (g == null) None else Some(g.name)

                val uptime = visor.uptime

                // An uptime of -1 means unknown and becomes None.
                uptimeVal = if (uptime == -1) None else Some(uptime)

                lastUpdVal = System.currentTimeMillis

                var metrics = Map.empty[UUID, VisorNodeMetrics]

                // No-op if grid is not defined.
                if (g == null) {
                    // Without a grid, averages and topology are reset, yet an empty metrics
                    // snapshot is still prepended to history. History thus keeps gaining one entry
                    // per refresh while disconnected.
                    setAverages(0d, 0d, 0)

                    updateHistoryCpuAndTopology(metrics, hostMap, nodeSeq, nodeMap)
                }
                else {
                    visorLic = new VisorLicenseImpl(g.license)

                    var m: GridProjectionMetrics = null

                    try {
                        m = g.projectionMetrics

                        // Free heap as a percentage of the average maximum: maximum 1000 and used
                        // 250 give 750 * 100 / 1000 = 75.
                        val freeHeap = (m.getAverageHeapMemoryMaximum - m.getAverageHeapMemoryUsed) * 100 /
                            m.getAverageHeapMemoryMaximum

                        // CPU load arrives as a fraction and is scaled to percent, so 0.35 becomes
                        // 35.
                        setAverages(m.getAverageCpuLoad * 100, freeHeap, m.getAverageUpTime.toLong)
                    }
                    // Ignore grid cannot calculate metrics.
                    catch {
                        // Thrown when the projection has no nodes. Averages fall back to zero
                        // instead of aborting the refresh.
                        case ege: GridEmptyProjectionException =>
                            setAverages(0d, 0d, 0)
                    }

                    // Update node shadows.
                    for (gridNode <- g.nodes()) {
                        val macsValue = gridNode.attribute[String]("org.renvano.macs")

                        assert(macsValue != null)

                        // Nodes with the same MAC attribute string share one host object, built
                        // from the first such node.
                        val host = hostMap.get(macsValue) match {
                            case None =>
                                val h = new VisorHostImpl(gridNode)

                                hostMap += macsValue -> h

                                h
                            case Some(h) => h
                        }

                        val node = new VisorNodeImpl(gridNode, host)

                        nodeSeq = nodeSeq :+ node

                        nodeMap += node.id -> node

                        metrics += node.id -> node.metrics

                        // Create grid node snapshot for history.
                        val t = (lastUpdVal, node.metrics)

                        // Per-node history follows the same newest-first MAX_HIST cap, and a new
                        // node starts with a single entry.
                        histByNode = histByNode.get(node.id) match {
                            case None =>
                                // New node - add it to history.
                                histByNode + (node.id -> List(t))
                            case Some(list) =>
                                if (list.size == MAX_HIST)
                                    histByNode + (node.id -> (t +: list.init))
                                else
                                    histByNode + (node.id -> (t +: list))
                        }
                    }

                    // Update hosts information.
                    nodeSeq.foreach(n => n.host.asInstanceOf[VisorHostImpl].linkNode(n))

                    // Topology is published only after every node has been linked to its host.
                    updateHistoryCpuAndTopology(metrics, hostMap, nodeSeq, nodeMap)

                    // Collect data from nodes.
                    val data = DataCollector.collectAll(g)

                    // When nothing is collected, licenses, caches, GGFS, streamers and events keep
                    // their previous values. Only topology and metrics are refreshed.
                    if (!data.isEmpty) {
                        licMap = data.licences

                        cacheMap = data.caches

                        ggfsMap = data.ggfss

                        // Rates need a previous fetch, and -1 marks that there is none. The first
                        // fetch after construction stores counters without computing rates.
                        if (streamersLast._1 != -1L) {
                            // Elapsed time is in whole seconds. Under one second it is 0 and rates
                            // are left as reported, which avoids dividing by zero.
                            val timeDiff = (lastUpdVal - streamersLast._1) / 1000

                            for (t <- data.streamers) {
                                val prev = streamersLast._2.get(t._1)

                                if (prev.isDefined) {
                                    // Streamers and their stages are matched to the previous fetch
                                    // by position. Each node must therefore report them in the
                                    // same count and order, as the asserts require.
                                    val streamersIt = prev.get.iterator

                                    for (s <- t._2) {
                                        assert(streamersIt.hasNext)

                                        val stagesIt = streamersIt.next().stages.iterator

                                        for (st <- s.stages) {
                                            assert(stagesIt.hasNext)

                                            val prevSt = stagesIt.next()

                                            if (timeDiff > 0) {
                                                // Per-second rate from counter deltas: executed 500
                                                // then 800 with 3000 ms between fetches gives
                                                // timeDiff 3 and throughput 100. Metrics are updated
                                                // in place, before this fetch's snapshot is stored
                                                // in history.
                                                st.metrics.asInstanceOf[VisorStreamerStageMetricsImpl].throughput =
                                                    (st.metrics.executed - prevSt.metrics.executed) / timeDiff

                                                st.metrics.asInstanceOf[VisorStreamerStageMetricsImpl].failuresFreq =
                                                    (st.metrics.failures - prevSt.metrics.failures) / timeDiff.toInt
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        val streamers = (lastUpdVal, data.streamers)

                        streamersLast = streamers

                        streamersHist.mutex.synchronized {
                            streamersHist += streamers
                        }

                        // GGFS instances with the same name on different nodes merge into one
                        // entry, and the resulting sequence is sorted by name.
                        ggfsSeq = ggfsMap.values.flatten.groupBy(_.name).map(gg => {
                                val name = gg._1

                                val sz = gg._2.size

                                if (sz == 0)
                                    new VisorGgfsImpl(name, GridGgfsMode.PRIMARY, VisorGgfsMetricsImpl.DFLT_METRICS, None)
                                else {
                                    // Space, file-handle, block and byte counters are summed
                                    // across nodes. Directory and file counts are also summed here
                                    // but divided by the node count below.
                                    val m = gg._2.map(_.metrics).foldLeft((0L, 0L, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L))((sum, m) => {
                                        (
                                            sum._1 + m.totalSpaceSize,
                                            sum._2 + m.usedSpaceSize,
                                            sum._3 + m.directoriesCount,
                                            sum._4 + m.filesCount,
                                            sum._5 + m.filesOpenedForRead,
                                            sum._6 + m.filesOpenedForWrite,
                                            sum._7 + m.blocksRead,
                                            sum._8 + m.blocksReadRemote,
                                            sum._9 + m.blocksWrite,
                                            sum._10 + m.blocksWriteRemote,
                                            sum._11 + m.bytesRead,
                                            sum._12 + m.bytesReadTime,
                                            sum._13 + m.bytesWrite,
                                            sum._14 + m.bytesWriteTime
                                            )
                                    })

                                    // Keeps the last defined endpoint in iteration order, and is
                                    // None only when no node reports one.
                                    val tcpEndpoint: Option[(String, Int)] =
                                        gg._2.map(_.tcpEndpoint).foldLeft(None: Option[(String, Int)])((sum, v) => {
                                            if (v.isDefined) v else sum
                                        })

                                    // The mode comes from the first node's instance. Directory and
                                    // file counts are averaged with integer division: three nodes
                                    // reporting 10, 10 and 11 files give 31 / 3 = 10.
                                    new VisorGgfsImpl(
                                        name,
                                        gg._2.head.mode,
                                        new VisorGgfsMetricsImpl(
                                            m._1,
                                            m._2,
                                            m._3 / sz,
                                            m._4 / sz,
                                            m._5,
                                            m._6,
                                            m._7,
                                            m._8,
                                            m._9,
                                            m._10,
                                            m._11,
                                            m._12,
                                            m._13,
                                            m._14
                                        ),
                                        tcpEndpoint
                                    )
                                }
                            }).toSeq.sortBy(_.name)

                        // Cache snapshots for history.
                        val cacheMapHist = cacheMap.map((x) => (x._1, x._2.map(_.history)))

                        // Each refresh adds one history entry that holds every node's cache
                        // snapshot under the same timestamp.
                        val item = (lastUpdVal, cacheMapHist)

                        cacheHistByTime.mutex.synchronized {
                            cacheHistByTime += item
                        }

                        // For each node add caches snapshot to its history.
                        for ((nid, caches) <- cacheMapHist) {
                            val cacheItem = (lastUpdVal, caches)

                            // A node's first snapshot creates its buffer by replacing the whole
                            // map. Later snapshots are appended to the existing buffer under its
                            // mutex.
                            cacheHistByNode.get(nid) match {
                                case None =>
                                    cacheHistByNode += nid ->
                                        (VisorCircularBuffer[(Long, Seq[VisorCache])](MAX_HIST) += cacheItem)

                                case Some(circle) =>
                                    circle.mutex.synchronized {
                                        circle += cacheItem
                                    }
                            }
                        }

                        val ggfsItem = (lastUpdVal, ggfsSeq)

                        ggfsHistByTime.mutex.synchronized {
                            ggfsHistByTime += ggfsItem
                        }

                        ggfsLast = Some(ggfsItem)

                        // Update events model.
                        val evts = data.events.filter(isManagedEvent)

                        if (evts.nonEmpty)
                            newEvts = true

                        evtBuf.mutex.synchronized {
                            // Events are processed oldest first, so the buffers, which append, keep
                            // them in time order and drop the oldest when full. The event buffer
                            // mutex is held for the whole batch, and the task buffer mutex is taken
                            // inside it. Lock order is therefore event buffer, then task buffer.
                            evts.sortBy(_.timestamp).foreach(processEvent)
                        }
                    }

                    // A notice is shown when newVerLastTime is 0. Once more than
                    // NEW_VERSION_THROTTLE (60 * 60 * 1000 = 3,600,000 ms) has passed since that
                    // notice, the stamp resets and the next refresh shows the notice again.
                    latestVersion.foreach(lv =>
                        if (!lv.equalsIgnoreCase(version)) {
                            // Inform about new version at most once per throttle interval.
                            if (newVerLastTime == 0) {
                                newVerLastTime = lastUpdVal

                                VisorLogger.fyi(
                                    "New version '" + lv + "' is available. " +
                                    "Click {www.visor-vendor.example:u} to open in your browser.",
                                    hyperlinks = Map(
                                        "www.visor-vendor.example" -> VisorAction(act = (_: ActionEvent) =>
                                            Desktop.getDesktop.browse(new URI("http://www.visor-vendor.example"))
                                        )
                                    )
                                )
                            }
                            else if (lastUpdVal - newVerLastTime > NEW_VERSION_THROTTLE)
                                newVerLastTime = 0
                        }
                    )
                }

                // Done once after the whole batch, under the same mutex tasks() uses, so its next
                // call rebuilds from the updated buffer.
                if (clearCachedTasks) {
                    taskEvtBuf.mutex.synchronized {
                        cachedTasks = null
                    }
                }

                // Topology listeners are notified on every refresh, and event listeners only when
                // the batch held new managed events.
                notifyListeners(VisorUpdateSource.TOP)

                if (newEvts)
                    notifyListeners(VisorUpdateSource.EVENTS)

                // Triggers are evaluated after the model for this refresh is fully updated.
                for (t <- triggers.values)
                    t.update()

                // Runs for every node on every refresh. Configurations already in cfgMap come back
                // as a finished future; otherwise a fetch starts.
                for (n <- nodes) {
                    for (future <- nodeConfigAsync(n.id)) {
                        future.listenAsync(toInClosure((f: GridFuture[VisorNodeConfig]) => {
                            val nodeCfg = f.get

                            nodeCfg.spisConfiguration.discoverySpi._2.toMap.get("heartbeatFrequency") match {
                                case Some(nodeFreq) =>
                                    // Warns when the discovery heartbeat period is longer than the
                                    // refresh period, for example a 5000 ms heartbeat against a
                                    // 3000 ms refresh.
                                    if (nodeFreq.asInstanceOf[Long] > refreshFreq) {
                                        VisorLogger.wtf(
                                            ("Node %s heartbeat frequency %,dms is lower (longer) " +
                                                "than Visor update frequency %,dms").format(
                                                nodeId(n.id),
                                                nodeFreq,
                                                refreshFreq
                                            ), n.id
                                        )
                                    }
                                case _ =>
                                // No-op.
                            }

                            // Check GGFS data caches configuration.
                            val cachesCfgs = nodeCfg.caches

                            for (cfg <- nodeCfg.ggfss) {
                                cachesCfgs.find(cacheCfg => cacheCfg.name == cfg.dataCacheName) match {
                                    case Some(cacheCfg) =>
                                        // Warns when a GGFS data cache is partitioned with at
                                        // least one backup.
                                        if (cacheCfg.mode == "PARTITIONED" &&
                                            cacheCfg.affinityPartitionedBackups.exists(_ > 0))
                                            VisorLogger.wtf(
                                                ("Node %s GGFS data cache %s configured " +
                                                    "with backups which may significantly slow down file write operations " +
                                                    "(consider setting backup count to 0)"
                                                ).format(nodeId(n.id), cacheId(cfg.dataCacheName)), n.id
                                            )

                                    case _ =>
                                    // No-op.
                                }
                            }
                        }))
                    }
                }
            }
            catch {
                // Swallowed without logging. Any other exception is logged, and the next scheduled
                // run proceeds as usual.
                case _: IllegalStateException =>
                // No-op.

                case e: Exception =>
                    VisorLogger.omg("Internal system error.", e)
            }
            finally {
                // Free latch.
                latch.countDown()

                // Opened before the guard is reset so awaitCompletion can wake. Whichever wins,
                // its CAS or the reset below, the stamp ends at 0 or -1 and is never left at 1.
                // The init latch above opens after every run whatever its outcome, so awaitInit
                // returns after the first attempt, even a failed one.
                guardLatch.countDown()

                // Clear guard unless task was cancelled.
                guard.compareAndSet(guardLatch, null, 1, 0)
            }
        }

        /** Init method will be blocked while first fetch had not finished. */
        def awaitInit(t: Long) {
            assert(t >= 0)

            // A zero timeout waits without limit. A positive timeout returns silently when it
            // expires, even if no fetch has completed.
            if (t > 0)
                latch.await(t, TimeUnit.MILLISECONDS)
            else
                latch.await()
        }

        /**
         * Cancels this timer task.
         *
         * @return `true` if this task is scheduled for one-time execution and
         *         has not yet run, or this task is scheduled for repeated execution.
         *         Returns `false` if the task was scheduled for one-time execution
         *         and has already run, or if the task was never scheduled, or if
         *         the task was already cancelled.
         */
        @impl override def cancel(): Boolean = {
            // Releases awaitInit waiters even when the task is cancelled before its first run or
            // is skipped by a -1 stamp.
            latch.countDown()

            super.cancel()
        }

        /**
         * Waits for task completion.
         */
        def awaitCompletion() {
            var runLatch: CountDownLatch = null

            do {
                runLatch = guard.getReference

                if (runLatch != null)
                    runLatch.await()

                // Stamp -1 means task was cancelled.
            }
            // Waits out an in-flight run, then moves the stamp to -1 from idle (null, 0) or from
            // the run just awaited (latch, 1). If a new run took the guard in between, the CAS
            // fails and the loop waits for that run too.
            while (guard.getStamp != -1 && !guard.compareAndSet(runLatch, null, if (runLatch == null) 0 else 1, -1))
        }
    }

    /** Actual refresh task. */
    @volatile private var refreshTask: RefreshTask = null

    /** Starts scheduling. */
    refreshAt(freq)

    /**
     * Sets refresh frequency for sampling thread.
     *
     * @param freq Delay time of the model reload after this function is called.
     */
    @impl def refreshAt(freq: Long) {
        // Must be positive, since Timer.schedule rejects a non-positive period. A new frequency
        // restarts refreshing with an immediate run.
        assert(freq > 0)

        this.freq = freq

        refreshNow()
    }

    /**
     * Sets events throttle interval. Events with same message that come
     * within this interval are throttled.
     *
     * @param throttle Throttle interval.
     */
    @impl def eventsThrottle(throttle: Long) {
        assert(throttle > 0)

        evtThrottle = throttle
    }

    /**
     * Refresh current model now.
     */
    @impl def refreshNow() {
        // Held so that concurrent callers leave exactly one scheduled task. The old task is
        // cancelled without waiting; Timer's single thread finishes any in-flight run of it before
        // the new task first runs.
        timer.synchronized {
            if (refreshTask != null)
                refreshTask.cancel()

            refreshTask = new RefreshTask()

            // A delay of 0 starts the first run right away, then every freq milliseconds.
            timer.schedule(refreshTask, 0, freq)
        }
    }

    /**
     * Stop model update.
     */
    @impl def stop() {
        // Drop last event listenable keys.
        lsnrMap = Map[VisorUpdateSource.Value, Map[AnyRef, List[VisorUpdateSource.Value => Unit]]](
            VisorUpdateSource.EVENTS -> Map.empty[AnyRef, List[VisorUpdateSource.Value => Unit]],
            VisorUpdateSource.TOP -> Map.empty[AnyRef, List[VisorUpdateSource.Value => Unit]]
        )

        // Listeners are dropped first so a run still in progress notifies nobody.
        stopTimer()
    }

    /**
     * Stops timer and waits for current refresh task to complete.
     */
    private def stopTimer() {
        var task: RefreshTask = null

        timer.synchronized {
            if (refreshTask != null) {
                refreshTask.cancel()

                task = refreshTask

                refreshTask = null
            }
        }

        // Waiting happens outside the timer lock so refreshNow callers are not blocked by a long
        // run.
        if (task != null)
            task.awaitCompletion()
    }

    @impl def init() {
        // Stop timer and wait for current refresh to stop.
        stopTimer()

        // The timer is already stopped, so no run can repopulate state while it is cleared.
        // Listeners see the empty model before refreshNow starts fetching again.
        top = (IndexedSeq.empty, IndexedSeq.empty, Map.empty, IndexedSeq.empty)

        taskEvtBuf.mutex.synchronized {
            cachedTasks = null

            taskEvtBuf.clear()
        }

        evtBuf.mutex.synchronized {
            evtBuf.clear()
        }

        licMap = Map.empty
        cacheMap = Map.empty
        cacheHistByNode = Map.empty

        cacheHistByTime.mutex.synchronized {
            cacheHistByTime.clear()
        }

        ggfsMap = Map.empty
        ggfsSeq = Seq.empty
        ggfsLast = None

        ggfsHistByTime.mutex.synchronized {
            ggfsHistByTime.clear()
        }

        histByTime = List.empty
        histByNode = Map.empty

        cfgMap.clear()

        visorLic = null

        isConVal = false
        cpusVal = 0
        cfgPathVal = None
        uptimeVal = None
        gridNameVal = None

        avgCpuLoadPctVal = 0.0
        avgFreeHeapPctVal = 0.0
        avgUpTimeVal = 0L

        streamersHist.mutex.synchronized {
            streamersHist.clear()
        }

        // Clear recent events for all listeners
        notifyListeners(VisorUpdateSource.EVENTS)
        notifyListeners(VisorUpdateSource.TOP)

        // Refresh model immediately.
        refreshNow()
    }

    /**
     * Checks whether node with given ID is the local Visor node.
     *
     * @param nid Node ID.
     * @return `True` if node is the local Visor node.
     */
    @impl def isVisorNode(nid: UUID) = {
        assert(nid != null)

        val g = visor.grid

        // False when disconnected.
        g != null && g.localNode.id() == nid
    }

    /**
     * This method will be blocked until first fetch will be finished.
     *
     * @param time Maximum time to wait in milliseconds. If 0, will wait indefinitely until first fetch completes.
     */
    @impl def awaitFirstRefresh(time: Long) {
        // Read once into a local because refreshNow and stop replace the field. After stop it is
        // null and the assert fires.
        val task = refreshTask

        assert(task != null, "VisorLicense task has not been initialized yet.")

        task.awaitInit(time)
    }

    /**
     * Gets sequence of nodes.
     */
    @impl def nodes: IndexedSeq[VisorNode] = {
        top._1
    }

    /**
     * Gets sequence of hosts.
     */
    @impl def hosts: IndexedSeq[VisorHost] = {
        top._2
    }

    /**
     * Gets map from node ID to node.
     */
    @impl def nodesById: Map[UUID, VisorNode] = {
        top._3
    }

    /**
     * Gets sequence of node IDs.
     */
    @impl def nodeIds: IndexedSeq[UUID] = {
        top._4
    }

    /** `True` as this model is based on Visor instance. */
    @impl val isVisorBased = true

    /** Visor version this model belongs to. */
    @impl val version = VISOR_VER

    /** Visor build. */
    @impl val build = VISOR_BUILD

    /** Release date of this Visor. */
    @impl val release = new SimpleDateFormat("ddMMyyyy", Locale.US).parse(VISOR_RELEASE_DATE)

    /** Visor copyright. */
    @impl val copyright = VISOR_COPYRIGHT

    /**
     * Gets tasks model.
     */
    @impl def tasks: IndexedSeq[VisorTask] = {
        // Rebuilt lazily under the task buffer mutex and cached until a refresh with task or job
        // events, a node departure or init resets it to null.
        taskEvtBuf.mutex.synchronized {
            if (cachedTasks == null) {
                // Membership is judged against the topology at build time, not at the time each
                // event occurred.
                val knownNodes = top._3

                var sesMap = Map.empty[GridUuid, VisorTaskSessionImpl] // Sessions map.
                var tasksMap = Map.empty[String, (String, mutable.Set[VisorTaskSession])] // Temporary tasks map.

                // Gets existing session or creates a new one.
                def getSession(id: GridUuid, taskName: String, taskClassName: String): VisorTaskSessionImpl = {
                    assert(id != null)
                    assert(taskName != null)

                    // A session is created once per session ID, and the task and class names from
                    // the first event seen win.
                    sesMap.get(id).getOrElse {
                        val ses = VisorTaskSessionImpl(id, taskName, taskClassName)

                        sesMap += id -> ses

                        ses
                    }
                }

                // Gets existing sessions set of the task or creates a new one.
                def getSessions(taskName: String, clsName: String): mutable.Set[VisorTaskSession] = {
                    assert(taskName != null)

                    // A task keeps the class name from its first event.
                    tasksMap.get(taskName).getOrElse {
                        val set = mutable.Set.empty[VisorTaskSession]

                        tasksMap += taskName -> (clsName, set)

                        (clsName, set)
                    }._2
                }

                // Update sessions and tasks models.
                for (e <- taskEvtBuf) {
                    e.source match {
                        case taskEvt: GridTaskEvent =>
                            val ses = getSession(taskEvt.taskSessionId, taskEvt.taskName, taskEvt.taskClassName)

                            getSessions(taskEvt.taskName, taskEvt.taskClassName) += ses

                            ses.nodeIds += taskEvt.nodeId

                            // The session span widens to cover every event timestamp seen for it.
                            ses.startTs = math.min(ses.startTs, taskEvt.timestamp)
                            ses.endTs = math.max(ses.endTs, taskEvt.timestamp)

                            // Task started on unknown node - special processing.
                            if (taskEvt.`type` == EVT_TASK_STARTED && !knownNodes.contains(taskEvt.nodeId)) {
                                if (ses.state == VisorTaskSessionState.STARTED)
                                    ses.state = VisorTaskSessionState.UNDEFINED

                                ses.originalNodeId = taskEvt.nodeId
                            }
                            // Normal events processing.
                            else {
                                ses.events = ses.events :+ taskEvt

                                taskEvt.`type` match {
                                    case EVT_TASK_STARTED =>
                                        // A start moves only UNDEFINED to STARTED and leaves any
                                        // later state alone.
                                        if (ses.state == VisorTaskSessionState.UNDEFINED)
                                            ses.state = VisorTaskSessionState.STARTED

                                        ses.originalNodeId = taskEvt.nodeId

                                    case EVT_TASK_FINISHED =>
                                        // A finish overrides UNDEFINED or STARTED, never FAILED or
                                        // TIMEDOUT.
                                        if (ses.state == VisorTaskSessionState.UNDEFINED)
                                            ses.state = VisorTaskSessionState.FINISHED
                                        else if (ses.state == VisorTaskSessionState.STARTED)
                                            ses.state = VisorTaskSessionState.FINISHED

                                        ses.originalNodeId = taskEvt.nodeId

                                    case EVT_TASK_FAILED =>
                                        // A failure replaces only UNDEFINED or STARTED, so a
                                        // session already FINISHED stays finished.
                                        if (ses.state == VisorTaskSessionState.UNDEFINED ||
                                            ses.state == VisorTaskSessionState.STARTED) {
                                            ses.state = VisorTaskSessionState.FAILED
                                        }

                                    case EVT_TASK_TIMEDOUT =>
                                        // A timeout overrides any state.
                                        ses.state = VisorTaskSessionState.TIMEDOUT

                                    case EVT_TASK_SESSION_ATTR_SET | EVT_TASK_REDUCED =>
                                    // No-op.

                                    case _ =>
                                        assert(assertion = false, "Unexpected event: " + taskEvt)
                                }
                            }

                        case jobEvt: GridJobEvent =>
                            val ses = getSession(jobEvt.taskSessionId, jobEvt.taskName, jobEvt.taskClassName)

                            getSessions(jobEvt.taskName, jobEvt.taskClassName) += ses

                            jobEvt.`type` match {
                                // These four outcomes mark the node as failed for the session. The
                                // node is added to nodeIds in every case.
                                case EVT_JOB_TIMEDOUT | EVT_JOB_FAILED | EVT_JOB_REJECTED | EVT_JOB_CANCELLED =>
                                    ses.failedNodeIds += jobEvt.nodeId
                                case _ =>
                            }

                            ses.nodeIds += jobEvt.nodeId

                            ses.startTs = math.min(ses.startTs, jobEvt.timestamp)
                            ses.endTs = math.max(ses.endTs, jobEvt.timestamp)

                            // Ignore job started events from unknown nodes.
                            if (jobEvt.`type` != EVT_JOB_STARTED || knownNodes.contains(jobEvt.nodeId)) {
                                ses.events = ses.events :+ jobEvt
                            }

                        case _ =>
                        // No-op.
                    }
                }

                val tasksBuf = new ArrayBuffer[VisorTaskImpl](tasksMap.size)

                // Create tasks models.
                for ((k, (cls, v)) <- tasksMap)
                    tasksBuf += new VisorTaskImpl(k, cls, v.toArray)

                // Task order follows map iteration and is unspecified.
                cachedTasks = tasksBuf.toIndexedSeq
            }

            cachedTasks
        }
    }

    @impl def sessions: IndexedSeq[VisorTaskSession] = {
        // Built from tasks(), so this call triggers a rebuild when the task model is stale.
        tasks.map(_.sessions).flatten
    }

    /**
     * Gets average CPU load in percents.
     */
    @impl def avgCpuLoadPct = avgCpuLoadPctVal

    /**
     * Gets "free heap" percentage.
     */
    @impl def avgFreeHeapPct = avgFreeHeapPctVal

    /**
     * Gets average up time.
     */
    @impl def avgUpTime = avgUpTimeVal

    /**
     * Recent events gathered from nodes.
     */
    @impl def events = evtBuf

    /**
     * Gets frequency of grid model update.
     */
    @impl def refreshFreq = freq

    /**
     * Recent node metrics history fetched from nodes.
     * Latest value is at the beginning of the list.
     */
    @impl def historyByTime = histByTime

    /**
     * Recent node metrics history by node fetched from nodes.
     * Latest value is at the beginning of the list.
     */
    @impl def historyByNode = histByNode

    /** Gets timestamp when model was updated last time. */
    @impl def lastUpdate = lastUpdVal

    /** Checks if model is connected to grid. */
    @impl def isConnected = isConVal

    /**
     * Returns path to configuration file or `None` if unknown or none path found.
     */
    @impl def configPath = cfgPathVal

    /**
     * Returns total number of CPUs on all hosts.
     */
    @impl def cpus = cpusVal

    /**
     * Gets uptime of the grid.
     */
    @impl def uptime = uptimeVal

    /**
     * Gets grid name.
     */
    @impl def gridName = gridNameVal

    /**
     * Gets current licenses.
     */
    @impl def licenses = licMap

    /**
     * Gets current caches map.
     */
    @impl def caches = cacheMap

    /**
     * Gets sequence of distinct cache names available in grid.
     */
    @impl def cacheNames: Seq[String] = {
        // Names are distinct, and their order is unspecified.
        cacheMap.values.flatten.map(_.name).toSet.toSeq
    }

    /**
     * Gets caches per node.
     *
     * @param cache Cache name to lookup.
     * @return Map of nodes to caches with given name.
     */
    @impl def cacheNodes(cache: String): Map[UUID, VisorCache] = {
        // Nodes without a cache of that name are left out.
        cacheMap.mapValues(_.find(c => c.name == cache).getOrElse(null)).filter(_._2 != null)
    }

    /**
     * Recent caches history fetched from nodes.
     */
    @impl def cacheHistoryByTime = cacheHistByTime

    /**
     * Recent caches history by node fetched from nodes.
     */
    @impl def cacheHistoryByNode = cacheHistByNode

    /**
     * Gets current GGFS.
     */
    @impl def allGgfs: Seq[(VisorGgfs, Set[UUID])] = {
        // Each aggregated GGFS is paired with the IDs of nodes that report an instance of that
        // name.
        ggfsSeq.map(g => g -> ggfsMap.filter(t => t._2.exists(_.name == g.name)).keySet)
    }

    /**
     * Gets nodes IDs on which GGFS with specified name were discovered.
     *
     * @param ggfsName GGFS name to lookup.
     */
    @impl def ggfsNodes(ggfsName: String): Seq[UUID] = {
        ggfsMap.filter(t => t._2.exists(_.name == ggfsName)).keySet.toSeq
    }

    /**
     * Recent GGFS history fetched from nodes.
     */
    @impl def ggfsHistoryByTime = ggfsHistByTime

    /**
     * GGFS metrics from most recent grid data fetch.
     *
     * @return Tuple where first item time when data were fetched and second data itself.
     */
    @impl def ggfsLastMetrics = ggfsLast

    /**
     * Asynchronously reset metrics for GGFS with specified name on specified node.
     *
     * @param nid Node id.
     * @param ggfsNames GGFS names to reset metrics for.
     */
    @impl def ggfsResetMetricsAsync(nid: UUID, ggfsNames: Seq[String]): GridFuture[_] = {
        val g = visor.grid

        // Returns null when disconnected, when the node is unknown, or when submission fails with
        // a logged GridException.
        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-ggfs-reset-metrics-task").
                            withResultClosure$(X.NO_FAILOVER).
                            runAsync(new GgfsResetMetrics(ggfsNames))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to reset GGFS metrics for node " + nodeId(node.id), e)
                    }

                case _ =>
                    //  No-op.
            }
        }

        null
    }

    /**
     * Asynchronously formats GGFS with specified name.
     *
     * @param ggfsName GGFS name.
     * @return `Option` with `Future` representing action and provide information about success or failure.
     *         If GGFS with specified name wasn't found, result will be `None`.
     */
    @impl def ggfsFormatAsync(ggfsName: String): Option[GridFuture[_]] = {
        // Runs on the first node that reports this GGFS. node() throws GridException if Visor is
        // disconnected or the node has left, so that case surfaces as an exception, not None.
        ggfsNodes(ggfsName).headOption match {
            case Some(nid) =>
                Option(node(nid)
                    .withName$("visor-format-ggfs-task")
                    .withResultClosure$(X.NO_FAILOVER)
                    .runAsync(new GgfsFormat(ggfsName)))

            case None =>
                None
        }
    }

    /**
     * Asynchronously clears the GGFS profiler logs.
     *
     * @param ggfsName Name of GGFS instance to clear logs for.
     * @param nid Node id where GGFS is configure.
     * @return `Option` with `Future` representing task execution and providing
     *         tuple (amount of deleted log files, count of profiler log files remains untouched),
     *         or `None` if node not found.
     */
    @impl def ggfsProfilerClearLogsAsync(ggfsName: String, nid: UUID): Option[GridFuture[(Int, Int)]] = {
        // None when disconnected or when the node is unknown.
        nodeOpt(nid) match {
            case Some(n) =>
                Option(n.withName$("visor-ggfs-profiler-clear-task")
                    .withResultClosure$(X.NO_FAILOVER)
                    .callAsync(new GgfsProfilerClear(ggfsName)))

            case None =>
                None
        }
    }

    /**
     * Synchronously grabs GGFS profiler events from all available nodes.
     *
     * @param ggfsName GGFS name to get profiler information for.
     * @param maxRows Maximum rows to retrieve.
     * @param sortCol Column to sort by.
     * @return List of GGFS profiler entries.
     */
    @impl def ggfsProfilerData(ggfsName: String, maxRows: Int, sortCol: Int): List[VisorGgfsProfilerEntry] = {
        assert(ggfsName != null)
        assert(maxRows > 0)
        // The column index must lie in 0..8.
        assert(sortCol >= 0 && sortCol <= 8)

        val g = visor.grid

        if (g != null) {
            // Nodes are grouped by host, and only the first node of each host is queried, so each
            // host's profiler logs are read once. IDs missing from the current topology are
            // dropped.
            val nodes = ggfsNodes(ggfsName)
                .flatMap(nodesById.get)
                .groupBy(_.host)  // Group by hosts.
                .values
                .map(_.head.id) // Pickup first node on each hosts.

            // Get profiler data from all nodes for GGFS.
            val futs = nodes.map(nid => {
                val node = g.node(nid)

                if (node != null) {
                    try
                        Some(
                            node.withName$("visor-get-ggfs-profiler-data")
                                .withResultClosure$(X.NO_FAILOVER)
                                .callAsync(new GgfsProfilerDataCollector(ggfsName, maxRows, sortCol))
                        )
                    catch {
                        // A node whose submission fails is logged and skipped, while the others
                        // still contribute.
                        case e: Exception =>
                            VisorLogger.omg("Failed to get profiler data from node: " + nodeId(nid), e)

                            None
                    }
                }
                else
                    None
            }).flatten

            // Blocks on every future, and an exception from get aborts the whole call. Entries for
            // the same path from different hosts are merged, then trimmed to maxRows.
            val result = futs.map(f => f.get).flatten
                .groupBy(_.path)
                .values
                .map(VisorGgfsProfiler.aggregateGgfsProfilerEntries)
                .toList

            VisorGgfsProfiler.takeMaxRows(result, maxRows)
        }
        else
            List.empty[VisorGgfsProfilerEntry]
    }

    /**
     * Gets Visor license descriptor or `null` if not defined.
     */
    @impl def visorLicense = visorLic

    /**
     * Gets node by ID.
     *
     * @param nid Node ID.
     */
    private def node(nid: UUID) = {
        assert(nid != null)

        val g = visor.grid

        // Throws instead of returning null, unlike nodeOpt.
        if (g == null)
            throw new GridException("Visor disconnected")

        val n = g.node(nid)

        if (n == null)
            throw new GridException("Node is gone: " + nid)

        n
    }

    /**
     * Gets node by ID.
     *
     * @param nid Node ID.
     */
    private def nodeOpt(nid: UUID): Option[GridRichNode] = {
        assert(nid != null)

        val g = visor.grid

        // A node missing from the grid becomes None.
        if (g == null) None else Option(g.node(nid))
    }

    /**
     * Uploads license on node with given ID.
     *
     * @param nid Node ID to upload license to.
     * @param licTxt License file content.
     * @return Future that upload license. Upon completion of this future
     *         user can check if license was successfully applied, and, if not, the
     *         reason of the problem.
     */
    @impl def uploadLicenseAsync(nid: UUID, licTxt: String): GridFuture[(UUID, GridLicenseException)] = {
        assert(licTxt != null)

        val g = visor.grid

        // When disconnected, cached licenses are cleared and null is returned. Null is also
        // returned when the node is unknown.
        if (g == null) {
            licMap = Map.empty

            return null
        }

        val n = g.node(nid)

        if (n == null)
            null
        else {
            n.withName$("visor-license-upload-task")
                .withResultClosure$(X.NO_FAILOVER)
                .callAsync(new GridCallable[(UUID, GridLicenseException)] {
                    @GridInstanceResource
                    private val grid: Grid = null

                    // Runs on the target node with that node's grid injected. Returns (license ID,
                    // null) on success, or (null, exception) when the node rejects the license
                    // text.
                    @impl def call(): (UUID, GridLicenseException) = {
                        val lic = grid.license

                        if (lic != null) {
                            try
                                grid.updateLicense(licTxt)
                            catch {
                                case e: GridLicenseException => return (null, e)
                            }
                        }

                        (grid.license.id, null)
                    }
                })
        }
    }

    /**
     * Gets sequence of most recently modified text files from given folder on given node that match `regex`.
     *
     * @param nid Node ID
     * @param folder The folder path (absolute or relative to RenvaNo home)
     * @param regex `regex` The regular expression to match against the file name
     * @param maxTotalSize Maximum total size of files.
     * @return The sequence of most recently modified files with their sizes.
     */
    @impl def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)] = {
        node(nid).withName$("visor-latest-text-files-task")
            .withResultClosure$(X.NO_FAILOVER)
            .call(new GridCallable[Seq[(String, Long)]] {
                @impl def call(): Seq[(String, Long)] = {
                    // Resolved on the target node, so a relative folder is relative to that node's
                    // RenvaNo home.
                    val url = U.resolveRenvaNoUrl(folder)

                    if (url == null)
                        throw new GridException("Log folder not found: " + folder)

                    val files = VisorFileReaderUtils.latestMatchingFiles(folder, regex, maxTotalSize)

                    var res = new ArrayBuffer[(String, Long)](files.size)

                    files.foreach(f => res += Pair(f.getAbsolutePath, f.length()))

                    res.toSeq
                }
            })
    }

    /**
     * Gets most recently modified text file from given folder on given node that matches the `regex`
     *
     * @param nid Node ID
     * @param folder The folder path (absolute or relative to RenvaNo home)
     * @param regex `regex` The regular expression to match against the file name
     * @return The most recently modified log file that matches regex
     */
    @impl def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)] = {
        node(nid).withName$("visor-latest-text-file-task")
            .withResultClosure$(X.NO_FAILOVER)
            .call(new GridCallable[Option[(String, Long)]] {
                @impl def call(): Option[(String, Long)] = {
                    val url = U.resolveRenvaNoUrl(folder)

                    if (url == null)
                        throw new GridException("Log folder not found: " + folder)

                    VisorFileReaderUtils.latestMatchingFile(folder, regex) match {
                        case Some(f) => Some((f.getPath, f.length()))
                        case None => None
                    }
                }
            })
    }

    /**
     * Gets tail of the log file.
     *
     * @param nid Node ID
     * @param path Absolute or relative path to the log file
     * @param bufSize The length of the tail. If file length is less then this
     *        numbers - the whole file will be processed.
     * @param charset Character set name.
     * @param markerPos The start position of the tail or `0` to start from the end of file.
     * @param lastMod Last known last modification time (optional).
     */
    @impl def logTailAsync(nid: UUID, path: String, bufSize: Int,
        charset: String, markerPos: Long, lastMod: Long): GridFuture[Option[VisorFileBlock]] = {
        node(nid).withName$("visor-log-tail-task")
            .withResultClosure$(X.NO_FAILOVER)
            .callAsync(new GridCallable[Option[VisorFileBlock]] {
                @impl def call(): Option[VisorFileBlock] = {
                    // Resolve path if provided path is an actual link to log file.
                    val url = U.resolveRenvaNoUrl(path)

                    // An unresolvable path yields a block with -1 markers instead of failing. A
                    // markerPos of 0 reads from the end of the file.
                    if (url == null)
                        Option(new VisorFileBlockImpl(Array.empty[Byte], -1, -1, -1, path))
                    else
                        VisorFileReaderUtils.readTailLines(bufSize, new File(url.toURI), charset,
                            markerPos, markerPos != 0, lastMod)
                }
            })
    }

    /**
     * Downloads file by requested path.
     *
     * @param nid Node ID
     * @param path Absolute or relative path to the log file
     * @param netBufSize Maximum block size to save in memory.
     * @param pos Offset in file.
     * @param len Length of block to read.
     */
    @impl def readFileBlock(nid: UUID, path: String, netBufSize: Int,
        pos: Long, len: Long): GridFuture[Option[VisorFileBlock]] = {
        node(nid).withName$("visor-read-file-block-task")
            .withResultClosure$(X.NO_FAILOVER)
            .callAsync(new GridCallable[Option[VisorFileBlock]] {
                @impl def call(): Option[VisorFileBlock] = {
                    // Resolve path if provided path is an actual link to log file.
                    val url = U.resolveRenvaNoUrl(path)

                    // Unlike logTailAsync, an unresolvable path fails the future here.
                    if (url == null)
                        throw new GridException("File path not found: " + path)

                    VisorFileReaderUtils.readBlock(netBufSize, new File(url.toURI), pos, len)
                }
            })
    }

    /**
     * Gets file properties.
     *
     * @param nid Node ID
     * @param folder Path to folder.
     * @param pattern File pattern.
     * @param isRegex File pattern to search in - regex or wildcard.
     * @return Optional tuple with file size, MIME type and detected encoding.
     */
    @impl def fileProperties(nid: UUID, folder: String,
        pattern: String, isRegex: Boolean): Option[(Long, String, String)] = {
        node(nid).withName$("visor-file-properties-task")
            .withResultClosure$(X.NO_FAILOVER)
            .call(new GridCallable[Option[(Long, String, String)]] {
                @impl def call(): Option[(Long, String, String)] = {
                    val url = U.resolveRenvaNoUrl(folder)

                    // An unresolved folder gives size -1 with no type or encoding. A missing file
                    // or a directory gives None.
                    if (url == null)
                        Some((-1L, null, null))
                    else if (isRegex) {
                        VisorFileReaderUtils.latestMatchingFile(folder, pattern) match {
                            case Some(file) =>
                                if (file.exists() && !file.isDirectory)
                                    Option((file.length, U.detectMimeType(file), U.detectEncoding(file, null)))
                                else
                                    None

                            case None =>
                                None
                        }
                    }
                    else {
                        val path = new File(new File(url.toURI), pattern)

                        if (path.exists() && !path.isDirectory)
                            Option((path.length, U.detectMimeType(path), U.detectEncoding(path, null)))
                        else
                            None
                    }
                }
            })
    }

    /**
     * Checks whether charset supported or not.
     *
     * @param nid Node ID
     * @param charsetName Charset name to check.
     */
    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        assert(charsetName != null)

        node(nid).withName$("visor-charset-supported-task")
            .withResultClosure$(X.NO_FAILOVER)
            .call(new GridCallable[Boolean] {
                @impl def call(): Boolean = {
                    // Checked in the target node's JVM, whose supported charsets may differ from
                    // the local one.
                    Charset.isSupported(charsetName)
                }
            })
    }

    @impl def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int): GridFuture[Collection[Seq[VisorLogSearchResult]]] = {
        val g = visor.grid

        if (g == null)
            throw new GridException("Visor disconnected")

        // Broadcast runs the callable once on each node of the projection, so the future yields
        // one result sequence per node.
        g.projectionForNodeIds(nids).withName$("visor-search-logs-task")
            .withResultClosure$(X.NO_FAILOVER)
            .callAsync(GridClosureCallMode.BROADCAST, Seq(new VisorSearchLogsCallable(searchStr, folder, limit)))
    }

    /**
     * Registers listener.
     *
     * @param grpKey Listeners group key.
     * @param src Event source for this listener.
     * @param f Listener.
     */
    @impl def register(grpKey: AnyRef, src: VisorUpdateSource.VisorUpdateSource, f: Listener) {
        assert(grpKey != null)
        assert(src != null)
        assert(f != null)

        this.synchronized {
            // Listener maps are immutable and replaced wholesale, so notifyListeners can iterate a
            // snapshot without locking.
            val cur = lsnrMap

            val map = cur(src)

            val map1: Map[AnyRef, List[VisorUpdateSource.Value => Unit]] =
                map.get(grpKey) match {
                    // New listeners are prepended, so within a group the latest one registered is
                    // called first.
                    case None => map + (grpKey -> (f :: Nil))
                    case Some(l) => map + (grpKey -> (f :: l))
                }

            lsnrMap = cur + (src -> map1)
        }
    }

    /**
     * Removes listeners associated with provided group key.
     *
     * @param grpKey Group to unregister.
     */
    @impl def unregister(grpKey: AnyRef) {
        /**
         * Removes specified listener from specified map of listeners.
         *
         * @param src Listener source.
         * @param key Group key to remove.
         */
        def removeFrom(src: VisorUpdateSource.VisorUpdateSource, key: AnyRef) {
            assert(src != null)

            this.synchronized {
                val map = lsnrMap(src)

                // Removing a key that is absent leaves the map unchanged.
                lsnrMap = lsnrMap + (src -> (map - key))
            }
        }

        assert(grpKey != null)

        // Remove listeners from map.
        removeFrom(VisorUpdateSource.EVENTS, grpKey)
        removeFrom(VisorUpdateSource.TOP, grpKey)
    }

    /**
     * Pings node.
     *
     * @param nid Node ID to ping.
     * @return `True` if node replied within this method timeout.
     */
    @impl def pingNode(nid: UUID): Boolean = {
        assert(nid != null)

        val grid = visor.grid

        if (grid != null) {
            val ok = grid.pingNode(nid)

            if (VisorDebug.DEBUG_MODEL) {
                val now = System.currentTimeMillis()
                val sleep = new Random().nextLong() % 3000 + 1
                Thread.sleep(sleep.abs)

                now % 2 == 1
            }
            else
                ok
        }
        else
            false
    }

    /**
     * Stop nodes.
     *
     * @param nids Nodes IDs to stop.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        val grid = visor.grid

        // No-op when disconnected or when the list is null or empty.
        if (grid != null && nids != null && nids.nonEmpty)
            grid.stopNodes(nids)
    }

    /**
     * Restart nodes.
     *
     * @param nids Nodes Ids to restart.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        val grid = visor.grid

        // No-op when disconnected or when the list is null or empty.
        if (grid != null && nids != null && nids.nonEmpty)
            grid.restartNodes(nids)
    }

    /**
     * Open VisualVM console on nodes.
     *
     * @param nids Nodes IDs to open VisualVM.
     */
    @impl def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception]) = {
        var vvmCmd: String = null

        val ext = if (U.isWindows) ".exe" else ""
        val fs = File.separator

        val vvmHome = X.getSystemOrEnv("VVM_HOME")

        // Lookup order: VVM_HOME/bin/visualvm, then VVM_HOME/bin/jvisualvm, then each PATH entry
        // (visualvm before jvisualvm within one entry), and finally JAVA_HOME/bin/jvisualvm.
        // ".exe" is appended on Windows.
        if (vvmHome != null && !vvmHome.isEmpty) {
            vvmCmd = vvmHome + fs + "bin" + fs + "visualvm" + ext

            if (!new File(vvmCmd).exists())
                // Chosen without checking that it exists; the existence check below covers every
                // candidate.
                vvmCmd = vvmHome + fs + "bin" + fs + "jvisualvm" + ext
        }

        // Search executable in PATH.
        if (vvmCmd == null || vvmCmd.isEmpty) {
            breakable {
                System.getenv("PATH").split(System.getProperty("path.separator")).foreach(p => {
                    val f1 = p + fs + "visualvm" + ext
                    val f2 = p + fs + "jvisualvm" + ext

                    if (new File(f1).exists()) {
                        vvmCmd = f1

                        break()
                    }
                    else if (new File(f2).exists()) {
                        vvmCmd = f2

                        break()
                    }
                })
            }
        }

        if (vvmCmd == null || vvmCmd.isEmpty)
            vvmCmd = X.getSystemOrEnv("JAVA_HOME") + fs + "bin" + fs + "jvisualvm" + ext

        if (!new File(vvmCmd).exists()) {
            VisorLogger.wtf("VisualVm not found (specify or fix VVM_HOME environment property)")

            return (false, None)
        }

        var started = false

        val neighbors = visor.grid.localNode.neighbors()

        // Nodes returned by the local node's neighbors() are skipped, as are IDs not in the
        // current topology.
        for (node <- nodes if nids.contains(node.id) && !neighbors.map(_.id()).contains(node.id)) {
            var addr: String = null

            // The first address, internal before external, that is reachable within 2000 ms is
            // used.
            breakable {
                (node.intAddresses ++ node.extAddresses).foreach(a => {
                    if (U.reachable(InetAddress.getByName(a), 2000)) {
                        addr = a

                        break()
                    }
                })
            }

            if (addr == null)
                VisorLogger.wtf("Visor failed to get reachable address for node (skipping): " + nodeId(node.id),
                    node.id)
            else {
                val port = node.attributes.get("org.renvano.jmx.port")

                if (port.isEmpty)
                    VisorLogger.wtf("JMX is not enabled for node (skipping): " + nodeId(node.id), node.id)
                else
                    try {
                        // Each node gets its own process connected over JMX at address:port. The
                        // first launch failure returns at once, leaving later nodes unopened.
                        Runtime.getRuntime.exec(Array(vvmCmd, "--openjmx", addr + ":" + port.get))

                        started = true
                    }
                    catch {
                        case e: Exception =>
                            VisorDebug.printStackTrace(e)

                            return (false, Some(e))
                    }
            }
        }

        // When no node was opened, the tool is started once without a connection.
        if (!started)
            try {
                Runtime.getRuntime.exec(vvmCmd)

                started = true
            }
            catch {
                case e: Exception =>
                    VisorDebug.printStackTrace(e)

                    return (false, Some(e))
            }

        (started, None)
    }

    /**
     * Run GC on nodes.
     *
     * @param nids Nodes IDs to run GC on.
     */
    @impl def runGc(nids: Seq[UUID]) =
        // Blocks until every node reports its free heap (maximum minus used) before and after
        // System.gc(). For example, a 1024 MB maximum with 800 used gives 224 before, and with 300
        // used after it gives 724.
        visor.grid.projectionForNodeIds(nids).withName("visor-gc-task")
            .withResultClosure$(X.NO_FAILOVER)
            .call(GridClosureCallMode.BROADCAST, Seq(new GridOutClosure[(UUID, (Long, Long))] {
                @GridInstanceResource
                private val g: Grid = null

                def apply(): (UUID, (Long, Long)) = {
                    val locNode = g.localNode()

                    var m = locNode.metrics()

                    val before = m.getHeapMemoryMaximum - m.getHeapMemoryUsed

                    System.gc()

                    m = locNode.metrics()

                    val after = m.getHeapMemoryMaximum - m.getHeapMemoryUsed

                    (locNode.id, (before, after))
                }
            })).toMap

    /**
     * Get node configuration.
     *
     * @param nid Node ID.
     * @return Node configuration.
     */
    @impl def nodeConfig(nid: UUID): Option[VisorNodeConfig] = {
        val cfg = cfgMap.get(nid)

        if (cfg == null)
            ConfigurationCollector.collect(nid) match {
                case Some(fut) =>
                    try {
                        val res = fut.get

                        // If a concurrent fetch stored a configuration first, that one is returned
                        // so all callers share one instance.
                        val old = cfgMap.putIfAbsent(nid, res)

                        // Return configuration that is stored in the map.
                        Some(if (old == null) res else old)
                    }
                    catch {
                        // An empty projection means the node is gone, so None is returned without
                        // logging.
                        case _: GridEmptyProjectionException =>
                            None
                        case e: GridException =>
                            VisorLogger.omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)
                            None
                    }
                case None =>
                    None
            }
        else
            Some(cfg)
    }

    /**
     * Asynchronously get node configuration.
     *
     * @param nid Node ID.
     * @return Future for node configuration.
     */
    @impl def nodeConfigAsync(nid: UUID): Option[GridFuture[VisorNodeConfig]] = {
        val cfg = cfgMap.get(nid)

        if (cfg == null) {
            // The cache is filled by a listener on the returned future, and callers get that same
            // future.
            val futOpt = ConfigurationCollector.collect(nid)

            if (futOpt.isDefined) {
                futOpt.get.listenAsync(toInClosure((f: GridFuture[VisorNodeConfig]) =>
                    try {
                        val res = f.get

                        cfgMap.putIfAbsent(nid, res)
                    }
                    catch {
                        case _: GridEmptyProjectionException =>
                        //  No-op.
                        case e: GridException =>
                            VisorLogger.omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)
                    }
                ))
            }

            futOpt
        }
        else
            // Cached configurations come back as an already completed future.
            Some(new GridFinishedFuture[VisorNodeConfig](
                visor.grid.asInstanceOf[GridKernal].context(),
                cfg
            ))
    }

    /**
     * Notifies listeners for provided update source.
     *
     * @param src Listener source.
     */
    private[this] def notifyListeners(src: VisorUpdateSource.VisorUpdateSource) {
        assert(src != null)

        // Runs every group's listeners for this source on the caller's thread. An exception from
        // one listener skips the rest.
        for (listener <- lsnrMap(src).values.flatten)
            listener(src)
    }

    /**
     * Adds visor event.
     *
     * @param evtKind Event kind.
     * @param msg Message string.
     * @param tip Tip string.
     * @param hyperlinks Map of hyperlinks.
     * @param e Throwable that caused the event.
     * @param evtNodeId Node event recorded for, if `null` - all nodes.
     * @param evtMacs Node unique IDs (by MAC) hash event recorded for, if `null` - all nodes.
     */
    @impl def addEvent(
        evtKind: VisorEventKind.VisorEventKind,
        msg: String,
        @Nullable tip: String,
        hyperlinks: Map[String, Action],
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null
    ) {
        assert(evtKind != null)
        assert(msg != null)

        // The ID is taken before the duplicate check, so dropped duplicates leave gaps in the ID
        // sequence.
        val autoId = evtIdGen.incrementAndGet()

        val now = System.currentTimeMillis()

        // Check for duplicates.
        val evts = evtBuf.mutex.synchronized {
            // A duplicate is the same message within evtThrottle ms of an earlier event. If the
            // earlier event is already throttled, the window is twice as long.
            evtBuf.toSeq((ve: VisorEvent) =>
                ve.message == msg && now - ve.timestamp <= evtThrottle * (if (ve.throttled) 2 else 1))
        }

        // Only the latest duplicate counts. With a throttle of 5000: first event at 0; a repeat at
        // 3000 marks it throttled; a repeat at 8000 falls within 10000 and is dropped silently; a
        // repeat at 11000 is added as a new event.
        evts.sortBy(_.timestamp).lastOption match {
            case Some(dupEvt) =>
                if (!dupEvt.throttled) {
                    dupEvt.throttled = true

                    // Listeners hear only the first time an event becomes throttled. Later repeats
                    // are dropped without any notification.
                    notifyListeners(VisorUpdateSource.EVENTS)
                }
            case None =>
                evtBuf.mutex.synchronized {
                    evtBuf += new VisorEventImpl(
                        null,
                        now,
                        autoId,
                        msg,
                        tip,
                        hyperlinks,
                        evtKind,
                        evtNodeId,
                        evtMacs,
                        e
                    )
                }

                notifyListeners(VisorUpdateSource.EVENTS)
        }
    }

    /**
     * Clear local events.
     */
    @impl def clearEvents() {
        evtBuf.mutex.synchronized {
            evtBuf.clear()
        }

        notifyListeners(VisorUpdateSource.EVENTS)
    }

    /**
     * Get thread dump for selected node.
     *
     * @param nid Node Id
     * @return Tuple where first component is array of all thread infos and
     *         second component is array of all monitor-locked threads.
     */
    @impl def dumpThreads(nid: UUID): (Array[ThreadInfo], Array[Long]) = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-thread-dump-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .call(new DumpThreads())
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to get thread dump for : " + nodeId(nid), e)
                    }

                case _ => // No-op.
            }
        }

        null
    }

    /**
     * Clear selected local events.
     *
     * @param ids Events Ids to remove.
     */
    @impl def clearEvents(ids: Seq[Long]) {
        evtBuf.mutex.synchronized {
            // Rebuilt by copying, clearing and re-adding the survivors, all under the mutex so
            // readers never see a partial buffer. Unknown IDs are ignored.
            val copy = VisorCircularBuffer[VisorEvent](MAX_EVTS)

            evtBuf.copyTo(copy)

            evtBuf.clear()

            val set = ids.toSet

            for (e <- copy)
                if (!set.contains(e.id))
                    evtBuf += e
        }

        notifyListeners(VisorUpdateSource.EVENTS)
    }

    /**
     * Swap backups for selected caches.
     *
     * @param nid Node Id
     * @param names Cache names to swap.
     */
    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): GridFuture[Map[String, (Int, Int)]] = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-swap-backups-caches-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .callAsync(new SwapBackupsCaches(names))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to swap backups for selected caches for: " + nodeId(nid), e)
                    }

                case _ =>
                // No-op.
            }
        }

        null
    }

    /**
     * Compact selected caches.
     *
     * @param nid Node Id
     * @param names Cache names to compact.
     */
    @impl def compactCachesAsync(nid: UUID, names: Seq[String]): GridFuture[Map[String, (Int, Int)]] = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-compact-caches-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .callAsync(new CompactCaches(names))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to compact selected caches for: " + nodeId(nid), e)
                    }

                case _ =>
                // No-op.
            }
        }

        null
    }

    /**
     * Resets compute grid metrics on specified node.
     *
     * @param nid Node id.
     */
    @impl def computeResetMetricsAsync(nid: UUID): GridFuture[_] = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-reset-job-metrics-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .runAsync(new ComputeGridResetMetrics())
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to reset compute metrics for node " + nodeId(node.id), e)
                    }

                case _ =>
                // No-op.
            }
        }

        null
    }

    /**
     * Resets cache metrics of specified node.
     *
     * @param nid Node to reset metrics at.
     * @param cacheNames Name of caches to reset metrics for.
     */
    @impl def cacheResetMetricsAsync(nid: UUID, cacheNames: Seq[String]): GridFuture[_] = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-reset-cache-metrics-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .runAsync(new CacheResetMetrics(cacheNames))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to reset cache metrics for node " + nodeId(node.id), e)
                    }

                case _ =>
                // No-op.
            }
        }

        null
    }

    /**
     * Clear selected caches.
     *
     * @param nid Node Id
     * @param names Cache names to clear.
     */
    @impl def clearCachesAsync(nid: UUID, names: Seq[String]): GridFuture[Map[String, (Int, Int)]] = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-clear-caches-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .callAsync(new ClearCaches(names))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to clear selected caches for: " + nodeId(nid), e)
                    }

                case _ =>
                //  No-op.
            }
        }

        null
    }

    /**
     * Fetch first page of query result.
     *
     * @param nids Node IDs to query.
     * @param cache Cache name.
     * @param qryTxt Query statement.
     * @param pageSize Page size.
     * @return Future to query result.
     */
    @impl def queryFirstPageAsync(
        nids: Seq[UUID],
        cache: String,
        qryTxt: String,
        pageSize: Int
    ): GridFuture[VisorFieldsQueryCallable.CallType] = {
        val g = visor.grid

        if (g != null) {
            // The cursor key comes from the local Visor node's ID, so queryNextPageAsync on the
            // same node finds the cursor opened here.
            val nodeLclKey = g.localNode.id + "_VISOR_FIELDS_QUERY"

            // The first listed node runs the query, so nids must be non-empty.
            g.node(nids.head) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-fieldsQuery-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .callAsync(new VisorFieldsQueryCallable(nodeLclKey, nids, cache, qryTxt, pageSize))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to execute query for: " + nodeId(nids.head), e)
                    }

                case _ =>
                // No-op.
            }
        }

        null
    }

    /**
     * Fetch next page of query result.
     *
     * @param nid ID of node that keep alive cursor.
     * @return Future to query result.
     */
    @impl def queryNextPageAsync(nid: UUID): GridFuture[(Array[Array[Any]], Boolean)] = {
        val g = visor.grid

        if (g != null) {
            // Must match the key used by queryFirstPageAsync, and nid must be the node that ran
            // the first page.
            val nodeLclKey = g.localNode.id + "_VISOR_FIELDS_QUERY"

            g.node(nid) match {
                case node if node != null =>
                    try
                        return node.withName$("visor-fieldsQuery-page-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .callAsync(new VisorNextPageFieldsQueryCallable(nodeLclKey))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to get query page for: " + nodeId(nid), e)
                    }

                case _ =>
                // No-op.
            }
        }

        null
    }

    /**
     * Get cache metadata.
     *
     * @param nid Node ID.
     * @param cache Cache name.
     * @return Future for cache metadata.
     */
    @impl def cacheMetadataAsync(nid: UUID, cache: String): GridFuture[GridCacheMetadata] = {
        val g = visor.grid

        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    // Execute task on node.
                    try
                        return node.withName$("visor-cache-metadata-task")
                            .withResultClosure$(X.NO_FAILOVER)
                            .callAsync(new CacheMetadata(cache))
                    catch {
                        case e: GridException =>
                            VisorLogger.omg("Failed to cache metadata for: " + nodeId(nid), e)
                    }

                case _ => // No-op.
            }
        }

        null
    }

    /**
     * Asynchronously preloads caches.
     *
     * @param nid Node ID.
     * @param names Cache names to preload.
     * @return Operation future.
     */
    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]): GridFuture[_] = {
        val g = visor.grid

        // Submission errors are not caught here and propagate to the caller.
        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    // Execute task on node.
                    return node.withName$("visor-preload-caches-task")
                        .withResultClosure$(X.NO_FAILOVER)
                        .runAsync(new PreloadCaches(names))

                case _ => // No-op.
            }
        }

        null
    }

    /**
     * Load caches.
     *
     * @param nid Node ID to load caches on.
     * @param names Cache names to load.
     * @param ttl Time to live.
     * @param args Optional loader arguments.
     */
    @impl def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]): GridFuture[Map[String, Int]] = {
        val g = visor.grid

        // Submission errors are not caught here and propagate to the caller.
        if (g != null) {
            g.node(nid) match {
                case node if node != null =>
                    return node.withName$("visor-load-caches-task")
                        .withResultClosure$(X.NO_FAILOVER)
                        .callAsync(new LoadCaches(names, ttl, args))

                case _ => // No-op.
            }
        }

        null
    }

    /**
     * Gets latest available version, caching the first obtained value.
     *
     * @return `None` if latest version information cannot be obtained, latest version otherwise.
     */
    @impl def latestVersion: Option[String] = {
        // Only a found version is cached. While it stays None, every call queries the grid again.
        if (latestVer.isEmpty) {
            val g = visor.grid

            latestVer = if (g == null) None else Option(g.latestVersion)
        }

        latestVer
    }

    /**
     * Gets map of telemetry triggers.
     */
    @impl def telemetryTriggers = triggers

    /**
     * Cancels given task sessions on their originating nodes.
     *
     * @param sessionsToCancel IDs of sessions to cancel.
     */
    @impl def cancelTasksSessions(sessionsToCancel: Iterable[GridUuid]) {
        val g = visor.grid

        if (g != null) {
            val m = new mutable.HashMap[GridRichNode, mutable.Set[VisorTaskSession]]
                with mutable.MultiMap[GridRichNode, VisorTaskSession]

            // Group sessions to cancel by originating node.
            sessions.foreach(ses =>
                if (sessionsToCancel.contains(ses.id)) {
                    // Sessions without an originating node, or whose originator has left, are not
                    // cancelled.
                    if (ses.originalNodeId != null) {
                        val node = g.node(ses.originalNodeId)

                        if (node != null)
                            m.addBinding(node, ses)
                    }
                }
            )

            // One cancel job per originating node. Its future is not awaited, so only submission
            // failures are logged.
            m.foreach { case (node, nodeSessions) =>
                try
                    node.withName$("visor-cancel-tasks-sessions")
                        .withResultClosure$(X.NO_FAILOVER)
                        .runAsync(new CancelTaskSessions(nodeSessions.map(_.id)))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to send task cancel command.", e)
                }
            }
        }
    }

    /**
     * Gets streamers from most recent grid data fetch.
     */
    @impl def streamers = streamersLast._2

    /**
     * Gets recent streamers history.
     */
    @impl def streamersHistory = streamersHist.toSeq
}

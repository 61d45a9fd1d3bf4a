package org.renvano.visor.gui.model.impl

import java.awt.Desktop
import java.awt.event.ActionEvent
import java.io.File
import java.lang.management.ThreadInfo
import java.net.{InetAddress, URI}
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.{AtomicStampedReference, AtomicLong}
import java.util.concurrent.{TimeUnit, CountDownLatch, ConcurrentHashMap}
import java.util.{Locale, TimerTask, UUID}
import javax.swing.Action
import org.renvano.grid.{GridEmptyProjectionException, GridEvent, GridException, GridLicenseException}
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.events._
import org.renvano.grid.events.GridEventType._
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.lang.GridFunc
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.typedef.X
import org.renvano.grid.util.scala.impl
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.log.VisorLogger.{fyi, omg, wtf}
import org.renvano.visor.gui.log.VisorLogFormatter.{addressIp, cacheId, jobId, licenseId, nodeId, sessionId, taskId}
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryCallable
import org.renvano.visor.gui.model.{VisorFuture, VisorGuiModel, VisorGuiModelDriver, VisorSuccessFuture}
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.data._
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.utils.{VisorCircularBuffer, VisorDebug}
import org.jetbrains.annotations.Nullable
import VisorEventKind._
import VisorTelemetryTrigger._
import VisorUpdateSource._
import scala.collection.mutable
import scala.collection.JavaConversions._
import scala.util.control.Breaks._

/**
 * Pure Scala model implementation.
 */
class VisorGuiModelImpl extends VisorGuiModel {
    /** Grid driver. */
    @volatile private[this] var drv: Option[VisorGuiModelDriver] = None

    /** Events listeners. */
    @volatile private[this] var lsnrMap = Map[VisorUpdateSource, Map[AnyRef, List[Listener]]](
        EVENTS -> Map.empty[AnyRef, List[Listener]],
        TOPOLOGY -> Map.empty[AnyRef, List[Listener]])

    /** Nodes, hosts, node by ID mapping and node IDs. */
    @volatile private[this] var top = (IndexedSeq.empty[VisorNode], IndexedSeq.empty[VisorHost],
        Map.empty[UUID, VisorNode], IndexedSeq.empty[UUID])

    /** Cached visor tasks. */
    @volatile @Nullable private[this] var cachedTasks: IndexedSeq[VisorTask] = null

    /** Node ID to license mapping. */
    @volatile private[this] var licMap = Map.empty[UUID, VisorLicense]

    /** Node ID to node configuration mapping. */
    private[this] val cfgMap = new ConcurrentHashMap[UUID, VisorNodeConfig]()

    /** Visor license information. */
    @volatile @Nullable private[this] var visorLic: VisorLicense = null

    /** Node ID to caches mapping. */
    @volatile private[this] var cacheMap = Map.empty[UUID, Seq[VisorCache]]

    /** Last then-latest cache metrics. */
    @volatile private[this] var cacheLast: Option[(Long, Map[UUID, Seq[VisorCache]])] = None

    /** Cache metrics history. */
    private[this] val cacheHistByTime = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])](MAX_HIST)

    /** Node to GGFS map. */
    @volatile private[this] var ggfsMap = Map.empty[UUID, Seq[VisorGgfs]]

    /** GGFS data aggregated by name. */
    @volatile private[this] var ggfsSeq = Seq.empty[VisorGgfs]

    /** Last then-latest GGFS metrics. */
    @volatile private[this] var ggfsLast: Option[(Long, Seq[VisorGgfs])] = None

    /** GGFS metrics history. */
    private[this] val ggfsHistByTime = VisorCircularBuffer[(Long, Seq[VisorGgfs])](MAX_HIST)

    /** Streamers metrics history. */
    @volatile private[this] var streamersHist = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorStreamer]])](MAX_HIST)

    /** Last then-latest streamers metrics. */
    @volatile private[this] var streamersLast = (-1L, Map.empty[UUID, Seq[VisorStreamer]])

    /** MongoDB accelerators metrics history. */
    @volatile private[this] var mongosHist = VisorCircularBuffer[(Long, Map[UUID, VisorMongo])](MAX_HIST)

    /** Last then-latest MongoDB accelerators metrics. */
    @volatile private[this] var mongosLast = (-1L, Map.empty[UUID, VisorMongo])

    /** Last MongoDB ranges. */
    @volatile private[this] var mongoRangesLast = Map.empty[String, Seq[VisorMongoRange]]

    /** Recent events. */
    private[this] val evtBuf = VisorCircularBuffer[VisorEvent](MAX_EVTS)

    /** Recent task events. */
    private[this] val taskEvtBuf = VisorCircularBuffer[VisorEvent](MAX_TASK_EVTS)

    /** Last then-latest nodes metrics together with its update time. */
    @volatile private[this] var nodesHistByTime = List.empty[(Long, Map[UUID, VisorNodeMetrics])]

    /** Last node metrics together with its update time. */
    @volatile private[this] var nodesLast: Option[(Long, Map[UUID, VisorNodeMetrics])] = None

    /** Current data refresh frequency. */
    @volatile private[this] var freq = VisorPreferences.getRefreshFreq

    /** Current events throttle counter. */
    @volatile private[this] var evtThrottle = VisorPreferences.getEventsThrottle

    /** Connection flag. */
    @volatile private[this] var isConVal = false

    /** Total CPUs count. */
    @volatile private[this] var cpusVal = 0

    /** Cached config path. */
    @volatile private[this] var cfgPathVal: Option[String] = None

    /** Grid name. */
    @volatile private[this] var gridNameVal: Option[String] = None

    /** Last data update time. */
    @volatile private[this] var lastUpdVal = System.currentTimeMillis

    /** Latest version. */
    @volatile private[this] var latestVer: Option[String] = None

    /** Time when check for new version happened last time. */
    @volatile private[this] var newVerLastTime = 0L

    /** Triggers. */
    private[this] val triggers = Map[String, VisorTelemetryTrigger](
        TT_MIN_NODES_COUNT -> new VisorTelemetryMinNodesCountTrigger(this),
        TT_MAX_NODES_COUNT -> new VisorTelemetryMaxNodesCountTrigger(this),
        TT_CACHE_MISSES -> new VisorTelemetryCacheMissesTrigger(this),
        TT_CACHE_ROLLBACKS -> new VisorTelemetryCacheRollbacksTrigger(this),
        TT_USED_HEAP -> new VisorTelemetryUsedHeapTrigger(this),
        TT_CPU_LOAD -> new VisorTelemetryCpuLoadTrigger(this),
        TT_CPU_GC_LOAD -> new VisorTelemetryCpuGcLoadTrigger(this),
        TT_TASKS_FAILED -> new VisorTelemetryTasksFailedTrigger(this),
        TT_TASKS_JOB_CANCELLED -> new VisorTelemetryTasksJobCancelledTrigger(this),
        TT_TASKS_TIMEDOUT -> new VisorTelemetryTasksTimedoutTrigger(this),
        TT_CACHE_DEVIATION -> new VisorTelemetryCacheDeviationTrigger(this),
        TT_GGFS_FREE_SPACE -> new VisorTelemetryGgfsFreeSpaceTrigger(this),
        TT_STREAMING_MAX_WAITING_QUEUE_SIZE -> new VisorTelemetryStreamingMaxWaitingQueueSizeTrigger(this),
        TT_STREAMING_MAX_LOAD_DEVIATION -> new VisorTelemetryStreamingMaxLoadDeviationTrigger(this)
    )

    /** Next available event ID. */
    private val evtIdGen = new AtomicLong()

    /** Timer. */
    private[this] val timer = new java.util.Timer()

    /** Data refresh task holder. */
    @volatile private[this] var refreshTask: RefreshTask = null

    /** Task for updating data on topology change. */
    private class RefreshTask extends TimerTask {
        /** Initialization latch. */
        private[this] val initLatch = new CountDownLatch(1)

        /** Guard that protects task cancelation logic. */
        private[this] val guard =
            // The stamp encodes the task state: 0 is idle with a null reference, 1 is running with
            // that pass's latch as reference, and -1 is cancelled for good. Every transition is a
            // compare-and-set on both reference and stamp, so run and awaitCompletion never both
            // win the same transition.
            new AtomicStampedReference[CountDownLatch](null, 0)

        /**
         * Gets sorted MAC addresses of the event node.
         *
         * @param e Node discovery event.
         */
        private[this] def macs(e: GridDiscoveryEvent): collection.immutable.IndexedSeq[String] = {
            // The attribute is a comma-separated list; trimming and sorting make the result
            // independent of the order in which a node reports it.
            e.shadow.attribute[String]("org.renvano.macs").split("[,]").toIndexedSeq.map(_.trim).sorted
        }

        /**
         * Main method that runs every N seconds and update data in model.
         */
        @impl def run() {
            // Stamp and latch are used to avoid running this method
            // after the timer task has been canceled.
            val guardLatch = new CountDownLatch(1)

            var repeat = true

            // Only awaitCompletion competes for the guard, because the timer thread never runs two
            // passes at once. If awaitCompletion sets the stamp to -1 between getStamp and
            // compareAndSet, the CAS fails and the loop rereads. It then returns without writing
            // any model state.
            while (repeat) {
                val stamp = guard.getStamp

                if (stamp == -1) // Mark of cancellation.
                    return

                assert(stamp == 0)

                repeat = !guard.compareAndSet(null, guardLatch, 0, 1)
            }

            var newEvts = false
            var clearCachedTasks = false

            try {
                // All initializations go here.
                isConVal = driver.connected
                cfgPathVal = driver.cfgPath
                gridNameVal = driver.gridName

                lastUpdVal = System.currentTimeMillis

                visorLic = driver.license

                // Get actual nodes and their metrics.
                var metrics = Map.empty[UUID, VisorNodeMetrics]

                var nodeMap = Map.empty[UUID, VisorNode]

                val nodeSeq = driver.nodes()

                nodeSeq.foreach(node => {
                    nodeMap += node.id -> node

                    metrics += node.id -> node.metrics
                })

                val newHist = lastUpdVal -> metrics

                // The history is newest first and capped at MAX_HIST. When it is full, the oldest
                // (last) entry is dropped as the new one is prepended. List.init copies the whole
                // list, so each pass costs O(MAX_HIST).
                if (nodesHistByTime.size == MAX_HIST)
                    nodesHistByTime = newHist +: nodesHistByTime.init
                else
                    nodesHistByTime = newHist +: nodesHistByTime

                nodesLast = Some(newHist)

                // Hosts are deduplicated through a Set, so this depends on VisorHost equality.
                // Nodes sharing a host contribute its CPUs once.
                updateHistoryCpuAndTopology(Set(nodeSeq.map(_.host): _*).toSeq, nodeSeq.toIndexedSeq, nodeMap)

                val data = driver.collectAll

                /**
                 * Process errors on nodes.
                 *
                 * @param msg Error message.
                 * @param errs Errors.
                 */
                def logErrors(msg: String, errs: Map[UUID, Exception]) {
                    errs.foreach(e => {
                        val id = e._1

                        omg(msg + nodeId(id), e._2, id)
                    })
                }

                // Each failing node is logged with its ID; these failures do not stop the pass.
                logErrors("Visor failed to collect events on node ", data.eventsEx)
                logErrors("Visor failed to collect licenses information on node ", data.licensesEx)
                logErrors("Visor failed to collect caches information on node ", data.cachesEx)
                logErrors("Visor failed to collect GGFS information on node ", data.ggfssEx)
                logErrors("Visor failed to collect streamers information on node ", data.streamersEx)
                logErrors("Visor failed to collect MongoDB accelerator information on node ", data.mongosEx)

                // When the collection returned nothing, licenses, caches, GGFS, streamers, Mongo
                // data and events all keep their previous values for this pass.
                if (!data.isEmpty) {
                    licMap = data.licenses

                    cacheMap = data.caches

                    ggfsMap = data.ggfss

                    // -1 means there is no previous streamer snapshot (first pass or after
                    // disconnect), so rates are computed from the second pass on.
                    if (streamersLast._1 != -1) {
                        // This is whole seconds, truncated. With a refresh period under one
                        // second, timeDiff is 0 and rates are left as collected. Example: 12,400
                        // ms between passes gives 12.
                        val timeDiff = (lastUpdVal - streamersLast._1) / 1000

                        data.streamers.foreach(t => {
                            val prev = streamersLast._2.get(t._1)

                            if (prev.isDefined) {
                                // Previous and current streamers, and then their stages, are
                                // paired by position. Both snapshots from a node must therefore
                                // list them in the same order and length. The asserts check this
                                // only with assertions enabled; otherwise a shorter previous list
                                // throws NoSuchElementException and ends the pass.
                                val streamersIt = prev.get.iterator

                                t._2.foreach(s => {
                                    assert(streamersIt.hasNext)

                                    val stagesIt = streamersIt.next().stages.iterator

                                    s.stages.foreach(st => {
                                        assert(stagesIt.hasNext)

                                        val prevSt = stagesIt.next()

                                        if (timeDiff > 0) {
                                            // The rate is per second. Example: 1,500 executed now
                                            // and 1,200 before, over 10 s, gives 30.
                                            st.metrics.asInstanceOf[VisorStreamerStageMetricsImpl].throughput =
                                                (st.metrics.executed - prevSt.metrics.executed) / timeDiff

                                            // With integral counters the remainder is dropped.
                                            // Example: 12 failures now and 2 before, over 10 s,
                                            // gives 1.
                                            st.metrics.asInstanceOf[VisorStreamerStageMetricsImpl].failuresFreq =
                                                (st.metrics.failures - prevSt.metrics.failures) / timeDiff.toInt
                                        }
                                    })
                                })
                            }
                        })
                    }

                    // Update streamers history.
                    val streamers = lastUpdVal -> data.streamers

                    streamersLast = streamers

                    streamersHist.mutex.synchronized {
                        streamersHist += streamers
                    }

                    // Update MongoDB accelerator mappings and history.
                    mongosLast = lastUpdVal -> data.mongos

                    mongosHist.mutex.synchronized {
                        mongosHist += mongosLast
                    }

                    // Aggregate GGFS data by name.
                    ggfsSeq = ggfsMap.values.flatten.groupBy(_.name).map(gg => {
                        val name = gg._1

                        val sz = gg._2.size

                        if (sz == 0)
                            new VisorGgfsImpl(name, PRIMARY, VisorGgfsMetricsImpl.DFLT_METRICS, None, false)
                        else {
                            val m = gg._2.map(_.metrics).foldLeft((0L, 0L, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L))((a, b) =>
                              (a._1 + b.totalSpaceSize, a._2 + b.usedSpaceSize, a._3 + b.directoriesCount, a._4 + b.filesCount,
                                  a._5 + b.filesOpenedForRead, a._6 + b.filesOpenedForWrite, a._7 + b.blocksRead, a._8 + b.blocksReadRemote,
                                  a._9 + b.blocksWrite, a._10 + b.blocksWriteRemote, a._11 + b.bytesRead, a._12 + b.bytesReadTime,
                                  a._13 + b.bytesWrite, a._14 + b.bytesWriteTime))

                            // Among nodes that expose a TCP endpoint, the last one in group order
                            // wins. The result is None only when no node has one.
                            val tcpEndpoint = gg._2.map(_.tcpEndpoint).foldLeft(None: Option[(String, Int)])((a, b) => if (b.isDefined) b else a)

                            // The mode below and this flag come from the first node of the group
                            // only; other nodes' values are never compared.
                            val secondary = gg._2.map(_.secondaryFileSystemConfigured).headOption.getOrElse(false)

                            new VisorGgfsImpl(
                                name,
                                gg._2.head.mode,
                                new VisorGgfsMetricsImpl(
                                    m._1, m._2, m._3 / sz, m._4 / sz, m._5, m._6, m._7, m._8, m._9, m._10, m._11, m._12, m._13, m._14
                                ),
                                tcpEndpoint,
                                secondary
                            )
                        }
                    }).toSeq.sortBy(_.name)

                    // This stores each cache's history value rather than the cache object itself.
                    val cacheMapHist = cacheMap.map(cache => (cache._1, cache._2.map(m => m.history)))

                    val item = lastUpdVal -> cacheMapHist

                    cacheHistByTime.mutex.synchronized {
                        cacheHistByTime += item
                    }

                    cacheLast = Some(lastUpdVal -> caches)

                    // The history gets no entry in a pass without GGFS. ggfsLast is cleared so
                    // readers do not show stale aggregates.
                    if (ggfsSeq.nonEmpty) {
                        val ggfsHistItem = lastUpdVal -> ggfsSeq

                        ggfsHistByTime.mutex.synchronized {
                            ggfsHistByTime += ggfsHistItem
                        }

                        ggfsLast = Some(ggfsHistItem)
                    }
                    else
                        ggfsLast = None

                    val evts = data.events

                    if (evts.nonEmpty)
                        newEvts = true

                    evtBuf.mutex.synchronized {
                        // Within the batch, events reach the buffers oldest first, so the buffers,
                        // which append, keep them in time order and drop the oldest when full.
                        // Each gets a fresh ID from evtIdGen, which addEvent shares, so IDs stay
                        // unique across both buffers.
                        evts.sortBy(_.timestamp).foreach(e => {
                            assert(e != null)

                            val tstamp = e.timestamp

                            var evtNid = e.nodeId

                            var evtKind: VisorEventKind = null

                            var msg: String = null

                            var evtMacs: IndexedSeq[String] = null

                            // An ID is allocated for every event, including ones that end up in
                            // neither buffer.
                            val autoId = evtIdGen.incrementAndGet()

                            var isLog = false

                            /**
                             * Initializes task basic event.
                             *
                             * @param kind Kind of event.
                             * @param verb Verb part of message.
                             * @param e Basic event.
                             */
                            def initTaskEvent(kind: VisorEventKind, verb: String, e: GridEvent) {
                                assert(kind != null)
                                assert(verb != null)

                                val te = e.asInstanceOf[GridTaskEvent]

                                evtKind = kind

                                msg = "Task " + verb + ": " +
                                    nodeId(te.nodeId) + ", " +
                                    taskId(te.taskName) + ", " +
                                    sessionId(te.taskSessionId)
                            }

                            /**
                             * Initializes job basic event.
                             *
                             * @param kind Kind of event.
                             * @param verb Verb part of message.
                             * @param e Basic event.
                             */
                            def initJobEvent(kind: VisorEventKind, verb: String, e: GridEvent) {
                                assert(kind != null)
                                assert(verb != null)

                                val je = e.asInstanceOf[GridJobEvent]

                                evtKind = kind

                                msg = "Job " + verb + ": " +
                                    "originator " + nodeId(je.taskNodeId) + ", " +
                                    nodeId(je.nodeId) + ", " +
                                    jobId(je.jobId) + ", " +
                                    taskId(je.taskName) + ", " +
                                    sessionId(je.taskSessionId)
                            }

                            e.`type` match {
                                case EVT_NODE_JOINED =>
                                    val de = e.asInstanceOf[GridDiscoveryEvent]

                                    evtKind = INF

                                    evtNid = de.eventNodeId

                                    evtMacs = macs(de)

                                    msg = "Node joined: " + nodeId(de.eventNodeId) + ", " +
                                        addressIp(GridFunc.first(de.shadow.internalAddresses))

                                    // Asynchronously check preloading configuration of node caches.
                                    nodeConfigAsync(de.eventNodeId).listen((conf: VisorNodeConfig) => {
                                        // This runs on whatever thread completes the future,
                                        // possibly after this pass has ended. evtNid is not
                                        // reassigned after this case, so the message names the
                                        // joined node. A failed lookup is ignored, and a
                                        // successful one also populates cfgMap.
                                        if (conf.caches.exists(_.preloadPartitionedDelay != 0))
                                            fyi("Some caches on node " + nodeId(evtNid) + " are configured with delayed preloading. " +
                                                "Keys will be rebalanced once preloading happens.",
                                                evtNid)
                                    }, _ => {
                                        // No-op.
                                    })

                                    isLog = true

                                case EVT_NODE_LEFT =>
                                    val de = e.asInstanceOf[GridDiscoveryEvent]

                                    evtKind = WRN

                                    evtNid = de.eventNodeId

                                    evtMacs = macs(de)

                                    msg = "Node left: " + nodeId(de.eventNodeId) + ", " +
                                        addressIp(GridFunc.first(de.shadow.internalAddresses))

                                    // Remove from license map.
                                    licMap = licMap - evtNid

                                    // Clear node configuration cache.
                                    cfgMap.remove(evtNid)

                                    // Remove all events and force tasks cache refresh.
                                    taskEvtBuf.mutex.synchronized {
                                        // The taskEvtBuf mutex is taken here while the evtBuf
                                        // mutex is already held. Code that held the taskEvtBuf
                                        // mutex and then took evtBuf's would risk deadlock with
                                        // this pass.
                                        taskEvtBuf.removeAll((evt: VisorEvent) => evt.nodeId == de.eventNodeId)

                                        // This forces tasks to rebuild without the removed node's
                                        // task events. The actual reset of cachedTasks happens
                                        // after the event loop.
                                        clearCachedTasks = true
                                    }

                                    isLog = true

                                case EVT_NODE_FAILED =>
                                    val de = e.asInstanceOf[GridDiscoveryEvent]

                                    evtKind = ERR

                                    evtNid = de.eventNodeId

                                    evtMacs = macs(de)

                                    msg = "Node failed: " + nodeId(de.eventNodeId) + ", " +
                                        addressIp(GridFunc.first(de.shadow.internalAddresses))

                                    // Remove from license map.
                                    licMap = licMap - evtNid

                                    // Clear node configuration cache.
                                    cfgMap.remove(evtNid)

                                    // Remove all events and force tasks cache refresh.
                                    taskEvtBuf.mutex.synchronized {
                                        taskEvtBuf.removeAll((evt: VisorEvent) => evt.nodeId == de.eventNodeId)

                                        clearCachedTasks = true
                                    }

                                    isLog = true

                                case EVT_NODE_SEGMENTED =>
                                    val de = e.asInstanceOf[GridDiscoveryEvent]

                                    evtKind = ERR

                                    evtNid = de.eventNodeId

                                    evtMacs = macs(de)

                                    msg = "Node segmented: " + nodeId(de.eventNodeId) + ", " +
                                        addressIp(GridFunc.first(de.shadow.internalAddresses))

                                    isLog = true

                                case EVT_NODE_RECONNECTED =>
                                    val de = e.asInstanceOf[GridDiscoveryEvent]

                                    evtKind = INF

                                    evtNid = de.eventNodeId

                                    evtMacs = macs(de)

                                    msg = "Node reconnected: " + nodeId(de.eventNodeId) + ", " +
                                        addressIp(GridFunc.first(de.shadow.internalAddresses))

                                    isLog = true

                                case EVT_TASK_STARTED =>
                                    initTaskEvent(INF, "started", e)

                                case EVT_TASK_FINISHED =>
                                    initTaskEvent(INF, "finished", e)

                                case EVT_TASK_FAILED =>
                                    initTaskEvent(ERR, "failed", e)

                                    isLog = true

                                case EVT_TASK_TIMEDOUT =>
                                    initTaskEvent(WRN, "timed out", e)

                                    isLog = true

                                case EVT_TASK_SESSION_ATTR_SET =>
                                    initTaskEvent(INF, "session attributes set", e)

                                case EVT_TASK_REDUCED =>
                                    initTaskEvent(INF, "reduced", e)

                                case EVT_CLASS_DEPLOY_FAILED =>
                                    val de = e.asInstanceOf[GridDeploymentEvent]

                                    evtKind = ERR

                                    evtNid = de.nodeId

                                    msg = "Class deploy fail: " + nodeId(de.nodeId) + ", " +
                                        "class=" + de.alias + ""

                                    isLog = true

                                case EVT_TASK_DEPLOYED =>
                                    val de = e.asInstanceOf[GridDeploymentEvent]

                                    evtKind = INF

                                    evtNid = de.nodeId

                                    msg = "Task deployed: " + nodeId(de.nodeId) + ", " +
                                        taskId(de.alias)

                                case EVT_TASK_UNDEPLOYED =>
                                    val de = e.asInstanceOf[GridDeploymentEvent]

                                    evtKind = INF

                                    evtNid = de.nodeId

                                    msg = "Task undeployed: " + nodeId(de.nodeId) + ", " +
                                        taskId(de.alias)

                                case EVT_TASK_DEPLOY_FAILED =>
                                    val de = e.asInstanceOf[GridDeploymentEvent]

                                    evtKind = ERR

                                    evtNid = de.nodeId

                                    msg = "Task deploy fail: " + nodeId(de.nodeId) + ", " +
                                        taskId(de.alias)

                                    isLog = true

                                case EVT_JOB_MAPPED =>
                                    initJobEvent(INF, "mapped", e)

                                case EVT_JOB_RESULTED =>
                                    initJobEvent(INF, "resulted", e)

                                case EVT_JOB_FAILED_OVER =>
                                    initJobEvent(INF, "failed over", e)

                                case EVT_JOB_STARTED =>
                                    initJobEvent(INF, "started", e)

                                case EVT_JOB_FINISHED =>
                                    initJobEvent(INF, "finished", e)

                                case EVT_JOB_TIMEDOUT =>
                                    initJobEvent(WRN, "timed out", e)

                                case EVT_JOB_REJECTED =>
                                    initJobEvent(WRN, "rejected", e)

                                case EVT_JOB_FAILED =>
                                    initJobEvent(ERR, "failed", e)

                                case EVT_JOB_QUEUED =>
                                    initJobEvent(INF, "queued", e)

                                case EVT_JOB_CANCELLED =>
                                    initJobEvent(WRN, "canceled", e)

                                case EVT_CACHE_PRELOAD_STARTED =>
                                    val ce = e.asInstanceOf[GridCachePreloadingEvent]

                                    evtKind = INF

                                    evtNid = ce.nodeId

                                    msg = "Cache preloader started: " + cacheId(ce.cacheName) + ", " +
                                        nodeId(ce.nodeId)

                                case EVT_CACHE_PRELOAD_STOPPED =>
                                    val ce = e.asInstanceOf[GridCachePreloadingEvent]

                                    evtKind = INF

                                    evtNid = ce.nodeId

                                    msg = "Cache preloader stopped: " + cacheId(ce.cacheName) + ", " +
                                        nodeId(ce.nodeId)

                                // License violation.
                                case 108 =>
                                    val le = e.asInstanceOf[GridLicenseEvent]

                                    evtKind = ERR

                                    evtNid = le.nodeId

                                    msg = "Visor license violation: " + licenseId(le.licenseId) + ", " +
                                        nodeId(le.nodeId)

                                    isLog = true

                                // License cleared.
                                case 109 =>
                                    val le = e.asInstanceOf[GridLicenseEvent]

                                    evtKind = INF

                                    evtNid = le.nodeId

                                    msg = "Visor license cleared: " + licenseId(le.licenseId) + ", " +
                                        nodeId(le.nodeId)

                                    isLog = true

                                // License grace/burst period expired.
                                case 110 =>
                                    val le = e.asInstanceOf[GridLicenseEvent]

                                    evtKind = ERR

                                    evtNid = le.nodeId

                                    msg = "Visor license grace/burst period expired: " + licenseId(le.licenseId) + ", " +
                                        nodeId(le.nodeId)

                                    isLog = true

                                // Error event that carries its own message.
                                case 115 =>
                                    evtKind = ERR

                                    msg = e.message

                                    isLog = true

                                case _ =>
                                    assert(false, "Unexpected event: " + e)
                            }

                            val evt = new VisorEventImpl(
                                e,
                                tstamp,
                                autoId,
                                msg,
                                null,
                                Map.empty[String, Action],
                                evtKind,
                                evtNid,
                                evtMacs,
                                null
                            )

                            // Only flagged events reach the general buffer. Task and job events
                            // also go to taskEvtBuf below, while successful deploy, undeploy and
                            // preloading events end up in neither.
                            if (isLog)
                                evtBuf += evt

                            // Any task or job event invalidates the cached task list.
                            if (e.isInstanceOf[GridTaskEvent] || e.isInstanceOf[GridJobEvent]) {
                                clearCachedTasks = true

                                taskEvtBuf.mutex.synchronized {
                                    taskEvtBuf += evt
                                }
                            }
                        })
                    }
                }

                // Ranges are fetched from one accelerator node only, the first key of the current
                // map. With no accelerators, the ranges are reset to empty.
                mongoRangesLast = mongos.keys.headOption match {
                    case Some(nid) => driver.mongoRanges(nid)
                    case None => Map.empty[String, Seq[VisorMongoRange]]
                }

                latestVersion.foreach(lv => {
                    if (!lv.equalsIgnoreCase(version)) {
                        // The notice is shown when the versions differ (compared
                        // case-insensitively) and then suppressed. Once NEW_VERSION_THROTTLE
                        // (3,600,000 ms) has passed since the last notice, the timestamp is reset
                        // to 0 so the following pass shows it again. With a 2 s refresh, the
                        // notice repeats about every hour plus 2 s.
                        if (newVerLastTime == 0) {
                            newVerLastTime = lastUpdVal

                            fyi(
                                "New version '" + lv + "' is available. " +
                                    "Click {updates.example:u} to open in your browser.",
                                hyperlinks = Map[String, Action]("updates.example" -> VisorAction(act = (e: ActionEvent) =>
                                    Desktop.getDesktop.browse(new URI("http://updates.example"))
                                ))
                            )
                        } else if (lastUpdVal - newVerLastTime > VisorGuiModelImpl.NEW_VERSION_THROTTLE)
                            newVerLastTime = 0
                    }
                })

                // This is cleared under the same mutex that tasks() holds while building. A reset
                // therefore never lands in the middle of a rebuild, and the next tasks() call
                // rebuilds from the current buffer.
                if (clearCachedTasks)
                    taskEvtBuf.mutex.synchronized {
                        cachedTasks = null
                    }

                // Listeners are notified only after every model field for this pass is written.
                // Topology listeners fire on every successful pass; event listeners fire only when
                // the collection brought new events.
                notifyListeners(VisorUpdateSource.TOPOLOGY)

                if (newEvts)
                    notifyListeners(VisorUpdateSource.EVENTS)

                // Update all telemetry triggers.
                triggers.values.foreach(_.update())

                // Validate grid heartbeats and check GGFS configuration.
                nodes.foreach(n => {
                    // Checks run per node on configuration futures, so warnings appear whenever
                    // configurations arrive. The check is repeated on every pass.
                    nodeConfigAsync(n.id).listen(nodeCfg => {
                        val id = n.id

                        nodeCfg.spisConfiguration.discoverySpi._2.toMap.get("heartbeatFrequency") match {
                            // Both values are in milliseconds. refreshFreq is read when the
                            // configuration arrives, not when the pass started.
                            case Some(nodeFreq) if nodeFreq.asInstanceOf[Long] > refreshFreq =>
                                wtf(
                                    ("Node %s heartbeat frequency %,dms is lower (longer) " +
                                        "than Visor update frequency %,dms").format(nodeId(id), nodeFreq, refreshFreq),
                                    id
                                )
                            case _ =>
                        }

                        val cachesCfgs = nodeCfg.caches

                        nodeCfg.ggfss.foreach(cfg => {
                            val cacheCfg = cachesCfgs.find(_.name == cfg.dataCacheName)

                            // The warning covers only a partitioned data cache with at least one
                            // backup. A GGFS whose data cache is missing from the node's cache
                            // list is not checked.
                            if (cacheCfg.isDefined && cacheCfg.get.mode == "PARTITIONED" && cacheCfg.get.affinityPartitionedBackups.exists(_ > 0))
                                wtf(
                                    ("Node %s GGFS data cache %s configured with backups " +
                                        "which may significantly slow down file write operations " +
                                        "(consider setting backup count to 0)").format(nodeId(id), cacheId(cfg.dataCacheName)),
                                    id
                                )
                        })
                    }, e => {
                        // No-op.
                    })
                })
            }
            catch {
                // Any IllegalStateException thrown later in the pass, including one from a
                // listener or trigger, is also silenced here and skips the remaining steps.
                case ignored: IllegalStateException =>
                    // No-op: not connected to a grid.

                case e: Exception =>
                    // Listeners and triggers run inside this try. An exception from any of them
                    // ends the pass here, so later steps such as event notification or trigger
                    // updates are skipped for that round.
                    omg("Internal system error.", e)
            }
            finally {
                // This is counted down before guardLatch, so awaitInit waiters are released even
                // when the pass failed or found no connection. After the first pass, further
                // countDowns are no-ops.
                initLatch.countDown()

                guardLatch.countDown()

                // This CAS fails when awaitCompletion has already swapped guardLatch for the -1
                // mark after the countDown above. That leaves the task cancelled, which is the
                // correct end state either way.
                guard.compareAndSet(guardLatch, null, 1, 0)
            }
        }

        /**
         * Wait for initialization complete.
         *
         * @param t Timeout value. Zero value means no timeout.
         */
        def awaitInit(t: Long) {
            assert(t >= 0)

            // The result of the timed await is discarded, so a timeout returns just like
            // completion.
            if (t > 0)
                initLatch.await(t, TimeUnit.MILLISECONDS)
            else
                initLatch.await()
        }

        /**
         * Cancels timer task and releases threads waiting for initialization.
         *
         * @return `true` if task was actually canceled or `false` if it was already canceled.
         */
        @impl override def cancel(): Boolean = {
            // The latch is also released here, so awaitInit never blocks forever when the task is
            // cancelled before its first run.
            initLatch.countDown()

            super.cancel()
        }

        /**
         * Waits for this task to complete if it is running.
         * It is guaranteed that no runs will be executed after this call.
         */
        def awaitCompletion() {
            while (true) {
                val runLatch = guard.getReference

                // Wait for latch if task is currently running.
                if (runLatch != null)
                    runLatch.await()

                val stamp = guard.getStamp

                // Task has been canceled already or is marked as canceled now.
                if (stamp == -1 || guard.compareAndSet(runLatch, null, if (runLatch == null) 0 else 1, -1))
                    return
            }
        }
    }

    /**
     * Connect.
     *
     * @param newDrv Driver to connect.
     */
    @impl def connect(newDrv: VisorGuiModelDriver) {
        // This runs under the timer lock, like every start and stop, so connect, disconnect and
        // refreshNow never interleave their scheduling.
        timer.synchronized {
            drv = Some(newDrv)

            startRefresh()
        }
    }

    /**
     * Disconnect.
     */
    @impl def disconnect() {
        timer.synchronized {
            // Stopping refresh first guarantees no pass rewrites the fields reset below.
            stopRefresh()

            // Clear top.
            top = (IndexedSeq.empty[VisorNode], IndexedSeq.empty[VisorHost],
                Map.empty[UUID, VisorNode], IndexedSeq.empty[UUID])

            taskEvtBuf.mutex.synchronized {
                cachedTasks = null

                // task events should also be cleared.
                taskEvtBuf.clear()
            }

            // Clear events.
            evtBuf.mutex.synchronized {
                evtBuf.clear()
            }

            // Disconnect should clear events history and cache results.
            licMap = Map.empty[UUID, VisorLicense]

            cacheMap = Map.empty[UUID, Seq[VisorCache]]
            cacheLast = None

            cacheHistByTime.mutex.synchronized {
                cacheHistByTime.clear()
            }

            ggfsMap = Map.empty[UUID, Seq[VisorGgfs]]
            ggfsSeq = Seq.empty[VisorGgfs]
            ggfsLast = None

            ggfsHistByTime.mutex.synchronized {
                ggfsHistByTime.clear()
            }

            nodesHistByTime = List.empty[(Long, Map[UUID, VisorNodeMetrics])]
            nodesLast = None

            cfgMap.clear()

            visorLic = null

            // Reset all cached values.
            isConVal = false
            cpusVal = 0
            cfgPathVal = None
            gridNameVal = None
            streamersLast = (-1L, Map.empty[UUID, Seq[VisorStreamer]])

            streamersHist.mutex.synchronized {
                streamersHist.clear()
            }

            mongosLast = (-1L, Map.empty[UUID, VisorMongo])

            mongosHist.mutex.synchronized {
                mongosHist.clear()
            }

            mongoRangesLast = Map.empty[String, Seq[VisorMongoRange]]

            // The driver is disconnected only after refresh has stopped and state is cleared.
            // Setting drv to None afterwards makes isConnected false.
            drv.foreach(_.disconnect())

            drv = None

            // This resets cpusVal to 0 and publishes the empty topology.
            updateHistoryCpuAndTopology(Seq.empty[VisorHost], IndexedSeq.empty[VisorNode], Map.empty[UUID, VisorNode])
            
            // Listeners are notified only after all resets.
            notifyListeners(VisorUpdateSource.EVENTS)
            notifyListeners(VisorUpdateSource.TOPOLOGY)
        }
    }

    /**
     * Refresh data now.
     */
    @impl def refreshNow() {
        timer.synchronized {
            drv match {
                case Some(_) =>
                    // Restarting schedules a new task with zero delay, so a pass runs right away.
                    // Without a driver nothing is scheduled.
                    stopRefresh()
                    startRefresh()

                case None =>
                    // No-op.
            }
        }
    }

    /**
     * Gets connected driver.
     *
     * @return Connected driver.
     */
    private def connectedDriver: Option[VisorGuiModelDriver] = drv.filter(d => d.connected)

    /**
     * Gets driver or throw exception if driver is not available.
     *
     * @return Driver.
     */
    private def driver: VisorGuiModelDriver =  connectedDriver.getOrElse(
        throw new IllegalStateException("Visor is not connected to a grid.")
    )

    /**
     * Whether or not connected to a grid.
     *
     * @return `true` if connected.
     */
    @impl def isConnected = connectedDriver.isDefined

    /**
     * Update CPU and topology history counters.
     *
     * @param hosts New hosts.
     * @param nodeSeq New nodes.
     * @param nodeMap New node map.
     */
    private def updateHistoryCpuAndTopology(hosts: Seq[VisorHost], nodeSeq: IndexedSeq[VisorNode], nodeMap: Map[UUID, VisorNode]) {
        val hostSeq = hosts.toIndexedSeq

        // CPUs are summed over distinct hosts. Example: two nodes on one 8-CPU host plus a 4-CPU
        // host give 12.
        cpusVal = (0 /: hostSeq)((sum, h) => h.cpus + sum)

        // Update topology.
        top = (nodeSeq, hostSeq, nodeMap, nodeSeq.map(_.id))
    }

    /**
     * Change refresh frequency action.
     *
     * @param freq Refresh frequency.
     */
    @impl def refreshAt(freq: Long) {
        assert(freq > 0)

        // The new period takes effect through refreshNow, which reschedules the task. Before
        // connect it is only stored.
        this.freq = freq

        refreshNow()
    }

    /**
     * Change events throttle counter.
     *
     * @param throttle Events throttle counter.
     */
    @impl def eventsThrottle(throttle: Long) {
        assert(throttle > 0)

        evtThrottle = throttle
    }

    /**
     * Start periodic updates of data model.
     */
    private def startRefresh() {
        // Callers must hold the timer lock, as connect and refreshNow do.
        assert(Thread.holdsLock(timer))

        // A replaced task is cancelled but not awaited here. Callers that need a quiescent model
        // call stopRefresh first, as refreshNow does.
        if (refreshTask != null)
            refreshTask.cancel()

        refreshTask = new RefreshTask()

        // The first pass runs immediately, then every freq milliseconds. Timer rejects a period
        // that is not positive, which refreshAt guards with its assert.
        timer.schedule(refreshTask, 0, freq)
    }

    /**
     * Stop periodic updates of data model.
     */
    private def stopRefresh() {
        assert(Thread.holdsLock(timer))

        var task: RefreshTask = null

        if (refreshTask != null) {
            refreshTask.cancel()

            task = refreshTask

            refreshTask = null
        }

        // The wait happens after refreshTask is cleared but still under the timer lock. Once
        // stopRefresh returns, no refresh pass can write model state, and disconnect relies on
        // this before resetting fields.
        if (task != null)
            task.awaitCompletion()
    }

    /**
     * Gets nodes for specified IDs or empty sequence if empty list passed in.
     *
     * @param nids Node IDs
     * @return Collection of nodes.
     */
    def nodesFor(nids: Seq[UUID]): IndexedSeq[VisorNode] =
        // An empty input yields no nodes rather than all nodes. contains is linear in nids, so
        // this is O(nodes × nids).
        if (nids.nonEmpty) nodes.filter(n => nids.contains(n.id)) else IndexedSeq.empty[VisorNode]

    /**
     * Calculates cluster wide current, average and GC CPU load in percentage.
     *
     * @param nids Node IDs.
     * @return Tuple of `(current, average, GC)` CPU load percentage.
     */
    @impl def cpuLoadPct(nids: Seq[UUID]): (Double, Double, Double) = {
        val nodesPerHost = nodesFor(nids).groupBy(n => n.host).values

        // No nodes, no metrics...
        if (nodesPerHost.nonEmpty) {
            // First take max metrics from nodes on the same host.
            // Then summarize by host.
            // It will be correct average CPU load for cases when multiple nodes run on the same host.
            var curCpuLoad, avgCpuLoad, gcCpuLoad = 0.0d

            nodesPerHost.foreach(nph => {
                // Within a JVM the max metric is taken; JVMs on a host are summed; the total is
                // then averaged over hosts and scaled by 100. Nodes without the pid attribute fall
                // into one "n/a" group per host.
                val nodesPerJvm = nph.groupBy(n => n.attributes.getOrElse("org.renvano.jvm.pid", "n/a")).values

                val metrics: Iterable[Iterable[VisorNodeMetrics]] =
                    nodesPerJvm.map(nodes => nodes.map(_.metrics))

                curCpuLoad += metrics.map(_.map(_.curCpuLoad).max).sum
                avgCpuLoad += metrics.map(_.map(_.avgCpuLoad).max).sum
                gcCpuLoad += metrics.map(_.map(_.curGcCpuLoad).max).sum
            })

            // Example: host A runs JVM 1 with nodes at 0.30 and 0.32 and JVM 2 at 0.10; host B has
            // one JVM at 0.20. Host A gives 0.32 + 0.10 = 0.42, so current load is (0.42 + 0.20) ×
            // 100 / 2 = 31.0.
            val hosts = nodesPerHost.size

            (curCpuLoad * 100 / hosts, avgCpuLoad * 100 / hosts, gcCpuLoad * 100 / hosts)
        }
        else
            (0.0, 0.0, 0.0)
    }

    /**
     * `Used heap` = `(Cluster-Max, Cluster-Used)`.
     *
     * Max memory will be calculated as average max memory across all hosts (or nodes on the same host).
     * While used heap will be calculated as average used host memory.
     *
     * This calculation is correct for cases when there are multiple nodes running on the same host(s).
     *
     * @param nids Node IDs.
     * @return Tuple of `(Max, Used, Committed)` heap memory in bytes.
     */
    @impl def heap(nids: Seq[UUID]): (Long, Long, Long) = {
        val nodesPerHost = nodesFor(nids).groupBy(n => n.host).values

        if (nodesPerHost.nonEmpty) {
            var max, used, committed = 0L

            var cnt = 0

            nodesPerHost.foreach(nodesPerHost => {
                val nodesPerJvm = nodesPerHost.groupBy(n => n.attributes.getOrElse("org.renvano.jvm.pid", "n/a")).values

                val metrics: Iterable[Iterable[VisorNodeMetrics]] =
                    nodesPerJvm.map(nodes => nodes.map(_.metrics))

                // The divisor counts JVMs over all hosts, not hosts as in cpuLoadPct.
                cnt += metrics.size

                max += metrics.map(_.map(_.heapMemoryMaximum).max).sum
                used += metrics.map(_.map(_.heapMemoryUsed).max).sum
                committed += metrics.map(_.map(_.heapMemoryCommitted).max).sum
            })

            // Example: host A has JVMs with 4 GB and 2 GB max heap, and host B one with 4 GB. (4 +
            // 2 + 4) / 3 gives about 3.33 GB, with integer division on bytes.
            if (cnt > 0) (max / cnt, used / cnt, committed / cnt) else (0L, 0L, 0L)
        }
        else
            (0L, 0L, 0L)
    }

    /**
     * `Up time` = `(Cluster-Max, Cluster-Average)`
     *
     * @param nids Node IDs.
     * @return Tuple of (`max`, `average`) grid up time.
     *      Both values can be used for capacity planing
     *      (to figure out average uptime and biggest uptime for your grid).
     */
    @impl def upTime(nids: Seq[UUID]): (Long, Long) = {
        val upTimes = nodesFor(nids).map(_.upTime)

        // The average uses integer division: uptimes of 10, 20 and 25 ms give (25, 18).
        if (upTimes.nonEmpty)
            (upTimes.max, upTimes.sum / upTimes.size)
        else
            (0L, 0L)
    }

    /**
     * Checks if node ID belongs to Visor node.
     *
     * @param nid Node ID to check.
     */
    @impl def isVisorNode(nid: UUID): Boolean = {
        assert(nid != null)
        
        // Throws IllegalStateException when not connected.
        driver.visorNode(nid)
    }

    /**
     * Wait for first refresh complete.
     *
     * @param time Time interval to wait. Zero value means no timeout.
     */
    @impl def awaitFirstRefresh(time: Long) {
        val task = refreshTask

        // This must follow connect: refreshTask is null before connect and after disconnect. With
        // assertions disabled, a null here throws NullPointerException.
        assert(task != null, "VisorLicense task has not been initialized yet.")

        task.awaitInit(time)
    }

    /**
     * Cluster nodes.
     *
     * @return Cached connected grid top.
     */
    @impl def nodes: IndexedSeq[VisorNode] = top._1

    /**
     * Unique hosts with nodes.
     *
     * @return Top hosts.
     */
    @impl def hosts: IndexedSeq[VisorHost] = top._2

    /**
     * Neighbors for topology management.
     *
     * @return Connected grid neighbors.
     */
    @impl def neighbors: Seq[VisorNode] = driver.neighbors()

    /**
     * Node ID to node mapping.
     *
     * @return Map of node IDs to nodes.
     */
    @impl def nodesById: Map[UUID, VisorNode] = top._3

    /**
     * Gets cached node IDs.
     *
     * @return Cached connected grid top.
     */
    @impl def nodeIds: IndexedSeq[UUID] = top._4

    /** Visor version. */
    @impl val version = VisorGuiModelImpl.VISOR_VER

    /** Visor build. */
    @impl val build = VisorGuiModelImpl.VISOR_BUILD

    /** Visor release date. */
    @impl val release = new SimpleDateFormat("ddMMyyyy", Locale.US).parse(VisorGuiModelImpl.VISOR_RELEASE_DATE)

    /** Visor copyright. */
    @impl val copyright = VisorGuiModelImpl.VISOR_COPYRIGHT

    /**
     * Cached visor tasks built from task events.
     *
     * @return Cached visor tasks.
     */
    @impl def tasks: IndexedSeq[VisorTask] = taskEvtBuf.mutex.synchronized {
        // Built lazily under the taskEvtBuf mutex and reset to null whenever task events change,
        // so repeated calls between refreshes reuse one list.
        if (cachedTasks == null) {
            // The topology snapshot is taken once and decides which start events come from nodes
            // that have left.
            val nodesById = top._3

            var sessions = Map.empty[GridUuid, VisorTaskSessionImpl]

            var tasks = Map.empty[String, (String, Boolean, mutable.Set[VisorTaskSession])]

            /**
             * Gets task session with given ID, creating it if absent.
             *
             * @param id Session ID.
             * @param taskName Task name.
             * @param taskClassName Task class name.
             */
            def getSession(id: GridUuid, taskName: String, taskClassName: String): VisorTaskSessionImpl = {
                assert(id != null)
                assert(taskName != null)

                sessions.get(id).getOrElse({
                    val ses = VisorTaskSessionImpl(id, taskName, taskClassName)

                    sessions += id -> ses

                    ses
                })
            }

            /**
             * Gets sessions of task with given name, creating task entry if absent.
             *
             * @param taskName Task name.
             * @param internal Whether task is internal.
             * @param clsName Task class name.
             */
            def getSessions(taskName: String, internal: Boolean, clsName: String): mutable.Set[VisorTaskSession] = {
                assert(taskName != null)

                // The class name and internal flag come from the first event seen for a task name;
                // later differing values are ignored.
                tasks.get(taskName).getOrElse({
                    val t = (clsName, internal, mutable.Set.empty[VisorTaskSession])

                    tasks += taskName -> t

                    t
                })._3
            }

            // First pass build index by task session.
            taskEvtBuf.foreach(e => {
                e.source match {
                    case taskEvt: GridTaskEvent =>
                        val ses = getSession(taskEvt.taskSessionId, taskEvt.taskName, taskEvt.taskClassName)

                        getSessions(taskEvt.taskName, taskEvt.internal, taskEvt.taskClassName) += ses

                        ses.nodeIds = ses.nodeIds + taskEvt.nodeId

                        ses.startTs = math.min(ses.startTs, taskEvt.timestamp)
                        ses.endTs = math.max(ses.endTs, taskEvt.timestamp)

                        // Task started on a node that has left the topology.
                        if (taskEvt.`type` == EVT_TASK_STARTED && !nodesById.contains(taskEvt.nodeId)) {
                            if (ses.state == VisorTaskSessionState.STARTED)
                                ses.state = VisorTaskSessionState.UNDEFINED

                            ses.originalNodeId = taskEvt.nodeId
                        }
                        else {
                            ses.events = ses.events :+ taskEvt

                            taskEvt.`type` match {
                                case EVT_TASK_STARTED =>
                                    if (ses.state == VisorTaskSessionState.UNDEFINED)
                                        ses.state = VisorTaskSessionState.STARTED

                                    ses.originalNodeId = taskEvt.nodeId

                                case EVT_TASK_FINISHED =>
                                    // FINISHED and FAILED are accepted only from UNDEFINED or
                                    // STARTED, so whichever terminal event comes first in buffer
                                    // order sticks. TIMEDOUT overrides any state.
                                    if (ses.state == VisorTaskSessionState.UNDEFINED ||
                                        ses.state == VisorTaskSessionState.STARTED)
                                        ses.state = VisorTaskSessionState.FINISHED

                                    ses.originalNodeId = taskEvt.nodeId

                                case EVT_TASK_FAILED =>
                                    if (ses.state == VisorTaskSessionState.UNDEFINED ||
                                        ses.state == VisorTaskSessionState.STARTED)
                                        ses.state = VisorTaskSessionState.FAILED

                                case EVT_TASK_TIMEDOUT =>
                                    ses.state = VisorTaskSessionState.TIMEDOUT

                                case EVT_TASK_SESSION_ATTR_SET | EVT_TASK_REDUCED =>
                                    // No-op.

                                case _ =>
                                    assert(false, "Unexpected event: " + taskEvt)
                            }
                        }

                    case jobEvt: GridJobEvent =>
                        val ses = getSession(jobEvt.taskSessionId, jobEvt.taskName, jobEvt.taskClassName)

                        getSessions(jobEvt.taskName, jobEvt.internal, jobEvt.taskClassName) += ses

                        jobEvt.`type` match {
                            // These outcomes mark the job's node as failed for the session; the
                            // node is still added to nodeIds below.
                            case EVT_JOB_TIMEDOUT | EVT_JOB_REJECTED | EVT_JOB_FAILED | EVT_JOB_CANCELLED =>
                                ses.failedNodeIds = ses.failedNodeIds + jobEvt.nodeId

                            case _ =>
                               // No-op.
                        }

                        ses.nodeIds = ses.nodeIds + jobEvt.nodeId

                        ses.startTs = math.min(ses.startTs, jobEvt.timestamp)
                        ses.endTs = math.max(ses.endTs, jobEvt.timestamp)

                        // Skip job start events from left nodes.
                        if (jobEvt.`type` != EVT_JOB_STARTED || nodesById.contains(jobEvt.nodeId))
                            ses.events = ses.events :+ jobEvt

                    case _ =>
                }
            })

            val tasksBuf = new mutable.ArrayBuffer[VisorTaskImpl](tasks.size)

            // Second pass create tasks with their sessions.
            for ((taskName, (clsName, internal, sess)) <- tasks)
                tasksBuf += new VisorTaskImpl(taskName, clsName, internal, sess.toArray)

            cachedTasks = tasksBuf.toIndexedSeq
        }

        cachedTasks
    }

    /**
     * Cached visor task sessions.
     *
     * @return Cached visor task sessions.
     */
    @impl def sessions: IndexedSeq[VisorTaskSession] = tasks.map(_.sessions).flatten

    /**
     * Events collection.
     *
     * @return Recent events collection.
     */
    @impl def events = evtBuf

    /**
     * Refresh frequency.
     *
     * @return Current asynchronous data refresh period.
     */
    @impl def refreshFreq = freq

    /**
     * Gets value of nodes history.
     *
     * @return Nodes history.
     */
    @impl def nodesHistoryByTime = nodesHistByTime

    /**
     * Gets value of nodes last metrics.
     *
     * @return Nodes last metrics.
     */
    @impl def nodesLastMetrics = nodesLast

    /**
     * Gets data update time.
     *
     * @return Data update time.
     */
    @impl def lastUpdate: Long = lastUpdVal

    /**
     * Gets configuration file path.
     *
     * @return Configuration file path.
     */
    @impl def configPath: Option[String] = cfgPathVal

    /**
     * Total available CPUs of the grid.
     *
     * @return Total available CPUs of the grid.
     */
    @impl def cpus: Int = cpusVal

    /**
     * Gets optional grid name.
     *
     * @return Grid name.
     */
    @impl def gridName: Option[String] = gridNameVal

    /**
     * Map of node IDs to their licenses.
     *
     * @return Map of node IDs to their licenses.
     */
    @impl def licenses: Map[UUID, VisorLicense] = licMap

    /**
     * Node-to-Cache data model snapshot.
     *
     * @return Map grid node ID's to caches available on nodes along with their metrics.
     */
    @impl def caches: Map[UUID, Seq[VisorCache]] = cacheMap

    /**
     * Gets list of known cache names.
     *
     * @return list of known cache names.
     */
    @impl def cacheNames: Seq[String] = cacheMap.values.flatMap(cs => cs.map(_.name)).toSet.toSeq

    /**
     * Gets per-node information for cache with given name.
     *
     * @param cache Cache name to get information for.
     * @return Per-node information for cache with given name.
     */
    @impl def cacheNodes(cache: String): Map[UUID, VisorCache] = {
        // Nodes that do not hold the named cache are dropped from the result.
        cacheMap.mapValues(_.find(_.name == cache).getOrElse(null)).filter(v => v._2 != null)
    }

    /**
     * Gets cache metadata history.
     *
     * @return Cache metadata history.
     */
    @impl def cacheHistoryByTime = cacheHistByTime

    /**
     * Gets last then-latest cache metrics.
     *
     * @return Last then-latest cache metrics.
     */
    @impl def cacheLastMetrics = cacheLast

    /**
     * Gets sorted sequence of GGFS data grouped by name with set of nodes names where GGFS exists.
     *
     * @return Sequence of GGFS data grouped by name with set of nodes names where GGFS exists.
     */
    @impl def allGgfs: Seq[(VisorGgfs, Set[UUID])] = {
        ggfsSeq.map(g => g -> ggfsMap.filter(nm => nm._2.exists(_.name == g.name)).keySet)
    }

    /**
     * Gets set of node IDs where GGFS with given name is configured.
     *
     * @param ggfsName GGFS name to look up.
     * @return Sequence of node IDs where GGFS exists.
     */
    @impl def ggfsNodes(ggfsName: String): Seq[UUID] = {
        ggfsMap.filter(nm => nm._2.exists(_.name == ggfsName)).keySet.toSeq
    }

    /**
     * Gets GGFS metrics history.
     *
     * @return GGFS metrics history.
     */
    @impl def ggfsHistoryByTime = ggfsHistByTime

    /**
     * Gets last then-latest GGFS metrics.
     *
     * @return Last then-latest GGFS metrics.
     */
    @impl def ggfsLastMetrics = ggfsLast

    /**
     * Clear profiler logs on remote node.
     *
     * @param ggfsName GGFS name.
     * @param nid Node id.
     * @return Sizes of cleared profiler logs.
     */
    @impl def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)] =
        driver.ggfsProfilerClearLogs(ggfsName, nid)

    /**
     * Collects GGFS profiler data from grid.
     *
     * @param ggfsName GGFS name.
     * @return GGFS profiler data.
     */
    @impl def ggfsProfilerData(ggfsName: String): List[VisorGgfsProfilerEntry] = {
        assert(ggfsName != null)

        if (isConnected) {
            // Get profiler data from one GGFS node per host.
            val nodes = ggfsNodes(ggfsName).flatMap(nodesById.get).groupBy(_.host).values.map(_.head.id)

            // Requests to all nodes are started first and awaited afterwards. Nodes missing from
            // the current topology are dropped by the nodesById lookup. A node that fails at
            // either step is logged and contributes an empty list instead of failing the whole
            // call.
            val futsByNodes =
                for (nid <- nodes)
                    yield nid -> {
                        try
                            driver.ggfsProfilerData(nid, ggfsName)
                        catch {
                            case e: Exception =>
                                omg("Failed to get profiler data from node: " + nodeId(nid), e)

                                new VisorSuccessFuture(List.empty[VisorGgfsProfilerEntry])
                        }
                    }

            val res = futsByNodes.map(nodeUuidToFuture => {
                val nid = nodeUuidToFuture._1

                try {
                    nodeUuidToFuture._2.get
                }
                catch {
                    case e: Exception =>
                        omg("Failed to get profiler data from node: " + nodeId(nid), e)

                        List.empty[VisorGgfsProfilerEntry]
                }
            }).flatten

            // Entries for the same path from different hosts are merged into one.
            res.groupBy(_.path).values.map(VisorGgfsProfiler.aggregateGgfsProfilerEntries).toList
        }
        else
            List.empty[VisorGgfsProfilerEntry]
    }

    /**
     * Format GGFS instance on node with given ID.
     *
     * @param ggfsName GGFS name to format.
     * @return `True` if GGFS has been formatted.
     */
    @impl def ggfsFormat(ggfsName: String): Boolean = {
        // This acts only on the first node hosting the GGFS, and returns false when no node has
        // it.
        ggfsNodes(ggfsName).headOption match {
            case Some(nid) => driver.ggfsFormat(nid, ggfsName)
            case None => false
        }
    }

    /**
     * Start or stop sampling on GGFS instance.
     *
     * @param ggfsName GGFS name.
     * @param state `True` to start sampling, `false` to stop sampling.
     */
    @impl def ggfsEnableSampling(ggfsName: String, state: Boolean) {
        ggfsNodes(ggfsName).headOption match {
            case Some(nid) => driver.ggfsEnableSampling(nid, ggfsName, state)
            case None => // No-op.
        }
    }

    /**
     * Gets Visor license information.
     *
     * @return Visor license information.
     */
    @impl def visorLicense: VisorLicense = visorLic

    /**
     * Uploads license on node with given ID.
     *
     * @param nid Node ID.
     * @param licTxt License text.
     */
    @impl def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]] = {
        assert(licTxt != null)

        val fut = driver.uploadLicenseAsync(nid, licTxt)

        // A failed upload clears every cached license. The next refresh pass repopulates licMap
        // from collected data.
        fut.listen(res => {
            // No-op.
        },
        err => {
            // Clear all licenses.
            licMap = Map.empty[UUID, VisorLicense]
        })

        fut
    }

    /**
     * Gets latest text files info as sequence of absolute file path and `last modified` timestamp pairs.
     *
     * @param nid Node ID where files are located.
     * @param folder Path to directory that contains interested files.
     * @param regex Regular expression to file name filtering.
     * @param maxTotalSize Limit of total size of collected files.
     */
    @impl def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)] = {
        driver.latestTextFiles(nid, folder, regex, maxTotalSize)
    }

    /**
     * Gets tuple which contains absolute path of latest file and its `last modified` timestamp.
     *
     * @param nid Node ID.
     * @param folder Path to directory that contains interested files.
     * @param regex Regular expression to file name filtering.
     */
    @impl def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)] = {
        driver.latestTextFile(nid, folder, regex)
    }

    /**
     * Gets tail of log file.
     *
     * @param nid Node ID where files are located.
     * @param path Absolute path of interested log file.
     * @param bufSize Max lines collected from log.
     * @param charset Log file charset.
     * @param markerPos Seek of file.
     * @param lastMod Last date when file was modified.
     */
    @impl def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long, lastMod: Long): Option[VisorFileBlock] = {
        driver.logTail(nid, path, bufSize, charset, markerPos, lastMod)
    }

    /**
     * Reads block of file.
     *
     * @param nid Node ID where files are located.
     * @param path Absolute path of interested log file.
     * @param netBufSize Size of messages for transferring chunks via network.
     * @param pos Start reading position.
     * @param len Length of block to read.
     */
    @impl def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long):
    VisorFuture[Option[VisorFileBlock]] = {
        driver.readFileBlock(nid, path, netBufSize, pos, len)
    }

    /**
     * Gets file properties.
     *
     * @param nid Node ID where files are located.
     * @param folder Folder to search file in.
     * @param pattern File name pattern.
     * @param isRegex Whether or not pattern is a regular expression.
     */
    @impl def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)] = {
        driver.fileProperties(nid, folder, pattern, isRegex)
    }

    /**
     * Gets flag indicating whether charset is supported.
     *
     * @param nid Node ID where files are located.
     * @param charsetName Name of charset.
     */
    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        driver.isCharsetSupported(nid, charsetName)
    }

    /**
     * Search logs for text message.
     *
     * @param nids Collection of node IDs where search should performed.
     * @param searchStr Text to search in logs.
     * @param folder Folder with logs.
     * @param limit Search results limit.
     * @return Future with collections that contains paths and search counters in files.
     */
    @impl def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int):
    VisorFuture[java.util.Collection[Seq[VisorLogSearchResult]]] = {
        driver.searchLogs(nids, searchStr, folder, limit)
    }

    /**
     * Adds events listeners.
     *
     * @param grpKey Listener caller's grouping key.
     * @param src Update source.
     * @param f Listener.
     */
    @impl def register(grpKey: AnyRef, src: VisorUpdateSource, f: Listener) {
        assert(grpKey != null)
        assert(src != null)
        assert(f != null)

        // lsnrMap has only EVENTS and TOPOLOGY keys, so any other source throws
        // NoSuchElementException. New listeners are prepended, so a group's listeners run in
        // reverse registration order.
        synchronized {
            val map = lsnrMap(src)

            lsnrMap +=  src -> (
                map.get(grpKey) match {
                    case Some(lst) =>
                        map + (grpKey -> (f :: lst))

                    case None =>
                        map + (grpKey -> List(f))
                })
        }
    }

    /** 
     * Removes listeners associated with grouping key. 
     *
     * @param grpKey Listener's grouping key to unregister.
     */
    @impl def unregister(grpKey: AnyRef) {
        assert(grpKey != null)

        /**
         * Remove listeners of grouping key from specified update source map.
         *
         * @param src Update source.
         */
        def removeFrom(src: VisorUpdateSource) {
            assert(src != null)

            synchronized {
                // Removing an absent key leaves the map unchanged, so unregistering twice is
                // harmless.
                lsnrMap += src -> (lsnrMap(src) - grpKey)
            }
        }

        removeFrom(EVENTS)
        removeFrom(TOPOLOGY)
    }

    /**
     * Pings node with given ID.
     *
     * @param nid Node ID to ping.
     * @return `True` if node responded within timeout or `false` otherwise.
     */
    @impl def pingNode(nid: UUID): Boolean = {
        driver.pingNode(nid)
    }

    /**
     * Stops nodes with given IDs.
     *
     * @param nids IDs of nodes to stop.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        driver.stopNodes(nids)
    }

    /**
     * Restarts nodes with given IDs.
     *
     * @param nids IDs of nodes to restarts.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        driver.restartNodes(nids)
    }

    /**
     * Open VisualVM for specified nodes.
     *
     * @param nids Node IDs.
     * @return Tuple where first component whether VisualVM already started or not and
     *         second optional error.
     */
    @impl def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception]) = {
        val ext = if (U.isWindows) ".exe" else ""

        val fs = File.separator

        val vvmHome = X.getSystemOrEnv("VVM_HOME")

        var vvmFile = ""

        // Lookup order: VVM_HOME/bin/visualvm, then jvisualvm there, then each PATH entry
        // (visualvm before jvisualvm), then JAVA_HOME/bin/jvisualvm.
        if (vvmHome != null && !vvmHome.isEmpty) {
            vvmFile = vvmHome + fs + "bin" + fs + "visualvm" + ext

            if (!new File(vvmFile).exists())
                vvmFile = vvmHome + fs + "bin" + fs + "jvisualvm" + ext
        }

        // Look for VisualVM in PATH.
        if (vvmFile.isEmpty)
            // break exits the foreach at the first directory that contains either launcher.
            breakable {
                System.getenv("PATH").split(System.getProperty("path.separator")).foreach(p => {
                    val f1 = p + fs + "visualvm" + ext
                    val f2 = p + fs + "jvisualvm" + ext

                    if (new File(f1).exists()) {
                        vvmFile = f1

                        break()
                    }
                    else if (new File(f2).exists()) {
                        vvmFile = f2

                        break()
                    }
                })
            }

        if (vvmFile.isEmpty)
            vvmFile = X.getSystemOrEnv("JAVA_HOME") + fs + "bin" + fs + "jvisualvm" + ext

        if (!new File(vvmFile).exists()) {
            wtf("VisualVm not found (specify or fix VVM_HOME environment property)")

            return (false, None)
        }

        var started = false

        val neighbors = Set(driver.neighbors().map(_.id): _*)

        val vvmCmd = mutable.ArrayBuffer[String](
            vvmFile // VisualVM startup script.
        )

        // Neighbor nodes are skipped. Each candidate address is probed with a 2,000 ms
        // reachability timeout, so unreachable nodes slow this call down.
        for (node <- nodes if nids.contains(node.id) && !neighbors.contains(node.id)) {
            // Get correct host for multi-host nodes.
            val addr = (node.intAddresses ++ node.extAddresses).find(addr => {
                U.reachable(InetAddress.getByName(addr), 2000)
            })

            addr match {
                case Some(a) =>
                    val port = node.attributes.get("org.renvano.jmx.port")

                    if (port.isEmpty)
                        wtf("JMX is not enabled for node (skipping): " + nodeId(node.id), node.id)
                    else {
                        try {
                            val nodeCmd = vvmCmd ++ Seq("--openjmx", a + ":" + port.get)

                            Runtime.getRuntime.exec(nodeCmd.toArray)

                            started = true
                        }
                        catch {
                            case e: Exception =>
                                VisorDebug.printStackTrace(e)

                                return (false, Some(e))
                        }
                    }

                case None =>
                    wtf("Visor failed to get reachable address for node (skipping): " +
                        nodeId(node.id), node.id)
            }
        }

        // If no node was launched (none selected, none reachable, or none with a JMX port),
        // VisualVM is started without JMX arguments.
        if (!started) {
            try {
                Runtime.getRuntime.exec(vvmCmd.toArray)

                started = true
            } catch {
                case e: Exception =>
                    VisorDebug.printStackTrace(e)

                    return (false, Some(e))
            }
        }

        (started, None)
    }

    /**
     * Runs GC on nodes with given IDs and collects GC information.
     *
     * @param nids Nodes IDs.
     * @return GC information for all affected nodes.
     */
    @impl def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)] = {
        driver.runGc(nids)
    }

    /**
     * Gets node configuration with given node ID.
     *
     * @param nid Node ID to get configuration for.
     * @return Node configuration data.
     */
    @impl def nodeConfig(nid: UUID): Option[VisorNodeConfig] = {
        Option(cfgMap.get(nid)) orElse {
            // Load and add config on the fly.
            try {
                // This blocks until the configuration arrives. putIfAbsent keeps whichever value
                // was stored first, so concurrent callers all end up with the same instance.
                val res = driver.collectConfig(nid).get

                val old = cfgMap.putIfAbsent(nid, res)

                Some(if (old == null) res else old)
            }
            catch {
                // A node no longer in the topology returns None without logging. Exceptions
                // outside GridException, including IllegalStateException when not connected,
                // propagate.
                case e: GridEmptyProjectionException => None
                case e: GridException =>
                    omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)

                    None
            }
        }
    }

    /**
     * Gets node configuration with given node ID.
     *
     * @param nid Node ID to get configuration for.
     * @return Future with node configuration.
     */
    @impl def nodeConfigAsync(nid: UUID): VisorFuture[VisorNodeConfig] = {
        val cfg = cfgMap.get(nid)

        if (cfg == null) {
            val fut = driver.collectConfig(nid)

            // Only success is cached; a failed request leaves no entry, so the next call asks the
            // node again.
            fut.listen(res => {
                cfgMap.putIfAbsent(nid, res)
            }, err => {
                // No-op.
            })

            fut
        }
        else
            new VisorSuccessFuture(cfg)
    }

    /**
     * Notify listeners about update source data updated.
     *
     * @param src Update source that was updated.
     */
    private[this] def notifyListeners(src: VisorUpdateSource) {
        assert(src != null)

        // Listeners run on the calling thread, which during refresh is the timer thread. A
        // listener that throws stops the remaining ones.
        lsnrMap(src).values.flatten.foreach(fn => fn(src))
    }

    /**
     * Adds error event with explanation and action which cause it.
     *
     * @param evtKind Event's kind.
     * @param msg General message.
     * @param tip Explanation of possible causes and solutions.
     * @param hyperlinks Map on hyper links.
     * @param e Optional exception.
     * @param evtNodeId Optional ID of node where event occurred.
     * @param evtMacs Optional macs of node where event occurred.
     */
    @impl def addEvent(
        evtKind: VisorEventKind,
        msg: String,
        @Nullable tip: String,
        hyperlinks: Map[String, Action],
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null
    ) {
        assert(evtKind != null)
        assert(msg != null)

        // An ID is allocated even when the event ends up suppressed, so IDs can have gaps.
        val autoId = evtIdGen.incrementAndGet()

        val now = System.currentTimeMillis

        val evts = evtBuf.mutex.synchronized {
            // This matches the same message within evtThrottle milliseconds, or twice that for an
            // event already marked throttled. Example with evtThrottle 5,000: an identical message
            // 3,000 ms after an unthrottled one is suppressed and marks it throttled. One 8,000 ms
            // after a throttled one is still within 10,000 and is suppressed. After 12,000 ms a
            // new event is added.
            evtBuf.toSeq((a: VisorEvent) => {
                msg == a.message &&                                     // Message matched
                (now - a.timestamp <= evtThrottle * (if (a.throttled) 2 else 1))  // Throttling interval matched
            })
        }

        evts.sortBy(_.timestamp).lastOption match {
            case evt if evt.isDefined =>
                // Listeners are notified only on the first suppression, when the flag flips;
                // further repeats are dropped silently.
                if (!evt.get.throttled) {
                    evt.get.throttled = true

                    notifyListeners(EVENTS)
                }

            case _ =>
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

                notifyListeners(EVENTS)
        }
    }

    /**
     * Clear events history change action.
     */
    @impl def clearEvents() {
        evtBuf.mutex.synchronized {
            evtBuf.clear()
        }

        notifyListeners(EVENTS)
    }

    /**
     * Gets thread dump from remote node.
     *
     * @param nid Node Id.
     * @return Thread infos and deadlocked thread IDs.
     */
    @impl def dumpThreads(nid: UUID): (Array[ThreadInfo], Array[Long]) = {
        driver.dumpThreads(nid)
    }

    /**
     * Clear events with given IDs.
     *
     * @param ids Events to clear.
     */
    @impl def clearEvents(ids: Seq[Long]) {
        evtBuf.mutex.synchronized {
            // The copy has the same capacity, so no retained event is lost, and re-adding keeps
            // the original order.
            val copy = VisorCircularBuffer[VisorEvent](MAX_EVTS)

            evtBuf.copyTo(copy)
            evtBuf.clear()

            val set = ids.toSet

            copy.foreach(e => if (set.contains(e.id)) {} else { evtBuf += e })
        }

        notifyListeners(EVENTS)
    }

    /**
     * Swap cache backups for selected caches.
     * @param nid Node id to swap backups.
     * @param names Cache names to swap.
     */
    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] = {
        driver.swapCacheBackupsAsync(nid, names)
    }

    /**
     * Compact values for selected caches.
     * @param nid Node id to compact.
     * @param names Cache names to compact.
     */
    @impl def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] = {
        driver.compactCachesAsync(nid, names)
    }

    /**
     * Reset metrics for selected node.
     * @param nid Node id.
     */
    @impl def computeResetMetrics(nid: UUID): Boolean = {
        driver.computeResetMetrics(nid)
    }

    /**
     * Reset metrics for selected caches.
     * @param nid Node id.
     * @param cacheNames Cache names to reset metrics.
     */
    @impl def cacheResetMetrics(nid: UUID, cacheNames: Seq[String]): Boolean = {
        driver.cacheResetMetrics(nid, cacheNames)
    }

    /**
     * Clear selected caches.
     * @param nid Node id to clear.
     * @param names Cache names to clear.
     */
    @impl def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] = {
        driver.clearCachesAsync(nid, names)
    }

    @impl def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int):
    VisorFuture[VisorFieldsQueryCallable.CallType] = {
        driver.queryFirstPageAsync(nids, cache, qryTxt, pageSize)
    }

    @impl def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)] = {
        driver.queryNextPageAsync(nid)
    }

    @impl def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata] = {
        driver.cacheMetadataAsync(nid, cache)
    }

    /**
     * Preload selected caches.
     * @param nid Node id to preload.
     * @param names Cache names to preload.
     */
    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any] = {
        driver.preloadCachesAsync(nid, names)
    }

    /**
     * Load selected caches.
     * @param nid Node id to load.
     * @param names Cache names to load.
     * @param ttl Time to live.
     * @param args Cache loader arguments.
     */
    @impl def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]): VisorFuture[Map[String, Int]] = {
        driver.loadCachesAsync(nid, names, ttl, args)
    }

    /**
     * Gets telemetry triggers.
     */
    @impl def telemetryTriggers = triggers

    @impl def streamers = streamersLast._2

    @impl def streamersHistory = streamersHist.mutex.synchronized {
        streamersHist.toSeq
    }

    @impl def streamerReset(nid: UUID, streamerName: String): Boolean = {
        driver.streamerReset(nid, streamerName)
    }

    @impl def streamerMetricsReset(nid: UUID, streamerName: String): Boolean = {
        driver.streamerMetricsReset(nid, streamerName)
    }

    @impl def mongos = mongosLast._2

    @impl def mongosHistory = mongosHist.mutex.synchronized {
        mongosHist.toSeq
    }

    @impl def mongoMetricsReset(nid: UUID): Boolean = {
        driver.mongoMetricsReset(nid)
    }

    @impl def mongoRanges = mongoRangesLast

    /**
     * @return Latest version.
     */
    @impl def latestVersion: Option[String] = {
        // A null from the driver keeps latestVer empty, so the query is retried on the next call.
        // A non-null value is cached for the life of the model, across disconnects.
        if (isConnected && latestVer.isEmpty)
            latestVer = Option(driver.latestVersion)

        latestVer
    }

    /**
     * Reset metrics for selected GGFS.
     * @param nid Node id.
     * @param ggfsNames GGFS names to reset metrics.
     */
    @impl def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean = {
        driver.ggfsResetMetrics(nid, ggfsNames)
    }

    /**
     * Cancel selected tasks in the grid.
     * @param sessionsToCancel Cancelling sessions ids.
     */
    @impl def cancelTasksSessions(sessionsToCancel: Iterable[GridUuid]) {
        val m = new mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]() with mutable.MultiMap[UUID, VisorTaskSession]

        // Sessions are grouped by originating node, and sessions without one are skipped. Reading
        // sessions may rebuild the task list.
        sessions.withFilter(ses => {
            sessionsToCancel.contains(ses.id) && ses.originalNodeId != null
        }).foreach(ses => m.addBinding(ses.originalNodeId, ses))

        driver.cancelTasksSessions(m)
    }
}

/**
 * Companion object for `VisorGuiModelImpl`.
 */
object VisorGuiModelImpl {
    /** Visor version. */
    final val VISOR_VER = "hpc-5.1.7"

    /** Visor build. */
    final val VISOR_BUILD = "08102013"

    /** Visor release date. */
    final val VISOR_RELEASE_DATE = "08102013"

    /** Throttle interval for new version check. */
    private final val NEW_VERSION_THROTTLE = 60 * 60 * 1000
    
    /** Copyright */
    final val VISOR_COPYRIGHT = "2013 Copyright (C) Example Corp"
}

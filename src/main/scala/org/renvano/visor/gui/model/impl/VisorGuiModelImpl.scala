/*
 * Keeps the GUI's live picture of a connected grid. A timer-driven refresh task asks a driver for
 * topology, metrics, events and per-subsystem data. It publishes the results into volatile
 * snapshot fields and bounded history buffers. Read accessors return those snapshots, while
 * commands such as stopping nodes, running GC, cache operations and log reads go straight to the
 * driver and throw IllegalStateException when not connected. connect must run first. The timer
 * object is the lock for connect, disconnect and refresh scheduling, and each buffer's own mutex
 * guards its contents. After a refresh, listeners registered per update source (EVENTS, TOPOLOGY)
 * are called, and the task list is rebuilt lazily from buffered task and job events.
 */
package org.renvano.visor.gui.model.impl

import java.awt.event.ActionEvent
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.{AtomicLong, AtomicStampedReference}
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}
import java.util.{Locale, Timer, TimerTask, UUID}

import java.io.IOException
import java.lang.{Boolean => JavaBoolean}
import java.util.{Collection => JavaCollection, Map => JavaMap}
import org.renvano.grid.{GridEmptyProjectionException, GridUuid}
import org.renvano.grid.GridEventType._
import org.renvano.grid.dr.cache.sender.GridDrStatus
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlMetadata
import org.renvano.grid.product.GridProductLicenseException
import org.renvano.grid.util.lang.GridTuple3
import org.renvano.grid.typedef.X
import org.renvano.visor.fs.{VisorFile, VisorFileSystem}
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.fs.hadoop.{VisorGgfsFileSystem, VisorHadoopFileSystem}
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.data.VisorEventKind._
import org.renvano.visor.gui.model.data.VisorGgfsProfiler._
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.model.data.VisorTelemetryTrigger._
import org.renvano.visor.gui.model.data.VisorTelemetryState._
import org.renvano.visor.gui.model.impl.data.{VisorEventImpl, VisorGgfsImpl, VisorGgfsMetricsImpl, VisorStreamerStageMetricsImpl, VisorTaskImpl, VisorTaskSessionImpl}
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryResult
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.utils.{VisorDebug, VisorCircularBuffer}
import org.jetbrains.annotations.Nullable
import scala.collection.mutable.{HashMap => MHm, MultiMap => MMl, Set => MS, ArrayBuffer}
import javax.swing.Action
import scala.collection.{mutable, Seq}
import scala.collection.JavaConversions._
import scala.util.Try
import scala.util.control.Breaks._
import org.renvano.visor.gui.model._
import org.renvano.grid.util.scala.impl
import VisorUpdateSource._

object VisorGuiModelImpl {
    /** Visor build version. */
    final val VISOR_VER = "database-5.2.1"

    /** Visor build. */
    final val VISOR_BUILD = "18102013"

    /** Visor build release date. */
    final val VISOR_RELEASE_DATE = "18102013"

    /** Visor copyright string. */
    final val VISOR_COPYRIGHT = "2013 Copyright (C) Example Corp"

    /** Minimal interval between new version notifications. */
    private final val NEW_VERSION_THROTTLE = 60 * 60 * 1000

}

/**
 * Default implementation for `VisorGuiModel`.
 */
class VisorGuiModelImpl extends VisorGuiModel {
    import VisorGuiModelImpl._

    /** Maximum size of events history. */
    @impl val MAX_EVTS = 5000

    /** Maximum size of tasks events history. */
    @impl val MAX_TASK_EVTS = 50000

    /** Maximum size of metrics history. */
    @impl val MAX_HIST = 1800

    /** Listeners called on connect and on disconnect. */
    @volatile private[this] var stateLsnrs: (() => Unit, () => Unit) = (() => (), () => ())

    /**
     * Driver set by connect and cleared by disconnect. Some only means a driver was supplied;
     * whether it is actually connected is checked separately through connectedDriver.
     */
    @volatile private[this] var drv: Option[VisorGuiModelDriver] = None

    /**
     * Listener registry keyed first by update source and then by a caller-chosen group key. Both
     * levels are immutable maps replaced on each change, so notifyListeners iterates a snapshot
     * without locking. register and unregister synchronize on the model and read the inner map
     * under that lock before swapping in a new outer map.
     */
    @volatile private[this] var lsnrMap =
        Map[Evt, Map[LsnrKey, List[Evt ⇒ Unit]]](
            EVENTS -> Map.empty[LsnrKey, List[Evt ⇒ Unit]],
            TOPOLOGY -> Map.empty[LsnrKey, List[Evt ⇒ Unit]]
        )

    // Data collected during topology refresh.
    @volatile private[this] var top: (IndexedSeq[VisorNode], IndexedSeq[VisorHost], Map[UUID, VisorNode], IndexedSeq[UUID]) =
        (IndexedSeq.empty, IndexedSeq.empty, Map.empty, IndexedSeq.empty)

    /**
     * Lazily built task list, where null means it must be rebuilt. It is read and written only
     * while holding taskEvtBuf.mutex, so a rebuild in tasks never interleaves with invalidation by
     * refresh or disconnect.
     */
    @volatile @Nullable private[this] var cachedTasks: IndexedSeq[VisorTask] = null
    /**
     * Licenses per node ID. The whole map is replaced from collected data, and entries are removed
     * when a node leaves or fails.
     */
    @volatile private[this] var licMap = Map.empty[UUID, VisorLicense]
    /**
     * Node configurations cached per node ID. They are filled on first request through
     * putIfAbsent, so concurrent fetches keep whichever value was stored first. Entries are
     * removed when the node leaves or fails.
     */
    private[this] val cfgMap = new ConcurrentHashMap[UUID, VisorNodeConfig]

    // Data collected during cache metrics collection.
    @volatile @Nullable private[this] var visorLic: VisorLicense = null
    /**
     * Cache descriptors per node from the latest refresh whose collected data was not empty.
     */
    @volatile private[this] var cacheMap = Map.empty[UUID, Seq[VisorCache]]
    /**
     * Refresh timestamp paired with the cache map of that pass. It stays None until the first
     * successful collection and after disconnect.
     */
    @volatile private[this] var cacheLast = None: Option[(Long, Map[UUID, Seq[VisorCache]])]
    /**
     * Bounded history of MAX_HIST entries of per-node cache history snapshots keyed by refresh
     * time. Every writer and clear holds its mutex.
     */
    private[this] val cacheHistByTime = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])](MAX_HIST)

    // Data collected during GGFS metrics collection.
    @volatile private[this] var ggfsMap = Map.empty[UUID, Seq[VisorGgfs]]
    /**
     * One GGFS descriptor per distinct name, merged across nodes with mergeGgfs and sorted by
     * name; rebuilt each successful refresh.
     */
    @volatile private[this] var ggfsSeq = Seq.empty[VisorGgfs]
    /**
     * Latest merged GGFS list with its timestamp. It is None when the last successful refresh
     * found no GGFS at all.
     */
    @volatile private[this] var ggfsLast = None: Option[(Long, Map[UUID, Seq[VisorGgfs]])]
    /**
     * Bounded history of merged GGFS lists. Entries are added only when at least one GGFS exists.
     */
    private[this] val ggfsHistByTime = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorGgfs]])](MAX_HIST)

    // Streamer data collected during metrics collection.
    @volatile private[this] var streamersHist = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorStreamer]])](MAX_HIST)
    /**
     * A timestamp of -1 marks that no streamer sample exists yet. Refresh computes per-stage rates
     * only when a previous sample is present to diff against.
     */
    @volatile private[this] var streamersLast: (Long, Map[UUID, Seq[VisorStreamer]]) = (-1, Map.empty)

    /** Mongo accelerators of the last refresh, by node. */
    @volatile private[this] var mongosLast: Map[UUID, VisorMongo] = Map.empty

    // DR hubs metrics collected during refresh.
    @volatile private[this] var drLast: (Long, Map[UUID, VisorDr]) = (-1, Map.empty)

    /** DR hubs metrics history. */
    private[this] val drHist = VisorCircularBuffer[(Long, Map[UUID, VisorDr])](MAX_HIST)

    // Indicator that Visor should manage task monitoring state on cluster.
    @volatile private[this] var visorTaskMonitoringEnabled = false

    // Actual task monitoring state.
    // Will be updated on each topology refresh.
    // Set to 'true' if all nodes in topology have task monitoring enabled.
    @volatile private[this] var gridTaskMonitoringEnabled = false

    // Visor event log.
    private[this] val evtBuf = VisorCircularBuffer[VisorEvent](MAX_EVTS)

    /**
     * Holds only task and job events and is the sole input of tasks. Its mutex also guards
     * cachedTasks, so buffer changes and cache invalidation happen under one lock.
     */
    private[this] val taskEvtBuf = VisorCircularBuffer[VisorEvent](MAX_TASK_EVTS)

    // Current nodes metrics.
    private[this] val nodesHistByTime = VisorCircularBuffer[(Long, Map[UUID, VisorNodeMetrics])](MAX_HIST)
    /**
     * Latest node metrics snapshot. nodesHistByTime keeps up to MAX_HIST snapshots, newest first.
     */
    @volatile private[this] var nodesLast = None: Option[(Long, Map[UUID, VisorNodeMetrics])]

    // Tic in ms.
    @volatile private[this] var freq = VisorPreferences.getRefreshFreq

    // Event throttle - timeout since last same event occurrence.
    @volatile private[this] var evtThrottle = VisorPreferences.getEventsThrottle

    /**
     * Refresh timer, also used as a lock for connect, disconnect and refresh.
     *
     * @note Access must be explicitly synchronized.
     */
    private[this] val timer = new Timer()

    /**
     * Latest refresh task.
     *
     * @note Access must be explicitly synchronized.
     */
    @volatile private[this] var refreshTask: RefreshTask = null

    /** Whether Visor is connected to cluster. */
    @volatile private[this] var isConVal = false

    /** Total CPUs. */
    @volatile private[this] var cpusVal: Int = 0

    /**
     * Configuration path reported by the driver on the last refresh.
     */
    @volatile private[this] var cfgPathVal = None: Option[String]

    /**
     * Grid name reported by the driver on the last refresh.
     */
    @volatile private[this] var gridNameVal = None: Option[String]

    /**
     * Time of the last refresh pass. All histories written in that pass use this same value as
     * their key.
     */
    @volatile private[this] var lastUpdVal: Long = System.currentTimeMillis()

    /**
     * Fetched once from the driver by latestVersion and never refetched while set. disconnect does
     * not reset it.
     */
    @volatile private[this] var latestVer = None: Option[String]

    // Throttle for new version check.
    @volatile private[this] var newVerLastTime = 0L

    /**
     * Telemetry triggers by key. The refresh task calls update on every one after notifying
     * listeners.
     */
    private[this] val triggers = Map[String, VisorTelemetryTrigger](
        TT_MIN_NODES_COUNT -> new VisorTelemetryMinNodesCountTrigger,
        TT_MAX_NODES_COUNT -> new VisorTelemetryMaxNodesCountTrigger,
        TT_CACHE_MISSES -> new VisorTelemetryCacheMissesTrigger,
        TT_CACHE_ROLLBACKS -> new VisorTelemetryCacheRollbacksTrigger,
        TT_USED_HEAP -> new VisorTelemetryUsedHeapTrigger,
        TT_CPU_LOAD -> new VisorTelemetryCpuLoadTrigger,
        TT_CPU_GC_LOAD -> new VisorTelemetryCpuGcLoadTrigger,
        TT_TASKS_FAILED -> new VisorTelemetryTasksFailedTrigger,
        TT_TASKS_JOB_CANCELLED -> new VisorTelemetryTasksJobCancelledTrigger,
        TT_TASKS_TIMEDOUT -> new VisorTelemetryTasksTimedoutTrigger,
        TT_CACHE_DEVIATION -> new VisorTelemetryCacheDeviationTrigger,
        TT_GGFS_FREE_SPACE -> new VisorTelemetryGgfsFreeSpaceTrigger,
        TT_STREAMING_MAX_WAITING_QUEUE_SIZE -> new VisorTelemetryStreamingMaxWaitingQueueSizeTrigger,
        TT_STREAMING_MAX_LOAD_DEVIATION -> new VisorTelemetryStreamingMaxLoadDeviationTrigger,
        TT_MONGO_FAILURES -> new VisorTelemetryMongoFailuresTrigger,
        TT_MONGO_DOCUMENTS_DEVIATION -> new VisorTelemetryDocumentsDeviationTrigger,
        TT_MONGO_AVG_QUERY_TIME -> new VisorTelemetryAverageQueryTimeTrigger,
        TT_MONGO_AVG_UPDATE_TIME -> new VisorTelemetryAverageUpdateTimeTrigger,
        TT_MONGO_AVG_INSERT_TIME -> new VisorTelemetryAverageInsertTimeTrigger,
        TT_MONGO_AVG_REMOVE_TIME -> new VisorTelemetryAverageRemoveTimeTrigger,
        TT_MONGO_MAX_QUERY_TIME -> new VisorTelemetryMaxQueryTimeTrigger,
        TT_MONGO_MAX_UPDATE_TIME -> new VisorTelemetryMaxUpdateTimeTrigger,
        TT_MONGO_MAX_INSERT_TIME -> new VisorTelemetryMaxInsertTimeTrigger,
        TT_MONGO_MAX_REMOVE_TIME -> new VisorTelemetryMaxRemoveTimeTrigger
    )

    // Visor events auto-generated IDs.
    private val evtIdGen = new AtomicLong()

    /**
     * The first refresh runs at once, because startRefresh schedules with zero delay. A driver
     * already held is simply replaced here; only disconnect calls the driver's disconnect.
     */
    @impl def connect(newDrv: VisorGuiModelDriver) {
        timer.synchronized {
            drv = Some(newDrv)

            startRefresh()
        }

        stateLsnrs._1()
    }

    @impl def setStateListeners(onConn: () => Unit, onDisconn: () => Unit) {
        stateLsnrs = (onConn, onDisconn)
    }

    @impl def hasDriver: Boolean = drv.isDefined

    /**
     * Refresh is stopped first and any running pass is awaited, so no refresh can write data after
     * the state below is cleared. Listeners of both sources are then notified so views redraw an
     * empty model.
     */
    @impl def disconnect() {
        timer.synchronized {
            stopRefresh()

            top = (IndexedSeq.empty, IndexedSeq.empty, Map.empty, IndexedSeq.empty)

            // cachedTasks is reset under the same mutex that tasks uses, so a concurrent rebuild
            // cannot publish tasks computed from the old buffer after it is cleared.
            taskEvtBuf.mutex.synchronized {
                cachedTasks = null

                taskEvtBuf.clear()
            }

            evtBuf.mutex.synchronized { evtBuf.clear() }

            licMap = Map.empty
            cacheMap = Map.empty
            cacheLast = None

            cacheHistByTime.mutex.synchronized { cacheHistByTime.clear() }

            ggfsMap = Map.empty
            ggfsSeq = Seq.empty
            ggfsLast = None

            ggfsHistByTime.mutex.synchronized { ggfsHistByTime.clear() }

            nodesHistByTime.mutex.synchronized { nodesHistByTime.clear() }
            nodesLast = None

            cfgMap.clear()

            visorLic = null
            isConVal = false
            cpusVal = 0
            cfgPathVal = None
            gridNameVal = None
            streamersLast = (-1, Map())
            mongosLast = Map.empty

            streamersHist.mutex.synchronized { streamersHist.clear() }

            drLast = (-1, Map())

            drHist.mutex.synchronized { drHist.clear() }

            // The driver is disconnected only after every snapshot is cleared, and then dropped,
            // so isConnected and every delegating command see no driver.
            drv.foreach(_.disconnect())

            drv = None

            // Reuses the refresh helper to zero the CPU count and publish empty topology views.
            updateHistoryCpuAndTopology(Seq.empty, IndexedSeq.empty, Map.empty)

            notifyListeners(EVENTS)
            notifyListeners(TOPOLOGY)
        }

        stateLsnrs._2()
    }

    @impl def refreshNow() {
        // Stopping and restarting makes a new frequency take effect and forces an immediate pass.
        // It does nothing while no driver is held.
        timer.synchronized { if (drv.isDefined) { stopRefresh(); startRefresh() } }
    }

    /**
     * Returns current Visor driver or throws `IllegalStateException` if not connected.
     */
    private def driver: VisorGuiModelDriver =
        // Every delegating command goes through here. It throws when no driver is held or the
        // driver reports it is not connected. RefreshTask.run relies on this: the
        // IllegalStateException it raises after a disconnect is swallowed without logging.
        connectedDriver.getOrElse(throw new IllegalStateException("Visor is not connected to a grid."))

    /**
     * Returns connected Visor driver.
     */
    private def connectedDriver: Option[VisorGuiModelDriver] = drv.filter(_.connected)

    /**
     * @return `True` if model is connected.
     */
    @impl def isConnected: Boolean = connectedDriver.isDefined

    /**
     * @param hosts Collection of hosts.
     * @param nodeSeq Sequence of nodes.
     * @param nodeMap Map of nodes.
     */
    private def updateHistoryCpuAndTopology(hosts: Seq[VisorHost],
        nodeSeq: IndexedSeq[VisorNode], nodeMap: Map[UUID, VisorNode]) {
        // hosts arrives deduplicated from refresh, so every host's CPUs are counted once.
        val hostSeq = hosts.toIndexedSeq

        // Sum of CPUs over hosts. For example, hosts with 4 and 8 CPUs give 12.
        cpusVal = hostSeq.foldLeft(0)((s, h) => s + h.cpus)

        // All four topology views are published in one volatile write. nodes, hosts, nodesById and
        // nodeIds each read a tuple that came from a single refresh.
        top = (nodeSeq, hostSeq, nodeMap, nodeSeq.map(_.id))
    }

    /**
     * @param freq Refresh frequency.
     */
    @impl def refreshAt(freq: Long) {
        // Timer.schedule rejects a non-positive period, so a zero or negative frequency could
        // never be scheduled.
        assert(freq > 0)

        this.freq = freq

        // Reschedules the task at once so the new period takes effect.
        refreshNow()
    }

    /**
     * @param throttle Events throttle time.
     */
    @impl def eventsThrottle(throttle: Long) {
        // The value feeds the duplicate-message window in addEvent. Events already throttled use
        // twice this value.
        assert(throttle > 0)

        evtThrottle = throttle
    }

    /**
     * Starts refresh.
     */
    private def startRefresh() {
        // Callers (connect, refreshNow) hold the timer lock, so refreshTask is not swapped
        // concurrently.
        assert(Thread.holdsLock(timer))

        if (refreshTask != null) {
            // The previous task is cancelled without waiting for a running pass, unlike
            // stopRefresh. A pass already in progress may still finish.
            refreshTask.cancel()
        }

        refreshTask = new RefreshTask()

        // Fixed-delay schedule: the first pass runs immediately, and each later pass starts freq
        // ms after the previous one began. Timer delays subsequent runs when one is late.
        timer.schedule(refreshTask, 0L, freq)
    }

    /**
     * Stops refresh.
     */
    private def stopRefresh() {
        // Called from disconnect and refreshNow while holding the timer lock.
        assert(Thread.holdsLock(timer))

        // Stop task execution timer.
        if (refreshTask != null) {
            // Cancel comes before waiting. cancel also opens initLatch, so a thread blocked in
            // awaitFirstRefresh is released even if the task never ran.
            refreshTask.cancel()

            val task = refreshTask

            refreshTask = null

            // Blocks until an in-flight run finishes, then moves the task's guard to its stopped
            // state. A run the Timer still starts afterwards returns immediately.
            task.awaitCompletion()
        }
    }

    /**
     * An empty ID list yields no nodes rather than all nodes. Otherwise the current topology is
     * filtered in its own order, and IDs not in the topology are ignored.
     */
    @impl def nodesFor(nids: scala.collection.Iterable[UUID]): IndexedSeq[VisorNode] =
        if (nids.nonEmpty) nodes.filter(n => nids.exists(_ == n.id)) else IndexedSeq.empty[VisorNode]

    @impl def cpuLoadPct(nids: Seq[UUID]): (Double, Double, Double) = {
        // Nodes are grouped by host so that a host running several nodes counts once in the
        // averages below.
        val nodesPerHost = nodesFor(nids).groupBy(_.host).values

        if (nodesPerHost.nonEmpty) {
            var curCpuLoad = 0.0
            var avgCpuLoad = 0.0
            var gcCpuLoad = 0.0

            nodesPerHost.foreach(nodesOnHost => {
                val (cl, lcl, gcl) = nodesOnHost.foldLeft((0.0, 0.0, 0.0))((acc, n) => {
                    // Nodes reporting a negative CPU load add nothing to the sums, but they still
                    // count in the host's divisor below.
                    if (n.metrics.curCpuLoad >= 0) {
                        val (cur, avg, gc) = acc

                        (cur + n.metrics.curCpuLoad, avg + n.metrics.avgCpuLoad, gc + n.metrics.curGcCpuLoad)
                    }
                    else
                        acc
                })

                // Per-host average. Example: host A with loads 0.4 and 0.2 gives 0.3; host B with
                // one node at 0.5 gives 0.5. The result below is (0.3 + 0.5) * 100 / 2 = 40
                // percent.
                curCpuLoad += cl / nodesOnHost.size
                avgCpuLoad += lcl / nodesOnHost.size
                gcCpuLoad += gcl / nodesOnHost.size
            })

            // Each host weighs equally in the final percentage, whatever its node count.
            val hostCount = nodesPerHost.size

            (curCpuLoad * 100 / hostCount, avgCpuLoad * 100 / hostCount, gcCpuLoad * 100 / hostCount)
        }
        else
            (0.0, 0.0, 0.0)
    }

    @impl def heap(nids: Seq[UUID]): (Double, Double, Double) = {
        // Grouping by host makes each host count once. Only the first node's metrics stand for the
        // whole host.
        val nodesPerHost = nodesFor(nids).groupBy(_.host).values

        if (nodesPerHost.nonEmpty) {
            var max = 0L
            var used = 0L
            var committed = 0L
            var cnt = 0

            nodesPerHost.foreach(nodesOnHost => {
                val m = nodesOnHost.head.metrics

                // Hosts whose first node reports a negative maximum heap are skipped and left out
                // of the count.
                if (m.heapMemoryMaximum >= 0) {
                    max += m.heapMemoryMaximum
                    used += m.heapMemoryUsed
                    committed += m.heapMemoryCommitted
                    cnt += 1
                }
            })

            // Integer mean over counted hosts. Example: maxima of 4096 and 2048 give 3072. All
            // zeros are returned when every host was skipped.
            if (cnt > 0) (max / cnt, used / cnt, committed / cnt) else (0L, 0L, 0L)
        }
        else
            (0L, 0L, 0L)
    }

    @impl def upTime(nids: UUID*): (Long, Long) = {
        // Uptimes of the selected nodes only. An empty selection gives (0, 0).
        val upTimes = nodesFor(nids).map(_.upTime)

        // Maximum and truncated integer mean. Example: 10, 20 and 40 give (40, 23).
        if (upTimes.nonEmpty) (upTimes.max, upTimes.sum / upTimes.size) else (0L, 0L)
    }

    /**
     * Whether node with given ID is a Visor node.
     *
     * @param nid Node ID.
     */
    @impl def isVisorNode(nid: UUID): Boolean = {
        assert(nid != null)

        // Throws IllegalStateException when not connected, through driver.
        driver.visorNode(nid)
    }

    /**
     * Waits for first topology refresh complete.
     */
    @impl def awaitFirstRefresh(time: Long) {
        // refreshTask is read once into a local, because stopRefresh may set the field to null
        // concurrently.
        val task = refreshTask

        // connect must have been called before this.
        assert(task != null, "VisorLicense task has not been initialized yet.")

        // Returns after the first pass finishes, whether it succeeded or failed, when the task is
        // cancelled, or when the timeout expires.
        task.awaitInit(time)
    }

    /**
     * Returns collection of nodes.
     */
    @impl def nodes: IndexedSeq[VisorNode] = top._1

    /**
     * Returns hosts.
     */
    @impl def hosts: IndexedSeq[VisorHost] = top._2

    /**
     * Returns all neighbor nodes.
     */
    @impl def neighbors: Seq[VisorNode] = driver.neighbors

    /**
     * Returns the nodes of the last refresh (the grid topology).
     */
    @impl def topology: Seq[VisorNode] = top._1

    /**
     * Returns Map with pairs nodeId -> VisorNode.
     */
    @impl def nodesById: Map[UUID, VisorNode] = top._3

    /**
     * Returns nodes IDs.
     */
    @impl def nodeIds: IndexedSeq[UUID] = top._4

    @impl val version = VISOR_VER

    @impl val build = VISOR_BUILD

    /**
     * Parsed once at construction as day, month, four-digit year in the US locale. A malformed
     * constant would make the constructor throw a ParseException.
     */
    @impl val release: java.util.Date = new SimpleDateFormat("ddMMyyyy", Locale.US).parse(VISOR_RELEASE_DATE)

    @impl val copyright = VISOR_COPYRIGHT

    /**
     * @return Tasks info.
     */
    @impl def tasks: IndexedSeq[VisorTask] = {
        // The rebuild holds the buffer's mutex, so the buffer cannot change between the two passes
        // and concurrent callers share one result.
        taskEvtBuf.mutex.synchronized {
            if (cachedTasks == null) {
                // Topology is snapshotted once so both passes judge node membership against the
                // same set.
                val nodesById0 = nodesById

                // Sessions by ID and by task name.
                var sessById = Map.empty[GridUuid, VisorTaskSessionImpl]
                // Sessions grouped by task name; filled by getSession.
                var sessByTask = Map.empty[String, mutable.HashSet[VisorTaskSession]]

                // All discovered tasks.
                var taskMap = Map.empty[String, (String, Boolean)]

                /**
                 * Get task session for specified task.
                 *
                 * @param id Task session id.
                 * @param taskName Task name.
                 * @return Task session.
                 */
                def getSession(id: GridUuid, taskName: String, taskClsName: String) = {
                    // Returns the existing session for the ID or creates one. It always adds the
                    // session to its task name's set; adding the same session object again leaves
                    // the set unchanged.
                    assert(id != null)
                    assert(taskName != null)

                    val ses = sessById.get(id) match {
                        case Some(s) => s
                        case None =>
                            val newSes = new VisorTaskSessionImpl(id, taskName, taskClsName)

                            sessById = sessById + (id -> newSes)

                            newSes
                    }

                    val set = sessByTask.get(taskName) match {
                        case Some(s) => s
                        case None =>
                            val s = new mutable.HashSet[VisorTaskSession]

                            sessByTask = sessByTask + (taskName -> s)

                            s
                    }

                    set += ses

                    ses
                }

                // First pass: collect sessions by events and discovered tasks.
                taskEvtBuf foreach ((e: VisorEvent) => {
                    e.source match {
                        case taskEvt: VisorGridTaskEvent =>
                            // Each task event ensures its session exists before state is updated.
                            val ses = getSession(taskEvt.taskSessionId, taskEvt.taskName, taskEvt.taskClassName)

                            // The first event seen for a name fixes its class name and internal
                            // flag for the built task.
                            if (!taskMap.contains(taskEvt.taskName))
                                taskMap = taskMap + (taskEvt.taskName -> (taskEvt.taskClassName, taskEvt.internal))

                            // Every event widens the session's node set and its start and end time
                            // range.
                            ses.nodeIds = ses.nodeIds + taskEvt.nid
                            ses.startTs = math.min(ses.startTs, taskEvt.timestamp)
                            ses.endTs = math.max(ses.endTs, taskEvt.timestamp)

                            taskEvt.typeId match {
                                // A start reported by a node no longer in topology is kept out of
                                // the session's event list. It only turns STARTED back into
                                // UNDEFINED and records the originating node.
                                case EVT_TASK_STARTED if !nodesById0.contains(taskEvt.nid) =>
                                    if (ses.state == STARTED)
                                        ses.state = UNDEFINED

                                    ses.originalNodeId = taskEvt.nid

                                case evtType =>
                                    ses.events = ses.events :+ taskEvt

                                    evtType match {
                                        case EVT_TASK_STARTED =>
                                            // A start upgrades only UNDEFINED. A session already
                                            // FINISHED, FAILED or TIMEDOUT keeps that state when
                                            // its start event is processed later.
                                            if (ses.state == UNDEFINED)
                                                ses.state = STARTED

                                            ses.originalNodeId = taskEvt.nid

                                        case EVT_TASK_FINISHED =>
                                            // The nested test comes down to this: UNDEFINED or
                                            // STARTED becomes FINISHED, while FAILED and TIMEDOUT
                                            // are kept.
                                            if (ses.state != UNDEFINED) {
                                                if (ses.state == STARTED)
                                                    ses.state = FINISHED
                                            }
                                            else
                                                ses.state = FINISHED

                                            ses.originalNodeId = taskEvt.nid

                                        case EVT_TASK_FAILED =>
                                            // Failure overrides only UNDEFINED or STARTED, so
                                            // FINISHED and TIMEDOUT stay as they are.
                                            if (ses.state == UNDEFINED || ses.state == STARTED)
                                                ses.state = FAILED

                                        case EVT_TASK_TIMEDOUT =>
                                            // A timeout always wins, whatever the previous state.
                                            ses.state = TIMEDOUT

                                        case EVT_TASK_SESSION_ATTR_SET | EVT_TASK_REDUCED =>
                                        // No-op.

                                        case _ => assert(false, "Unexpected event: " + taskEvt) // Let's know if we missed smth...
                                    }
                            }

                        case jobEvt: VisorGridJobEvent =>
                            // Job events create or extend sessions keyed by the job's task session
                            // ID. A task name seen only in job events gets sessions but no taskMap
                            // entry, so no task is built for it.
                            val ses = getSession(jobEvt.taskSessionId, jobEvt.taskName, jobEvt.taskClassName)

                            jobEvt.typeId match {
                                case EVT_JOB_TIMEDOUT | EVT_JOB_REJECTED | EVT_JOB_FAILED | EVT_JOB_CANCELLED =>
                                    // Any terminal failure kind marks the job's node as failed for
                                    // the session.
                                    ses.failedNodeIds = ses.failedNodeIds + jobEvt.nid

                                case _ => // No-op.
                            }

                            ses.nodeIds = ses.nodeIds + jobEvt.nid
                            ses.startTs = math.min(ses.startTs, jobEvt.timestamp)
                            ses.endTs = math.max(ses.endTs, jobEvt.timestamp)

                            // A job start from a node that has left the topology is left out of
                            // the events list. It still counts in the node set and time range
                            // above.
                            if (jobEvt.typeId != EVT_JOB_STARTED || nodesById0.contains(jobEvt.nid))
                                ses.events = ses.events :+ jobEvt

                        case _ => // No-op.
                    }
                })

                // Sized to the number of distinct task names found in the first pass.
                val tasksBuf = new ArrayBuffer[VisorTaskImpl](taskMap.size)

                // Second pass: create task objects and assign them sessions.
                for ((taskName, (className, internal)) <- taskMap)
                    // One task per discovered name, carrying every session collected for that
                    // name.
                    tasksBuf += new VisorTaskImpl(
                        taskName,
                        className,
                        internal,
                        sessByTask.getOrElse(taskName, mutable.HashSet.empty[VisorTaskSession]).toArray)

                // Published while the mutex is still held. It stays cached until refresh or
                // disconnect sets it back to null.
                cachedTasks = tasksBuf.toIndexedSeq
            }

            cachedTasks
        }
    }

    /**
     * @return Sessions of all tasks.
     */
    @impl def sessions: IndexedSeq[VisorTaskSession] =
        // Sessions are reachable only through tasks, so sessions whose task name appeared only in
        // job events are not included.
        tasks.map(_.sessions).flatten[VisorTaskSession]

    /**
     * @return `True` if task monitoring enabled.
     */
    @impl def taskMonitoringEnabled: Boolean =
        // Monitoring counts as on only when Visor asked for it and every node in the last refresh
        // reported it enabled.
        visorTaskMonitoringEnabled && gridTaskMonitoringEnabled

    /**
     * Turn on/off task monitoring on all nodes in topology.
     */
    @impl def toggleTaskMonitoring(): Boolean = {
        // Visor's wish is flipped first, and the new value is pushed to every node in the current
        // topology. The driver's result is returned unchanged.
        visorTaskMonitoringEnabled = !visorTaskMonitoringEnabled

        driver.toggleTaskMonitoring(nodeIds, visorTaskMonitoringEnabled)
    }

    /**
     * Gets collections of events.
     */
    @impl def events: VisorCircularBuffer[VisorEvent] = evtBuf

    /**
     * Gets current refresh rate.
     */
    @impl def refreshFreq: Long = freq

    /**
     * Gets collection of nodes metrics collected so far.
     */
    @impl def nodesHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, VisorNodeMetrics])] = nodesHistByTime

    /**
     * Gets collection of node metrics collected from last collect.
     */
    @impl def nodesLastMetrics: Option[(Long, Map[UUID, VisorNodeMetrics])] = nodesLast

    /**
     * Gets last update.
     */
    @impl def lastUpdate: Long = lastUpdVal

    /**
     * Gets node configuration property.
     */
    @impl def configPath: Option[String] = cfgPathVal

    /**
     * Gets cluster CPU's total number.
     */
    @impl def cpus: Int = cpusVal

    @impl def gridName: Option[String] = gridNameVal

    /**
     * Gets collection of licenses.
     */
    @impl def licenses: Map[UUID, VisorLicense] = licMap

    /**
     * Gets map of caches.
     */
    @impl def caches: Map[UUID, Seq[VisorCache]] = cacheMap

    /**
     * Gets sequence of cache names.
     */
    @impl def cacheNames: Seq[String] = cacheMap.values.flatten.map(_.name).toSet.toSeq

    /**
     * Gets caches with specified name.
     */
    @impl def cacheNodes(cacheName: String): Map[UUID, VisorCache] =
        // For each node, the first cache with that name. Nodes without it are removed by the null
        // filter.
        cacheMap.mapValues(_.find(_.name == cacheName).getOrElse(null)).filter(_._2 != null)

    /**
     * Gets nids of caches with specified name.
     */
    @impl def cacheNodeIds(cacheName: String): Seq[UUID] =
        // Nodes whose cache list has at least one cache with the given name.
        cacheMap.collect { case (nid, caches) if caches.exists(_.name == cacheName) => nid }.toSeq

    /**
     * Gets cache metrics history based on time period.
     *
     * @return Map of cache history based on time period.
     */
    @impl def cacheHistoryByTime = cacheHistByTime

    /**
     * Gets cache metrics for last collect.
     *
     * @return Map of latest cache metrics.
     */
    @impl def cacheLastMetrics: Option[(Long, Map[UUID, Seq[VisorCache]])] = cacheLast

    /**
     * Gets sequence of grouped GGFS with specified name.
     *
     * @return Sequence of GGFS instances with nodes where GGFS defined.
     */
    @impl def allGgfs: Seq[(VisorGgfs, Set[UUID])] =
        // Pairs each merged GGFS with the set of nodes hosting an instance of the same name.
        ggfsSeq.map(g => (g, ggfsMap.filter(_._2.exists(_.name == g.name)).keySet))

    /**
     * Gets sequence of nids of GGFS nodes.
     */
    @impl def ggfsNodes(ggfsName: String): Seq[UUID] =
        // Nodes holding a GGFS instance with the given name.
        ggfsMap.filter(_._2.exists(_.name == ggfsName)).keySet.toSeq

    /**
     * Gets GGFS instances defined on the node.
     */
    @impl def ggfsByNode(nodeId: UUID): Seq[VisorGgfs] = ggfsMap.getOrElse(nodeId, Seq.empty)

    /**
     * Gets GGFS metrics history based on time period.
     *
     * @return List of GGFS metrics history.
     */
    @impl def ggfsHistoryByTime = ggfsHistByTime

    /**
     * Gets GGFS metrics for last collect.
     *
     * @return Collection of latest GGFS metrics.
     */
    @impl def ggfsLastMetrics: Option[(Long, Map[UUID, Seq[VisorGgfs]])] = ggfsLast

    /**
     * Clears GGFS profiler logs.
     *
     * @param ggfsName GGFS instance name.
     * @param nid Node to execute on.
     * @return Profiler logs clearing result.
     */
    @impl def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Long, Long)] =
        // Throws IllegalStateException when not connected, through driver.
        driver.ggfsProfilerClearLogs(ggfsName, nid).map(r => (r._1.toLong, r._2.toLong))

    /**
     * GGFS profiler logs synchronous collection.
     *
     * @param ggfsName Name of GGFS instance.
     * @return Profiler entries aggregated by path.
     */
    @impl def ggfsProfilerData(ggfsName: String): List[VisorGgfsProfilerEntry] = {
        assert(ggfsName != null)

        // Returns an empty list instead of throwing when disconnected.
        if (isConnected) {
            // One node per host.
            val nids = ggfsNodes(ggfsName).flatMap(nid => nodesById.get(nid)).groupBy(_.host).values.map(_.head.id)

            // All requests are issued before any result is awaited, so the hosts work in parallel.
            // A request that fails to start is logged and replaced by an already-completed empty
            // result.
            val futsByNodes = nids map (nid => {
                val f = try {
                    driver.ggfsProfilerData(nid, ggfsName)
                }
                catch {
                    case e: Exception =>
                        omg("Failed to get profiler data from node: " + nodeId(nid), e)

                        new VisorSuccessFuture(List.empty[VisorGgfsProfilerEntry])
                }

                nid -> f
            })

            // Each future is awaited in turn. A failure is logged against its node and counts as
            // no entries, so one bad node does not lose the others' data.
            val res = futsByNodes map (f => {
                try
                    f._2.get
                catch {
                    case e: Exception =>
                        omg("Failed to get profiler data from node: " + nodeId(f._1), e)

                        List.empty[VisorGgfsProfilerEntry]
                }
            })

            // Entries from all hosts are grouped by path and merged into one entry per path. The
            // order of the resulting list follows the grouping, not the input.
            res.flatten.groupBy(_.path).values.map(aggregateGgfsProfilerEntries(_)).toList
        }
        else
            List.empty
    }

    /**
     * Formats the GGFS.
     */
    @impl def ggfsFormat(ggfsName: String): Boolean = {
        // Any one hosting node is asked to run the format. false is returned when no node holds
        // that GGFS.
        ggfsNodes(ggfsName).headOption match {
            case Some(nid)  =>
                driver.ggfsFormat(nid, ggfsName)

            case None =>
                false
        }
    }

    /**
     * Enables GGFS sampling.
     *
     * @param ggfsName Name of GGFS instance.
     */
    @impl def ggfsEnableSampling(ggfsName: String, state: JavaBoolean) {
        // Sampling is sent to one hosting node only. It silently does nothing when none exists.
        ggfsNodes(ggfsName).headOption match {
            case Some(nid)  => driver.ggfsEnableSampling(nid, ggfsName, state)
            case None       => ()
        }
    }

    /**
     * Gets Visor license descriptor.
     */
    @impl def visorLicense: Option[VisorLicense] = Option(visorLic)

    /**
     * Uploads license to the node.
     *
     * @param nid Node ID.
     * @param licTxt License text.
     */
    @impl def uploadLicenseAsync(nid: UUID, licTxt: String):
        VisorFuture[Either[GridProductLicenseException, UUID]] = {
        // licTxt must not be null.
        assert(licTxt != null)

        val fut = driver.uploadLicenseAsync(nid, licTxt)

        // Success needs no action here. On failure the license map is cleared, and the next
        // successful refresh refills it.
        fut.listen((res: Either[GridProductLicenseException, UUID]) => (), (e: Exception) => licMap = Map.empty)

        fut
    }

    /**
     * Gets latest files matching regex in specified folder.
     *
     * @param nid Node Id.
     * @param folder Folder path.
     * @param regex File name regular expression.
     * @param maxTotalSize Maximum total files size.
     * @return Latest text files.
     */
    /**
     * The driver reports each file's last modification time; a file counts as changed (`true`)
     * when it was modified within the last refresh period.
     */
    @impl def latestTextFiles(nid: UUID, folder: String, filter: String, maxTotalSize: Long): Seq[(String, Long, Boolean)] =
        driver.latestTextFiles(nid, folder, filter, maxTotalSize).map(changed)

    @impl def latestTextFile(nid: UUID, folder: String, filter: String): Option[(String, Long, Boolean)] =
        driver.latestTextFile(nid, folder, filter).map(changed)

    /**
     * @param f File path, size and last modification time.
     * @return File path, size and whether it changed within the last refresh period.
     */
    private def changed(f: (String, Long, Long)): (String, Long, Boolean) =
        (f._1, f._2, System.currentTimeMillis() - f._3 <= freq)

    @impl def fileTail(nid: UUID, path: String, blockSz: Int, lastModified: Long): Either[IOException, VisorFileBlock] =
        driver.fileTail(nid, path, blockSz, lastModified)

    /**
     * The block read starts `lineOff` bytes after `blockOff` (the offset a line start was found at
     * within the block read from `blockOff`), and holds at most `blockSz` bytes. No modification
     * time is known here, so an offset past the file's end gives an empty block, not an error.
     */
    @impl def fileOffset(nid: UUID, path: String, lineOff: Long, blockOff: Int, blockSz: Long):
        Either[IOException, VisorFileBlock] =
        driver.fileOffset(nid, path, blockOff + lineOff, math.min(blockSz, Int.MaxValue).toInt, 0L)

    @impl def fileProperties(nid: UUID, folder: String, pattern: String,
        isRegex: Boolean): Option[(Long, String, String)] = {
        driver.fileProperties(nid, folder, pattern, isRegex)
    }

    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean =
        driver.isCharsetSupported(nid, charsetName)

    @impl def searchLogs(nids: Seq[UUID], folder: String, searchStr: String, filePtrn: String, maxCnt: Int):
        VisorFuture[Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]]] = {
        driver.searchLogs(nids, searchStr, folder, filePtrn, maxCnt)
    }

    /**
     * Registers new listener.
     *
     * @param grpKey Group key.
     * @param src Notification source.
     * @param f Listener.
     */
    @impl def register(grpKey: LsnrKey, src: Evt)(f: (Evt) => Unit) {
        // All three arguments must be non-null.
        assert(grpKey != null)
        assert(src != null)
        assert(f != null)

        // Throws NoSuchElementException for a source other than EVENTS or TOPOLOGY, since only
        // those two keys exist.
        synchronized {
            val map = lsnrMap(src)

            val newMap = map.get(grpKey) match {
                // A new listener is prepended, so listeners in one group are called newest first.
                case Some(l) => map + (grpKey -> (f :: l))
                case None => map + (grpKey -> List(f))
            }

            // The whole outer map is replaced, so a notifyListeners call already iterating keeps
            // its old snapshot.
            lsnrMap = lsnrMap + (src -> newMap)
        }
    }

    /**
     * Removes registered listeners.
     *
     * @param grpKey Group key.
     */
    @impl def unregister(grpKey: LsnrKey) {
        // Drops the whole group key, with every listener in it, for one source.
        def removeFrom(src: Evt) {
            assert(src != null)

            synchronized { lsnrMap = lsnrMap + (src -> (lsnrMap(src) - grpKey)) }
        }

        assert(grpKey != null)

        // Both sources are cleared, because register may have used either.
        removeFrom(EVENTS)
        removeFrom(TOPOLOGY)
    }

    /**
     * Ping node by its ID.
     *
     * @param nid Node ID.
     * @return 'true' if node replies or 'false' if node with given ID not found.
     */
    @impl def pingNode(nid: UUID): (Boolean, Long, Long) = driver.pingNode(nid)

    @impl def startNodes(specs: JavaCollection[JavaMap[String, Object]], dflts: JavaMap[String, Object],
        restart: Boolean, timeout: Int, maxConn: Int): VisorFuture[JavaCollection[GridTuple3[String, JavaBoolean, String]]] =
        driver.startNodes(specs, dflts, restart, timeout, maxConn)

    /**
     * Stop nodes with given IDs.
     *
     * @param nids Nodes to stop.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        // Throws IllegalStateException when not connected, through driver.
        driver.stopNodes(nids)
    }

    /**
     * Restart nodes with given IDs.
     *
     * @param nids Nodes to restart.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        driver.restartNodes(nids)
    }

    /**
     * Spawn visualvm for nodes.
     *
     * @return Whether VisualVM was started and the exception that prevented its start, if any.
     */
    @impl def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception]) = {
        // The executable is searched in this order: VVM_HOME/bin/visualvm, then
        // VVM_HOME/bin/jvisualvm, then jvisualvm in each PATH directory, then
        // JAVA_HOME/bin/jvisualvm. The .exe suffix is added on Windows.
        val ext = if (U.isWindows) ".exe" else ""

        val SLASH = File.separator

        val vvmHome = X.getSystemOrEnv("VVM_HOME")

        var vvmFile = new String()

        // If bin/visualvm does not exist, the path is switched to bin/jvisualvm without a check.
        // The final existence test below covers both.
        if (vvmHome != null && !vvmHome.isEmpty) {
            vvmFile = vvmHome + SLASH + "bin" + SLASH + "visualvm" + ext

            if (!new File(vvmFile).exists) {
                vvmFile = vvmHome + SLASH + "bin" + SLASH + "jvisualvm" + ext
            }
        }

        if (vvmFile.isEmpty) {
            // break() leaves the PATH scan at the first directory holding the executable.
            breakable {
                // Look for VisualVM in directories listed in PATH.
                val path = X.getSystemOrEnv("PATH")

                if (path != null)
                    for (dir <- path.split(File.pathSeparator)) {
                        val f = dir + SLASH + "jvisualvm" + ext

                        if (new File(f).exists) {
                            vvmFile = f

                            break()
                        }
                    }
            }
        }

        if (vvmFile.isEmpty) {
            // If JAVA_HOME is unset, string concatenation yields a path beginning with "null".
            // That path then fails the existence check below.
            val javaHome = X.getSystemOrEnv("JAVA_HOME")

            vvmFile = javaHome + SLASH + "bin" + SLASH + "jvisualvm" + ext
        }

        // A missing executable is reported as an event and returned without an exception.
        if (!new File(vvmFile).exists) {
            wtf("VisualVm not found (specify or fix VVM_HOME environment property)")

            return (false, None)
        }
        else {
            var started = false

            // Nodes reported as neighbors are skipped in the loop below.
            val neighborIds = driver.neighbors.map(_.id).toSet

            val vvmCmd = ArrayBuffer[String](vvmFile)

            for (node <- nodes if nids.contains(node.id) && !neighborIds(node.id)) {
                // Internal addresses are tried before external ones. The first one reachable
                // within 2000 ms is used.
                val neighbor = node.addresses.
                    find(addr => U.reachable(InetAddress.getByName(addr), 2000))

                neighbor match {
                    case Some(addr) =>
                        // Nodes without the JMX port attribute are skipped with a warning.
                        val port = node.attributes.get(
                            "org.renvano.jmx.port")

                        if (port.isEmpty)
                            wtf("JMX is not enabled for node (skipping): " + nodeId(node.id), node.id)
                        else {
                            try {
                                // Each eligible node is launched right away with its own option
                                // only; the shared command keeps just the executable.
                                val nodeCmd = vvmCmd ++ Seq("--openjmx", addr + ":" + port.get)

                                Runtime.getRuntime.exec(nodeCmd.toArray)

                                started = true
                            }
                            catch {
                                case e: Exception =>
                                    VisorDebug.printStackTrace(e)

                                    // The first launch error stops the loop and is returned to the
                                    // caller.
                                    return (false, Some(e))
                            }
                        }

                    case None =>
                        wtf("Visor failed to get reachable address for node (skipping): " + nodeId(node.id), node.id)
                }
            }

            // When no node produced a launch (all neighbors, unreachable or without JMX), VisualVM
            // is started with no connection options.
            if (!started) {
                try {
                    Runtime.getRuntime.exec(vvmCmd.toArray)

                    started = true
                }
                catch {
                    case e: Exception =>
                        VisorDebug.printStackTrace(e)

                        return (false, Some(e))
                }
            }

            (started, None)
        }
    }

    /**
     * Throws IllegalStateException when not connected, through driver.
     */
    @impl def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)] = driver.runGc(nids)

    @impl def nodeConfig(nid: UUID): Option[VisorNodeConfig] =
        // A cached configuration is returned without a remote call. Otherwise the fetch blocks on
        // the driver's future.
        Option(cfgMap.get(nid)) orElse {
            try {
                val res = driver.collectConfig(nid).get

                // putIfAbsent settles a race with nodeConfigAsync or another caller: whichever
                // value was stored first is returned and kept.
                val old = cfgMap.putIfAbsent(nid, res)

                Some(if (old == null) res else old)
            }
            catch {
                // An empty projection or a missing node gives None. Only the stack trace is
                // printed, and no event is added to the log.
                case ee: GridEmptyProjectionException =>
                    VisorDebug.printStackTrace(ee)

                    None

                case ee: VisorNodeMissingException =>
                    VisorDebug.printStackTrace(ee)

                    None

                // Any other failure is logged as an event against the node and also gives None.
                case e: Exception =>
                    omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)

                    None
            }
        }

    /**
     * Shares cfgMap with nodeConfig. A hit returns an already-completed future; a miss stores the
     * result when it arrives and logs failures.
     */
    @impl def nodeConfigAsync(nid: UUID): VisorFuture[VisorNodeConfig] = {
        val cfg = cfgMap.get(nid)

        if (cfg == null) {
            val fut = driver.collectConfig(nid)

            // The fetched configuration is cached only when no other value arrived first.
            fut.listen(res => cfgMap.putIfAbsent(nid, res),
                e => omg("Failed to fetch configuration for: " + nodeId(nid), e, nid))

            fut
        }
        else
            new VisorSuccessFuture(cfg)
    }

    /**
     * Notifies listeners registered for `src`.
     *
     * @param src Sources that generated notifications.
     */
    private[this] def notifyListeners(src: VisorUpdateSource.VisorUpdateSource) {
        assert(src != null)

        // Runs in the caller's thread, for example the timer thread during refresh. A listener
        // that throws stops the listeners after it in this pass.
        lsnrMap(src).values.flatten.foreach(_(src))
    }

    /**
     * Adds Visor event.
     *
     * @param evtKind Event kind.
     * @param msg Message text.
     * @param tip Tool tip.
     * @param hyperlinks Map of action name to hyperlink's action.
     * @param e Optional throwable to add to event's message.
     * @param evtNodeId Optional event node ID.
     * @param evtMacs Optional event node MACs.
     */
    @impl def addEvent(
        typ: Evt,
        msg: String,
        @Nullable tip: String = null,
        hyperlinks: Map[String, Action] = Map.empty,
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        evtMacs: Seq[String] = Seq.empty,
        notify: Boolean = true) {
        val evtKind = VisorEventKind(typ.id)

        // evtKind and msg must be non-null.
        assert(evtKind != null)
        assert(msg != null)

        // Auto-generated ID.
        val autoId = evtIdGen.incrementAndGet()

        // One clock reading serves both as the throttle reference and as the new event's
        // timestamp.
        val now = System.currentTimeMillis()

        val evts =
            // Finds log entries with the same message inside the throttle window. An entry already
            // throttled gets twice the window. Example with throttle 5000: an event at t=0, a
            // repeat at t=3000 marks it throttled, a repeat at t=8000 is still within 10000, and
            // one at t=12000 adds a new event.
            evtBuf.mutex.synchronized {
                evtBuf.toSeq(ve =>
                    ve.message == msg && (now - ve.timestamp) <= evtThrottle * (if (ve.throttled) 2 else 1))
            }

        // Only the most recent matching entry matters.
        evts.sortBy(_.timestamp).lastOption match {
            case Some(evt) =>
                // Listeners are told only when an entry first becomes throttled. Further
                // suppressed repeats change nothing.
                if (!evt.throttled) {
                    evt.throttled = true

                    notifyListeners(EVENTS)
                }

            case None =>
                evtBuf.mutex.synchronized {
                    // Events added here have no grid event as source, unlike those built during
                    // refresh.
                    evtBuf += new VisorEventImpl(null, evtNodeId == null, now, autoId, msg, tip, hyperlinks, evtKind,
                        evtNodeId, if (evtMacs.isEmpty) null else evtMacs, e)
                }

                notifyListeners(EVENTS)
        }
    }

    /**
     * Clear collected events.
     */
    @impl def clearEvents() {
        // Notifying happens after the lock is released, so listeners may read the buffer without
        // contending.
        evtBuf.mutex.synchronized {
            evtBuf.clear()
        }

        notifyListeners(EVENTS)
    }

    /**
     * Dumps node threads.
     *
     * @param nid Node id.
     * @return Thread infos and array of the deadlocked threads IDs.
     */
    @impl def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long]) = driver.dumpThreads(nid)

    /**
     * Clear collected events by ids.
     *
     * @param ids Event ids to delete.
     */
    @impl def clearEvents(ids: Seq[LsnrKey]) {
        // The whole copy, clear and re-add runs under one lock, so no event added concurrently is
        // lost. Remaining events keep their order.
        evtBuf.mutex.synchronized {
            val copy = VisorCircularBuffer[VisorEvent](MAX_EVTS)

            evtBuf.copyTo(copy)

            evtBuf.clear()

            // The IDs are put into a set so each membership test is constant-time.
            val set = ids.toSet

            copy.foreach(e => if (!set.contains(e.id)) evtBuf += e)
        }

        notifyListeners(EVENTS)
    }

    /**
     * Swap backup caches on specified node.
     *
     * @param nid Node to swap backups on.
     * @param names Cache names to swap backups for.
     */
    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        // Returns the driver's future directly.
        driver.swapCacheBackupsAsync(nid, names)

    /**
     * Compact specified caches on specified node.
     *
     * @param nid Node to compact caches on.
     * @param names Cache names to compact.
     */
    @impl def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        driver.compactCachesAsync(nid, names)

    /**
     * Resets metrics on specified node.
     *
     * @param nid ID of the node to reset metrics on.
     * @return Whether or not metrics has been reset.
     */
    @impl def computeResetMetrics(nid: UUID): Boolean = driver.computeResetMetrics(nid)

    /**
     * Resets metrics on specified cache and node.
     *
     * @param nid ID of the node to reset metrics on.
     * @param cacheName Name of the cache.
     * @return Whether or not metrics has been reset.
     */
    @impl def cacheResetMetrics(nid: UUID, cacheName: String): Boolean =
        driver.cacheResetMetrics(nid, cacheName)

    /**
     * Clears caches.
     *
     * @param nid ID of the node to clear caches on.
     * @param names Cache names to clear.
     */
    @impl def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        driver.clearCachesAsync(nid, names)

    /**
     * Execute query.
     *
     * @param nids Node IDs to execute query on.
     * @param cache Cache name to run query.
     * @param qryTxt Query text.
     * @param pageSize Page size.
     */
    @impl def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int):
        VisorFuture[Either[Exception, VisorFieldsQueryResult]] =
        driver.queryFirstPageAsync(nids, cache, qryTxt, pageSize)

    /**
     * Fetch query next page.
     *
     * @param nid Node ID.
     */
    @impl def queryNextPageAsync(nid: UUID, qryId: String, pageSize: Int): VisorFuture[(Array[Array[AnyRef]], Boolean)] =
        // Rows of Any and of AnyRef are both object arrays.
        driver.queryNextPageAsync(nid, qryId, pageSize).asInstanceOf[VisorFuture[(Array[Array[AnyRef]], Boolean)]]

    /**
     * Finds SQL metadata for particular type.
     *
     * @param nid Node to execute command on.
     * @param cache Cache name.
     */
    @impl def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheSqlMetadata] =
        driver.cacheMetadataAsync(nid, cache)

    /**
     * Asynchronously preload caches in preload thread pool.
     *
     * @param nid Node ID.
     * @param names Collections of cache names.
     * @return Task for preloading caches.
     */
    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[AnyVal] =
        driver.preloadCachesAsync(nid, names).asInstanceOf[VisorFuture[AnyVal]]

    /**
     * Asynchronously loads caches in load thread pool.
     *
     * @param nid Node ID.
     * @param names Collections of cache names.
     * @param args Arguments to pass to the cache loader.
     * @return Task for loading caches.
     */
    @impl def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Object]):
        VisorFuture[Map[String, Int]] = driver.loadCachesAsync(nid, names, ttl, args.asInstanceOf[Array[Any]])

    /**
     * @return Sequence of registered telemetry triggers.
     */
    @impl def telemetryTriggers = triggers

    /**
     * @return Streamers for last collect.
     */
    @impl def streamers = streamersLast._2

    /**
     * Gets streamers history.
     *
     * @return Streamers history.
     */
    @impl def streamersHistory: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorStreamer]])] = streamersHist

    /**
     * Resets specified streamer.
     *
     * @param nid Node ID.
     * @param streamerName Streamer name.
     */
    @impl def streamerReset(nid: UUID, streamerName: String): Boolean =
        driver.streamerReset(nid, streamerName)

    /**
     * Reset metrics for specified streamer.
     *
     * @param nid Node ID.
     * @param streamerName Streamer name.
     */
    @impl def streamerMetricsReset(nid: UUID, streamerName: String): Boolean =
        driver.streamerMetricsReset(nid, streamerName)

    /**
     * @return MongoDB accelerators for last collect, by the node that runs each.
     */
    @impl def mongos: Map[UUID, VisorMongo] = mongosLast

    /**
     * @return Latest version or `None` if it is not available.
     */
    @impl def latestVersion: Option[String] = {
        // Fetched only while connected and only once. A null from the driver becomes None, and the
        // driver is asked again next time.
        if (isConnected && latestVer.isEmpty)
            latestVer = Option(driver.latestVersion)

        latestVer
    }

    /**
     * Resets GGFS metrics.
     *
     * @param nid Node ID.
     * @param ggfsNames GGFS names.
     */
    @impl def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean =
        driver.ggfsResetMetrics(nid, ggfsNames)

    @impl def cancelTasksSessions(sessionsToCancel: Iterable[GridUuid]): Unit = {
        // Multimap from originating node to the sessions it must cancel.
        val m = new MHm[UUID, MS[VisorTaskSession]] with MMl[UUID, VisorTaskSession]

        // Sessions without a known originating node cannot be routed and are skipped. IDs that
        // match no known session are ignored.
        for (ses <- sessions if sessionsToCancel.contains(ses.id) && ses.originalNodeId != null)
            m.addBinding(ses.originalNodeId, ses)

        driver.cancelTasksSessions(m)
    }

    /**
     * One descriptor of a GGFS defined on several nodes: the nodes' metrics summed, the first
     * TCP endpoint and connection host found.
     *
     * @param ggfss Descriptors of one GGFS name.
     */
    private def mergeGgfs(ggfss: Iterable[VisorGgfs]): VisorGgfs = {
        val first = ggfss.head

        def sumL(f: VisorGgfsMetrics => Long) = ggfss.map(g => f(g.metrics)).sum
        def sumI(f: VisorGgfsMetrics => Int) = ggfss.map(g => f(g.metrics)).sum

        new VisorGgfsImpl(
            first.name,
            first.mode,
            new VisorGgfsMetricsImpl(
                sumL(_.totalSpaceSize), sumL(_.usedSpaceSize), sumI(_.foldersCount), sumI(_.filesCount),
                sumI(_.filesOpenedForRead), sumI(_.filesOpenedForWrite), sumL(_.blocksRead), sumL(_.blocksReadRemote),
                sumL(_.blocksWrite), sumL(_.blocksWriteRemote), sumL(_.bytesRead), sumL(_.bytesReadTime),
                sumL(_.bytesWrite), sumL(_.bytesWriteTime)),
            ggfss.flatMap(_.tcpEndpoint).headOption,
            ggfss.exists(_.secondaryFileSystemConfigured),
            ggfss.flatMap(_.connectionHost).headOption
        )
    }

    @impl def connectAddress: Option[VisorServerAddress] = drv.flatMap(_.connectAddress)

    @impl def connectionKind: VisorConnectionKind.VisorConnectionKind =
        drv.map(_.kind).getOrElse(VisorPreferences.getLastConnectionKind)

    @impl def connectedTo: String = drv.map(_.connectedTo).getOrElse("")

    /**
     * Telemetry state: the worst state of the active triggers (red, then grace, then green), white
     * when no trigger checks anything.
     */
    @impl def telemetryState: VisorTelemetryState.VisorTelemetryState = {
        val states = triggers.values.map(_.getState).toSet

        Seq(STATE_RED, STATE_GRACE, STATE_GREEN).find(states.contains).getOrElse(STATE_WHITE)
    }

    @impl def drResetMetrics(nid: UUID): Boolean = driver.drResetMetrics(nid)

    @impl def drHubsMetrics: (Long, Map[UUID, VisorDr]) = drLast

    @impl def drHubsMetricsHistory: VisorCircularBuffer[(Long, Map[UUID, VisorDr])] = drHist

    /** Nodes that hold a cache replicating to other data centres. */
    @impl def drSenderDataNodes: Seq[UUID] =
        cacheMap.collect { case (nid, caches) if caches.exists(_.drSendMetrics.isDefined) => nid }.toSeq

    /** Nodes that hold a cache receiving from other data centres. */
    @impl def drReceiverDataNodes: Seq[UUID] =
        cacheMap.collect { case (nid, caches) if caches.exists(_.drReceiveMetrics.isDefined) => nid }.toSeq

    @impl def drSenderHubs: Seq[UUID] =
        drLast._2.collect { case (nid, dr) if dr.senderHubInMetrics.isDefined => nid }.toSeq

    @impl def drReceiverHubs: Seq[UUID] =
        drLast._2.collect { case (nid, dr) if dr.receiverHubInMetrics.isDefined => nid }.toSeq

    /**
     * State is known when at least one node holds the sender cache; it is suspended when every
     * such node reports a paused sender.
     */
    @impl def drSenderCacheReplicationSuspended(cacheName: String): (Boolean, Boolean) = {
        val stats = cacheNodes(cacheName).values.flatMap(_.drSendMetrics).map(_.status)

        (stats.nonEmpty, stats.nonEmpty && stats.forall(_.paused))
    }

    /**
     * Runs on every node that holds the sender cache; the status of the last node is returned.
     */
    @impl def drSenderCacheChangeReplicationState(cacheName: String, suspend: Boolean): GridDrStatus = {
        val nids = cacheNodes(cacheName).filter(_._2.drSendMetrics.isDefined).keys

        if (nids.isEmpty)
            throw new IllegalStateException("No sender cache found: " + cacheName)

        nids.map(nid => driver.drSenderCacheChangeReplicationState(nid, cacheName, !suspend)).last
    }

    /**
     * Bootstraps the cache to the given data centres on every node that holds the sender cache (each
     * sends its own entries); the first failure is thrown once every node has been tried.
     *
     * @param nids Data centre IDs (bytes).
     */
    @impl def drSenderCacheBootstrap(cacheName: String, nids: Seq[AnyRef]) {
        val snds = cacheNodes(cacheName).filter(_._2.drSendMetrics.isDefined).keys

        if (snds.isEmpty)
            throw new IllegalStateException("No sender cache found: " + cacheName)

        snds.map(nid => Try(driver.drSenderCacheBootstrap(nid, cacheName,
            nids.map(_.asInstanceOf[java.lang.Byte].byteValue)))).find(_.isFailure).foreach(_.get)
    }

    /**
     * GGFS instances of the grid that have a TCP endpoint (as the GGFS file system connects), connected HDFS file
     * systems and local roots that exist.
     */
    @impl def availableFss: Seq[VisorFileSystem] =
        allGgfs.filter(_._1.tcpEndpoint.isDefined).flatMap(g =>
            try Some(VisorGgfsFileSystem.connect(g._1)) catch { case _: Exception => None }) ++
        VisorHadoopFileSystem.allHdfs ++
        File.listRoots().filter(_.exists()).map(f => new VisorLocalFileSystem(f))

    @impl def resolveFileByName(path: String): Option[VisorFile] =
        availableFss.toStream.flatMap(fs => fs.file(path)).headOption

    /**
     * Resolves the first address of the node to a host name; an address that does not resolve
     * is returned as is, marked unresolved.
     */
    @impl def resolveNodeHostName(node: VisorNode): VisorHostName = {
        val addr = node.ipCanonical

        try {
            val name = InetAddress.getByName(addr).getCanonicalHostName

            VisorHostName(name != addr, name)
        }
        catch {
            case _: Exception => VisorHostName(resolved = false, addr)
        }
    }

    /**
     * Refresh task run by the timer.
     */
    private class RefreshTask extends TimerTask {
        /**
         * Init latch that will be countdowned on first refresh.
         */
        private[this] val initLatch = new CountDownLatch(1)

        /**
         * Guard latch and status.
         */
        private[this] val guard = new AtomicStampedReference[CountDownLatch](null, 0)

                /**
         * One refresh pass. The guard protocol below ensures it never runs after awaitCompletion
         * has finished and always releases its waiters.
         */
        @impl def run() {
            /**
             * @param msg Error message.
             * @param errs Exceptions.
             */
            def logErrors(msg: String, errs: Map[UUID, Throwable]) {
                // Each per-node collection failure becomes a separate logged event tied to that
                // node.
                for ((nid, e) <- errs)
                    omg(msg + nodeId(nid), e, nid)
            }

            // The guard reference holds this latch while the pass runs. awaitCompletion waits on
            // it before marking the task stopped.
            val guardLatch = new CountDownLatch(1)

            var repeat = true

            // Guard stamp 0 means idle, 1 means a run in progress, and -1 means stopped. The loop
            // retries until the stamp is either set to 1 with this run's latch or found to be -1.
            while (repeat) {
                val stamp = guard.getStamp

                // Don't start task if when task timer was cancelled.
                if (stamp == -1)
                    // awaitCompletion already stopped this task, so this run exits before touching
                    // any state.
                    return

                // Only one run can hold the guard, and a finished run always puts it back to idle.
                // So any stamp other than -1 must be 0 here.
                assert(stamp == 0)

                // Stay within this loop until we set our custom guard.
                repeat = !guard.compareAndSet(null, guardLatch, 0, 1)
            }

            // Indicates that new events were collected.
            var newEvts = false
            // Set when task data changed. The cached task list is dropped once, near the end of
            // the pass.
            var clearCachedTasks = false

            try {
                // When not connected, driver throws IllegalStateException here. The catch below
                // ignores it quietly, and the fields set before the throw keep their values.
                isConVal = driver.connected

                cfgPathVal = driver.configPath
                gridNameVal = driver.gridName

                // This one timestamp keys every history entry written in this pass.
                lastUpdVal = System.currentTimeMillis()

                // Update licenses.
                visorLic = driver.license.orNull

                // Collect nodes and their metrics.
                var metrics = Map.empty[UUID, VisorNodeMetrics]
                var nodeMap = Map.empty[UUID, VisorNode]

                // Node data comes directly from the driver, separately from the collectAll call
                // below.
                val nodeSeq = driver.nodes

                nodeSeq.foreach(node => {
                    nodeMap = nodeMap + (node.id -> node)
                    metrics = metrics + (node.id -> node.metrics)
                })

                // Pairs this pass's timestamp with the metrics of every node.
                val newHist = lastUpdVal -> metrics

                // Newest first. At MAX_HIST entries the oldest, at the tail, is dropped before the
                // new one is prepended.
                nodesHistByTime.mutex.synchronized { nodesHistByTime += newHist }

                nodesLast = Some(newHist)

                // The host set is deduplicated before CPUs are summed.
                updateHistoryCpuAndTopology(nodeSeq.map(_.host).toSet.toSeq, nodeSeq.toIndexedSeq, nodeMap)

                // Data of nodes that left.
                licMap = licMap.filterKeys(nodeMap.contains)

                cfgMap.keySet().retainAll(nodeMap.keySet)

                taskEvtBuf.mutex.synchronized {
                    if (taskEvtBuf.indexOf(e => e.nodeId != null && !nodeMap.contains(e.nodeId)) >= 0) {
                        taskEvtBuf.removeAll((evt: VisorEvent) => evt.nodeId != null && !nodeMap.contains(evt.nodeId))

                        clearCachedTasks = true
                    }
                }

                // The monitoring flag is passed on so the driver can act on Visor's current wish.
                val data = driver.collectAll(visorTaskMonitoringEnabled)

                // Log collection errors.
                logErrors("Visor failed to collect events on node ", data.eventsEx)
                // Collection errors are logged even when the rest of the data is used.
                logErrors("Visor failed to collect licenses information on node ", data.licensesEx)
                logErrors("Visor failed to collect caches information on node ", data.cachesEx)
                logErrors("Visor failed to collect GGFS information on node ", data.ggfssEx)
                logErrors("Visor failed to collect streamers information on node ", data.streamersEx)
                logErrors("Visor failed to collect DR information on node ", data.drsEx)
                logErrors("Visor failed to collect data on node ", data.unhandledEx)

                // If all data was collected.
                if (data.nonEmpty) {
                    // All snapshots below are replaced only when the collected data is not empty.
                    // Otherwise the previous values stay in place.
                    licMap = data.licenses
                    cacheMap = data.caches
                    ggfsMap = data.ggfss
                    // forall is true for an empty map, so monitoring then depends on Visor's flag
                    // alone.
                    gridTaskMonitoringEnabled = data.taskMonitoringEnabled.forall(_._2)

                    // A mix of true and false among nodes makes the set size 2. The warning is
                    // logged, and forall above has already left monitoring off.
                    if (data.taskMonitoringEnabled.values.toSet.size > 1)
                        wtf("Nodes in topology have different task events configuration. " +
                            "Visor would not perform task monitoring.")

                    // Update streamers data.
                    if (streamersLast._1 != -1) {
                        // Whole seconds since the previous streamer sample. Integer division makes
                        // intervals under one second 0, which skips the rates.
                        val timeDiff = (lastUpdVal - streamersLast._1) / 1000

                        // Current streamers and stages are matched to the previous sample of the
                        // same node by position. The asserts require the new lists to be no longer
                        // than the old.
                        data.streamers.foreach(t => {
                            val prev = streamersLast._2.get(t._1)

                            if (prev.isDefined) {
                                val streamersIt = prev.get.iterator

                                t._2.foreach(s => {
                                    assert(streamersIt.hasNext)

                                    val stagesIt = streamersIt.next().stages.iterator

                                    s.stages.foreach(st => {
                                        assert(stagesIt.hasNext)

                                        val prevSt = stagesIt.next()

                                        if (timeDiff > 0) {
                                            // Executions per second. Example: executed rising from
                                            // 1000 to 1600 over 30 s gives 20.
                                            st.metrics.asInstanceOf[VisorStreamerStageMetricsImpl].throughput =
                                                (st.metrics.executed - prevSt.metrics.executed) / timeDiff

                                            // Failures per second, computed the same way from the
                                            // failure counters.
                                            st.metrics.asInstanceOf[VisorStreamerStageMetricsImpl].failuresFreq =
                                                (st.metrics.failures - prevSt.metrics.failures) / timeDiff.toInt
                                        }
                                    })
                                })
                            }
                        })
                    }

                    // The new sample becomes the base for the next pass's rate calculation.
                    val streamers = lastUpdVal -> data.streamers

                    streamersLast = streamers

                    streamersHist.mutex.synchronized { streamersHist += streamers }

                    // Update Mongos data.
                    mongosLast = data.mongos

                    // Update DR data.
                    drLast = lastUpdVal -> data.drs

                    drHist.mutex.synchronized { drHist += drLast }

                    // Update GGFS data.
                    val ggfss = ggfsMap.values.flatten.groupBy(_.name)

                    // Instances of the same name on different nodes are merged into one
                    // descriptor, sorted by name.
                    ggfsSeq = ggfss.values.map(mergeGgfs).toSeq.sortBy(_.name)

                    // Update caches.
                    val cacheMapHist = cacheMap.map(x => (x._1, x._2.map(_.history)))

                    // Stores each cache's history view rather than the descriptors themselves.
                    cacheHistByTime.mutex.synchronized {
                        cacheHistByTime += lastUpdVal -> cacheMapHist
                    }

                    // caches reads the cacheMap assigned above, so the snapshot matches this pass.
                    cacheLast = Some((lastUpdVal, caches))

                    // No GGFS this pass: no history entry is added and the last snapshot becomes
                    // None.
                    if (ggfsSeq.nonEmpty) {
                        val ggfsHistItem = lastUpdVal -> ggfsMap

                        ggfsHistByTime.mutex.synchronized { ggfsHistByTime += ggfsHistItem }

                        ggfsLast = Some(ggfsHistItem)
                    }
                    else
                        ggfsLast = None

                    // Update events.
                    val evts = data.events

                    // Decides whether EVENTS listeners are told at the end of the pass.
                    if (!evts.isEmpty)
                        newEvts = true

                    // The event log mutex is held across the whole loop. taskEvtBuf's mutex is
                    // taken inside it, always in that order.
                    evtBuf.mutex.synchronized {
                        // Events are processed oldest first, so the buffers, which append, keep
                        // them in time order and drop the oldest when full.
                        for (e <- evts.sortBy(_.timestamp)) {
                            assert(e != null)

                            val tstamp = e.timestamp

                            // Defaults to the reporting node. Discovery cases switch it to the
                            // node the event is about.
                            var evtNid = e.nid
                            var evtKind: VisorEventKind.VisorEventKind = null
                            var msg: String = null

                            // Auto-generated ID.
                            val autoId = evtIdGen.incrementAndGet()

                            // Fills the shared evtKind and msg for job events; job events get no
                            // other special handling.
                            def initJobEvent(kind: VisorEventKind.VisorEventKind, verb: String) {
                                assert(kind != null)
                                assert(verb != null)

                                val je = e.asInstanceOf[VisorGridJobEvent]

                                evtKind = kind
                                msg =
                                    "Job " + verb + ": " +
                                        nodeId(je.nid) + ", " +
                                        jobId(je.jobId) + ", " +
                                        taskId(je.taskName)  + ", " +
                                        sessionId(je.taskSessionId)
                            }

                            // Fills the shared evtKind and msg for task events.
                            def initTaskEvent(kind: VisorEventKind.VisorEventKind, verb: String) {
                                assert(kind != null)
                                assert(verb != null)

                                val te = e.asInstanceOf[VisorGridTaskEvent]

                                evtKind = kind
                                msg =
                                    "Task " + verb + ": " +
                                        nodeId(te.nid) + ", " +
                                        taskId(te.taskName) + ", " +
                                        sessionId(te.taskSessionId)
                            }

                            var isLog = false

                            // Discovery events carry the kernel's own message, which names the
                            // node that joined or left.
                            def initDiscoveryEvent(kind: VisorEventKind.VisorEventKind) {
                                evtKind = kind
                                msg = e.message
                                isLog = true
                            }

                            def deployment = e.asInstanceOf[VisorGridDeploymentEvent]

                            def license = e.asInstanceOf[VisorGridLicenseEvent]

                            e.typeId match {
                                case EVT_NODE_JOINED => initDiscoveryEvent(INF)
                                case EVT_NODE_LEFT => initDiscoveryEvent(WRN)
                                case EVT_NODE_FAILED => initDiscoveryEvent(ERR)
                                case EVT_NODE_SEGMENTED => initDiscoveryEvent(ERR)
                                case EVT_NODE_RECONNECTED => initDiscoveryEvent(INF)

                                case EVT_TASK_STARTED => initTaskEvent(INF, "started")
                                case EVT_TASK_FINISHED => initTaskEvent(INF, "finished")
                                case EVT_TASK_FAILED =>
                                    initTaskEvent(ERR, "failed")

                                    isLog = true
                                case EVT_TASK_TIMEDOUT =>
                                    initTaskEvent(WRN, "timed out")

                                    isLog = true
                                case EVT_TASK_SESSION_ATTR_SET => initTaskEvent(INF, "session attributes set")
                                case EVT_TASK_REDUCED => initTaskEvent(INF, "reduced")

                                case EVT_JOB_MAPPED => initJobEvent(INF, "mapped")
                                case EVT_JOB_RESULTED => initJobEvent(INF, "resulted")
                                case EVT_JOB_FAILED_OVER => initJobEvent(INF, "failed over")
                                case EVT_JOB_STARTED => initJobEvent(INF, "started")
                                case EVT_JOB_FINISHED => initJobEvent(INF, "finished")
                                case EVT_JOB_TIMEDOUT => initJobEvent(WRN, "timed out")
                                case EVT_JOB_REJECTED => initJobEvent(WRN, "rejected")
                                case EVT_JOB_FAILED => initJobEvent(ERR, "failed")
                                case EVT_JOB_QUEUED => initJobEvent(INF, "queued")
                                case EVT_JOB_CANCELLED => initJobEvent(WRN, "canceled")

                                case EVT_CLASS_DEPLOY_FAILED =>
                                    evtKind = ERR
                                    msg = "Class deploy fail: " + nodeId(evtNid) + ", " + "class=" + deployment.alias

                                    isLog = true
                                case EVT_TASK_DEPLOYED =>
                                    evtKind = INF
                                    msg = "Task deployed: " + nodeId(evtNid) + ", " + taskId(deployment.alias)
                                case EVT_TASK_UNDEPLOYED =>
                                    evtKind = INF
                                    msg = "Task undeployed: " + nodeId(evtNid) + ", " + taskId(deployment.alias)
                                case EVT_TASK_DEPLOY_FAILED =>
                                    evtKind = ERR
                                    msg = "Task deploy fail: " + nodeId(evtNid) + ", " + taskId(deployment.alias)

                                    isLog = true

                                case EVT_CACHE_PRELOAD_STARTED =>
                                    evtKind = INF
                                    msg = "Cache preloader started: " + e.message + ", " + nodeId(evtNid)
                                case EVT_CACHE_PRELOAD_STOPPED =>
                                    evtKind = INF
                                    msg = "Cache preloader stopped: " + e.message + ", " + nodeId(evtNid)

                                case EVT_LIC_VIOLATION =>
                                    evtKind = ERR
                                    msg = "Visor license violation: " + licenseId(license.licenseId) + ", " + nodeId(evtNid)

                                    isLog = true
                                case EVT_LIC_CLEARED =>
                                    evtKind = INF
                                    msg = "Visor license cleared: " + licenseId(license.licenseId) + ", " + nodeId(evtNid)

                                    isLog = true
                                case EVT_LIC_GRACE_EXPIRED =>
                                    evtKind = ERR
                                    msg = "Visor license grace/burst period expired: " + licenseId(license.licenseId) + ", " +
                                        nodeId(evtNid)

                                    isLog = true

                                // Events lost on the node (VisorGridEventsLost).
                                case 115 =>
                                    evtKind = ERR
                                    msg = e.message

                                    isLog = true

                                case _ => assert(assertion = false, "Unexpected event: " + e) // Let's know if we missed smth.
                            }

                            val evt = new VisorEventImpl(e, false, tstamp, autoId, msg, null, Map.empty, evtKind, evtNid, null, null)

                            if (isLog)
                                // Called while the event log mutex is held, from the block above.
                                evtBuf += evt

                            // Task and job events are buffered for tasks whether or not they were
                            // logged.
                            if (e.isInstanceOf[VisorGridTaskEvent] || e.isInstanceOf[VisorGridJobEvent]) {
                                clearCachedTasks = true

                                taskEvtBuf.mutex.synchronized {
                                    taskEvtBuf += evt
                                }
                            }
                        }
                    }
                }

                // Notify about new version (not more often than once per hour).
                latestVersion.foreach(lv => {
                    // The version string is compared case-insensitively.
                    if (!lv.equalsIgnoreCase(version)) {
                        // The notice is shown on the first pass after a mismatch and its time
                        // recorded. Once more than NEW_VERSION_THROTTLE has passed, the time is
                        // reset to 0, so the following pass shows it again. That gives roughly one
                        // notice per hour.
                        if (newVerLastTime == 0) {
                            newVerLastTime = lastUpdVal

                            fyi(
                                "New version '" + lv + "' is available. " +
                                "Click {www.vendor.example:u} to open in your browser.",

                                hyperlinks = Map(
                                    "www.vendor.example" -> VisorAction(body = (e: ActionEvent) => VisorGuiUtils.openLinkInBrowser(null, "http://www.vendor.example"))
                                )
                            )
                        }
                        else if (lastUpdVal - newVerLastTime > NEW_VERSION_THROTTLE)
                            newVerLastTime = 0
                    }
                })

                // Clear cached tasks if needed.
                if (clearCachedTasks) {
                    // The cache is dropped under the buffer mutex. The next tasks call rebuilds it
                    // from the updated buffer.
                    taskEvtBuf.mutex.synchronized {
                        cachedTasks = null
                    }
                }

                // TOPOLOGY listeners are notified after every pass that gets this far. EVENTS
                // listeners only when collectAll returned events.
                notifyListeners(TOPOLOGY)

                if (newEvts)
                    notifyListeners(EVENTS)

                // Get current telemetry values.
                triggers.values.foreach(_.update())

                // Checks each node's configuration asynchronously, using the cache after the first
                // fetch. Fetch failures are ignored.
                for (n <- nodes) {
                    nodeConfigAsync(n.id).listen(
                        (nodeCfg: VisorNodeConfig) => {
                            // The discovery heartbeat frequency is read from the discovery SPI
                            // properties and compared with the Visor refresh period.
                            nodeCfg.spisConfiguration.discoverySpi._2.toMap.get("heartbeatFrequency") match {
                                case Some(nodeFreq) =>
                                    // A heartbeat period longer than Visor's refresh period is
                                    // reported as a warning.
                                    if (nodeFreq.asInstanceOf[Long] > refreshFreq) {
                                        wtf("Node %s heartbeat frequency %,dms is lower (longer) than Visor update frequency %,dms".
                                            format(nodeId(n.id), nodeFreq, refreshFreq), n.id)
                                    }

                                case None => // No-op.
                            }

                            // GGFS data caches are looked up by name among this node's cache
                            // configurations.
                            val cachesCfgs = nodeCfg.caches

                            for (cfg <- nodeCfg.ggfss) {
                                cachesCfgs.find(_.name == cfg.dataCacheName) match {
                                    case Some(cacheCfg) =>
                                        // A partitioned data cache with any positive backup count
                                        // triggers a warning.
                                        if (cacheCfg.mode == "PARTITIONED" && cacheCfg.affinityPartitionedBackups > 0) {
                                            wtf(
                                                ("Node %s GGFS data cache %s configured with backups " +
                                                 "which may significantly slow down file write operations " +
                                                 "(consider setting backup count to 0)")
                                                    .format(nodeId(n.id), cacheId(cfg.dataCacheName)),
                                                n.id)
                                        }

                                    case None => // No-op.
                                }
                            }
                        },
                        (e: Exception) => {
                            // No-op.
                        })
                }
            }
            catch {
                // IllegalStateException means the driver is missing or disconnected, so the pass
                // ends without logging.
                case ignored: IllegalStateException => // No-op - nothing to log.
                // Any other exception is logged as an internal error event.
                case e: Exception => omg("Internal system error.", e)
            }
            finally {
                // Always released, so awaitFirstRefresh returns even when the first pass failed.
                initLatch.countDown()

                // Wakes a thread blocked in awaitCompletion on this run.
                guardLatch.countDown()

                // Puts the guard back to idle. If awaitCompletion has already set it to stopped,
                // this exchange fails and the stopped state stays.
                guard.compareAndSet(guardLatch, null, 1, 0)
            }
        }

        /**
         * Awaits first refresh complete.
         *
         * @param t Time to await. If equal to 0 will wait forever.
         */
        def awaitInit(t: Long) {
            // 0 means wait with no timeout, not a zero-length wait.
            assert(t >= 0)

            if (t > 0)
                // The latch is released by the first pass's finally block or by cancel.
                initLatch.await(t, TimeUnit.MILLISECONDS)
            else
                initLatch.await()
        }

        @impl override def cancel(): Boolean = {
            // Opening the latch here keeps awaitFirstRefresh from blocking forever on a task
            // cancelled before it ran.
            initLatch.countDown()

            super.cancel()
        }

        /**
         * Waits for any running pass, then sets the guard stamp to -1 so later runs return at
         * once.
         */
        def awaitCompletion() {
            while (true) {
                // A non-null reference means a run holds the guard.
                val runLatch: CountDownLatch = guard.getReference

                if (runLatch != null)
                    // Blocks until that run's finally block counts the latch down.
                    runLatch.await()

                // Returns once the stamp is -1. The exchange expects (null, 0) when idle or
                // (runLatch, 1) when the run had not yet reset the guard. If the run reset it
                // first, the exchange fails, the loop rereads, and the idle case then succeeds.
                if (guard.getStamp == -1 ||
                    guard.compareAndSet(runLatch, null, if (runLatch == null) 0 else 1, -1))
                    return
            }
        }
    }
}

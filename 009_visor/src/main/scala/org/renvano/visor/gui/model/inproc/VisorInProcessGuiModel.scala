/*
 * Polls the connected grid on a timer and keeps a GUI-side snapshot of topology, metrics, caches,
 * GGFS, licenses and events, then tells registered listeners about each update. Each refresh runs
 * on the timer thread and has two ways of sharing state. Immutable maps, lists and tuples are
 * swapped whole into volatile fields. Bounded circular buffers are changed only while holding
 * their own mutex. Listeners are grouped per update source (TOP or EVENTS) and called on the timer
 * thread after each pass. The remaining public methods send named callables to chosen nodes and
 * return their result, a future, or null/None when not connected. Call order matters: init stops
 * and waits for the current refresh, clears everything, notifies, and then reschedules; stop drops
 * listeners before waiting for the running refresh to end.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.kernal.GridKernal
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig
import org.jetbrains.annotations.Nullable
import java.io.File
import java.awt.Desktop
import java.awt.event.ActionEvent
import java.net.{URI, InetAddress}
import java.nio.charset.Charset
import java.text._
import java.util.concurrent.atomic._
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.{Timer, TimerTask, UUID, Locale}
import javax.swing.Action
import scala.collection.JavaConversions._
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.visor._
import org.renvano.scalar.scalar._
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.grid.lang.{GridCallable, GridOutClosure}
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid._
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.future.GridFinishedFuture
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.gui.log.VisorLogFormatter._
import java.lang.management.ThreadInfo
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.utils.VisorCircularBuffer
import org.renvano.visor.utils.VisorDebug.DEBUG_MODEL
import org.renvano.grid.typedef.X
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.grid.events._
import org.renvano.grid.events.GridEventType._
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.lang.GridFunc.first
import scala.collection.mutable
import scala.util.control.Breaks._

/**
 * Implements VisorGuiModel on top of the in-process visor connection. The body calls refreshAt, so
 * building an instance schedules the first refresh at once with zero delay. Refresh work then runs
 * on the private Timer thread until stop is called.
 */
class VisorInProcessGuiModel extends VisorGuiModel {
    import VisorInProcessGuiModel._

    /** Map of listeners */
    @volatile private[this] var lsnrMap: Map[VisorUpdateSource.Value, Map[AnyRef, List[VisorUpdateSource.Value ⇒ Unit]]] =
        Map(
            (VisorUpdateSource.EVENTS, Map.empty[AnyRef, List[VisorUpdateSource.Value ⇒ Unit]]),
            (VisorUpdateSource.TOP, Map.empty[AnyRef, List[VisorUpdateSource.Value ⇒ Unit]])
        )

    /**
     * Holds nodes, hosts, nodes by ID and node IDs as one tuple, and replaces them in a single
     * write. The four views therefore always describe the same refresh pass. The accessors nodes,
     * hosts, nodesById and nodeIds each read one element.
     */
    @volatile private[this] var top: (IndexedSeq[VisorNode], IndexedSeq[VisorHost], Map[UUID, VisorNode], IndexedSeq[UUID]) =
        (IndexedSeq.empty[VisorNode], IndexedSeq.empty[VisorHost], Map.empty[UUID, VisorNode], IndexedSeq.empty[UUID])

    /**
     * Built lazily by tasks from taskEvtBuf and reused until it is reset to null. It is reset
     * under taskEvtBuf.mutex by a refresh that saw task or job events or a departed node, and by
     * init.
     */
    @volatile @Nullable
    private[this] var cachedTasks: IndexedSeq[VisorTask] = null

    /** Licenses by node ID. */
    @volatile private[this] var licMap: Map[UUID, VisorLicense] = Map.empty

    /** Cached nodes full configurations. */
    private[this] val cfgMap = new java.util.concurrent.ConcurrentHashMap[UUID, VisorNodeConfig]()

    /** Visor license. */
    @volatile @Nullable private[this] var visorLic: VisorLicense = null

    /**
     * Per-node cache descriptions from the last non-empty data collection. An empty collection
     * leaves the previous map in place.
     */
    @volatile private[this] var cacheMap: Map[UUID, Seq[VisorCache]] = Map.empty

    /** [Node -> ([Time -> CacheInfo]] */
    @volatile private[this] var cacheHistByNode = Map.empty[UUID, VisorCircularBuffer[(Long, Seq[VisorCache])]]

    /** [Time -> [Node -> CacheInfo]] */
    private[this] val cacheHistByTime = VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])](MAX_HIST)

    /**
     * GGFS descriptions per node as reported by the collector. ggfsNodes searches this map by
     * name.
     */
    @volatile private[this] var ggfsMap: Map[UUID, Seq[VisorGgfs]] = Map.empty[UUID, Seq[VisorGgfs]]

    /**
     * One aggregated entry per GGFS name across all nodes, sorted by name. It is rebuilt on every
     * non-empty collection.
     */
    @volatile private[this] var ggfsSeq: Seq[VisorGgfs] = Seq.empty[VisorGgfs]

    /**
     * Latest timestamp and aggregated GGFS pair. It is None until the first non-empty collection
     * and again after init.
     */
    @volatile private[this] var ggfsLast: Option[(Long, Seq[VisorGgfs])] = None

    /**
     * Bounded history of the aggregated GGFS snapshots. Writes and clears happen under its mutex.
     */
    private[this] val ggfsHistByTime = VisorCircularBuffer[(Long, Seq[VisorGgfs])](MAX_HIST)

    /** List of all discovery events from this node. */
    private[this] val evtBuf = VisorCircularBuffer[VisorEvent](MAX_EVTS)

    /**
     * Receives every managed task and job event, whether or not it was logged, capped at
     * MAX_TASK_EVTS. tasks replays this buffer to rebuild sessions. A node that leaves or fails
     * has its entries purged.
     */
    private[this] val taskEvtBuf = VisorCircularBuffer[VisorEvent](MAX_TASK_EVTS)

    /** [Time -> Map([Node ID -> Node Metrics])] */
    @volatile private[this] var histByTime = List.empty[(Long, Map[UUID, VisorNodeMetrics])]

    /** [Node ID -> [Time -> Node Metrics]] */
    @volatile private[this] var histByNode = Map.empty[UUID, List[(Long, VisorNodeMetrics)]]

    /**
     * Period in milliseconds passed to Timer.schedule, starting from the saved preference.
     * refreshAt changes it.
     */
    @volatile private[this] var freq = VisorPreferences.getRefreshFreq

    /**
     * Window in milliseconds that addEvent uses to suppress repeated messages. The window doubles
     * for an event already marked throttled.
     */
    @volatile private[this] var evtThrottle = VisorPreferences.getEventsThrottle

    /** Flag indicating whether we are connected to a remote node. */
    @volatile private[this] var isConVal: Boolean = false

    /** CPU count. */
    @volatile private[this] var cpusVal = 0

    /** Path to a configuration file. */
    @volatile private[this] var cfgPathVal: Option[String] = None

    /** Up time. */
    @volatile private[this] var uptimeVal: Option[Long] = None

    /**
     * None whenever the refresh finds no grid; otherwise the grid's name.
     */
    @volatile private[this] var gridNameVal: Option[String] = None

    /** Time of last update of metrics history. */
    @volatile private[this] var lastUpdVal = 0L

    /** Average CPU load in %. */
    @volatile private[this] var avgCpuLoadPctVal = 0.0

    /** Average free heap memory in %. */
    @volatile private[this] var avgFreeHeapPctVal = 0.0

    /** Average up time. */
    @volatile private[this] var avgUpTimeVal = 0L

    /**
     * Cache for latestVersion. Once it holds Some, latestVersion never asks the grid again. While
     * it is None, every call retries.
     */
    @volatile private[this] var latestVer: Option[String] = None

    /**
     * Time of the last new-version notice. Zero means the next refresh that sees a newer version
     * will log the notice.
     */
    @volatile private[this] var newVerLastTime: Long = 0L

    /** Event ID generator. */
    private val evtIdGen = new AtomicLong()

    /** Common task execution timer. */
    private[this] val timer = new Timer()

    /** Data refresh task handler. */
    @volatile private[this] var refreshTask: RefreshTask = null

    // Runs during construction: it stores the frequency and calls refreshNow, which schedules a
    // RefreshTask with zero delay.
    refreshAt(freq)

    /**
     * Checks whether event is not produced by Visor or internal tasks.
     */
    private def isManagedEvent(e: GridEvent) = {
        // Task and job events are dropped when U.isVisorTask or U.isInternalTask accepts their
        // task name. Every other event type always passes, so discovery, deployment, cache,
        // license and error events are never filtered here.
        e match {
            case te: GridTaskEvent => !U.isVisorTask(te.taskName) && !U.isInternalTask(te.taskName)
            case je: GridJobEvent => !U.isVisorTask(je.taskName) && !U.isInternalTask(je.taskName)
            case _ => true
        }
    }

    /**
     * Refresh task.
     */
    private class RefreshTask extends TimerTask {
        /** Latch that counts task initialization. */
        private[this] val latch = new CountDownLatch(1)

        /**
         * Coordinates run with awaitCompletion through the stamp. Stamp 0 means idle with a null
         * reference. Stamp 1 means a run is in progress and the reference is its latch. Stamp -1
         * means stopped, and every later run returns at once.
         */
        private[this] val guard = new AtomicStampedReference[CountDownLatch](null, 0)

        /**
         * Builds up MACs list.
         *
         * @param e Event with node.
         * @return List of MACs.
         */
        private[this] def macs(e: GridDiscoveryEvent) =
            // Splits the node's comma-separated MAC attribute, trims each part and sorts the
            // result. For example, " b, a" becomes IndexedSeq("a", "b"). A node without the
            // attribute makes split fail with a NullPointerException.
            e.shadow.attribute[String]("org.renvano.macs").split("""[,]""").toIndexedSeq.map(_.trim).sorted

        /**
         * Updates history and cpus and hosts counts.
         *
         * @param metrics Collection of node metrics to add to history.
         * @param hostMap Hosts map.
         * @param nodeSeq Sequence of nodes.
         * @param nodeMap Map of nodes.
         */
        private def updateHistoryCpuAndTopology(
            metrics: Map[UUID, VisorNodeMetrics],
            hostMap: Map[String, VisorHost],
            nodeSeq: IndexedSeq[VisorNode],
            nodeMap: Map[UUID, VisorNode]) {
            // Stamped with lastUpdVal, which run sets before calling here, so this entry shares
            // its time with the per-node entries of the same pass.
            val newHist = (lastUpdVal, metrics)

            // Keeps histByTime at no more than MAX_HIST entries. init drops the oldest (last)
            // element before the new snapshot is prepended. With a limit of 3 and (t2, t1, t0),
            // the result is (t3, t2, t1).
            if (histByTime.size == MAX_HIST)
                histByTime = histByTime.init.+:(newHist)
            else
                histByTime = histByTime.+:(newHist)

            val hostSeq = hostMap.values.toIndexedSeq

            // Sums CPUs over distinct hosts, so nodes sharing a host are not counted twice. Two
            // hosts with 4 and 8 CPUs give 12 no matter how many nodes run on them.
            cpusVal = (0 /: hostSeq)((s, h) => h.cpus + s)

            // Publishes the new topology in one write. The ID sequence comes from nodeSeq, so its
            // order matches the node order.
            top = (nodeSeq, hostSeq, nodeMap, nodeSeq.map(_.id))
        }

        /**
         * Task run implementation that delegated to connection and timings management.
         */
        @impl def run() {
            // This run's own latch. awaitCompletion blocks on it until the finally block counts it
            // down.
            val guardLatch = new CountDownLatch(1)

            var repeat = true

            // Tries to move the guard from (null, 0) to (guardLatch, 1). The compare-and-set fails
            // when awaitCompletion has just set the stamp to -1. The next iteration then reads -1
            // and returns without touching any state.
            while (repeat) {
                val v = guard.getStamp

                // Stopped flag.
                if (v == -1)
                    return

                assert(v == 0)

                repeat = !guard.compareAndSet(null, guardLatch, 0, 1)
            }

            // Local helper used by both the no-grid path and the empty-projection path, so all
            // three averages are always set together.
            def setAverages(avgCpuLoad: Double, avgFreeHeap: Double, avgUpTime: Long) {
                avgCpuLoadPctVal = avgCpuLoad
                avgFreeHeapPctVal = avgFreeHeap
                avgUpTimeVal = avgUpTime
            }

            // Hosts are keyed by the raw MAC attribute string. Nodes reporting the identical
            // string share one host object.
            var hostMap = Map.empty[String, VisorHost]

            var nodeSeq = IndexedSeq.empty[VisorNode]

            var nodeMap = Map.empty[UUID, VisorNode]

            // Both flags are only acted on after all events are processed: EVENTS listeners are
            // notified and the cached tasks reset once per pass.
            var newEvts = false

            var clearCachedTasks = false

            try {
                // The grid reference is read once, so the whole pass works against the same
                // instance even if the connection changes meanwhile.
                val g = grid

                // Update node related monitoring data.

                isConVal = visor.isConnected

                cfgPathVal = Option(visor.configPath)

                gridNameVal = if (g == null) None else Some(g.name)

                val uptime = visor.uptime

                // The connection reports -1 when uptime is unknown, which is stored as None.
                uptimeVal = if (uptime == -1) None else Some(uptime)

                // Set before any history is written, so every entry added in this pass carries the
                // same timestamp.
                lastUpdVal = System.currentTimeMillis

                var metrics = Map.empty[UUID, VisorNodeMetrics]

                // With no grid, empty maps are still recorded, so the history gains an empty
                // snapshot and the topology, hosts and CPU count drop to empty or zero.
                if (g == null) {
                    setAverages(0.0, 0.0, 0L)

                    updateHistoryCpuAndTopology(metrics, hostMap, nodeSeq, nodeMap)
                }
                else {
                    visorLic = new VisorLicenseImpl(g.license)

                    var m: GridProjectionMetrics = null

                    try {
                        m = g.projectionMetrics()

                        // Percentage of the average maximum heap that is free. With a maximum of
                        // 1000 and 250 used, the result is (750 × 100) / 1000 = 75.
                        val freeHeap =
                            (m.getAverageHeapMemoryMaximum - m.getAverageHeapMemoryUsed) * 100 /
                                m.getAverageHeapMemoryMaximum

                        // The average CPU load is multiplied by 100 to match the percent scale of
                        // avgCpuLoadPctVal, so 0.42 becomes 42.0. Uptime is truncated to whole
                        // milliseconds.
                        setAverages(m.getAverageCpuLoad * 100, freeHeap, m.getAverageUpTime.toLong)
                    }
                    catch {
                        // An empty projection has no nodes to average, so zeros are stored instead
                        // of reporting an error.
                        case e: GridEmptyProjectionException =>
                            setAverages(0.0, 0.0, 0L)
                    }

                    // Update data nodes.
                    g.nodes() foreach (impl => {
                        // This attribute is the host grouping key. The assertion requires every
                        // node to expose it.
                        val macs0 = impl.attribute[String]("org.renvano.macs")

                        assert(macs0 != null)

                        // Looks up the host for this MAC string and creates and records it on
                        // first sight. Later nodes on the same host reuse that instance.
                        val host = hostMap.get(macs0) match {
                            case None =>
                                val h = new VisorHostImpl(impl)

                                hostMap += macs0 → h

                                h

                            case Some(h) => h
                        }

                        val node = new VisorNodeImpl(impl, host)

                        nodeSeq :+= node

                        nodeMap += node.id → node
                        metrics += node.id → node.metrics

                        // Per-node history entry. It follows the same trimming rule as histByTime:
                        // at MAX_HIST entries the oldest is dropped before the new one is
                        // prepended.
                        val t = (lastUpdVal, node.metrics)

                        // The first time a node is seen, its history is a single-element list.
                        // Otherwise the existing list is extended or trimmed.
                        histByNode.get(node.id) match {
                            case None => histByNode += node.id → List(t)
                            case Some(list) =>
                                histByNode +=
                                    (if (list.size == MAX_HIST) node.id → (list.init.+:(t))
                                    else node.id → list.+:(t))
                        }
                    })

                    // Runs after all nodes are built, so a host shared by several nodes is linked
                    // to each of them.
                    nodeSeq.foreach(n => n.host.asInstanceOf[VisorHostImpl].linkNode(n))

                    // Topology and metrics history are published before cache and event
                    // collection, so they update even when the collection returns nothing.
                    updateHistoryCpuAndTopology(metrics, hostMap, nodeSeq, nodeMap)

                    // Update caches and events.

                    val data = DataCollector.collectAll(g)

                    // When the collection is empty, licenses, caches, GGFS data and events keep
                    // their previous values and no cache or GGFS history entries are added for
                    // this pass.
                    if (!data.isEmpty) {
                        // Save data snapshots.

                        licMap = data.licences

                        cacheMap = data.caches

                        ggfsMap = data.ggfss

                        // Groups GGFS entries from every node by name, so each name yields one
                        // aggregated entry in ggfsSeq.
                        val ggfss = ggfsMap.values.flatten.groupBy(_.name)

                        ggfsSeq =
                            ggfss.map(gg => {
                                val name = gg._1

                                val sz = gg._2.size

                                if (sz == 0) {
                                    new VisorGgfsImpl(
                                        name,
                                        GridGgfsMode.PRIMARY,
                                        VisorGgfsMetricsImpl.DFLT_METRICS,
                                        None
                                    )
                                }
                                else {
                                    // Total and used space and the counts of files open for read
                                    // and write are summed across nodes. Directory and file counts
                                    // are divided by the node count with integer division. Three
                                    // nodes reporting 10, 10 and 11 files give 31 / 3 = 10.
                                    val m = gg._2.map(_.metrics).foldLeft((0L, 0L, 0, 0, 0, 0))((a, b) =>
                                        (a._1 + b.totalSpaceSize, a._2 + b.usedSpaceSize, a._3 + b.directoriesCount,
                                            a._4 + b.filesCount, a._5 + b.filesOpenedForRead, a._6 + b.filesOpenedForWrite))

                                    // The last defined endpoint in group order wins, and None
                                    // remains only if no node defines one. For example, (Some(a),
                                    // None, Some(b)) gives Some(b).
                                    val tcpEndpoint = gg._2.map(_.tcpEndpoint).foldLeft(None: Option[String])((a, b) =>
                                        b match {
                                            case Some(_) => b
                                            case None => a
                                        })

                                    // The mode is taken from the first node's entry of the group.
                                    new VisorGgfsImpl(name, gg._2.head.mode, new VisorGgfsMetricsImpl(m._1, m._2,
                                        m._3 / sz, m._4 / sz, m._5, m._6), tcpEndpoint)
                                }
                            }).toSeq.sortBy(ggfs => ggfs.name)

                        // Each node's caches are mapped through history, and this mapped form is
                        // what both cache history structures store.
                        val cacheMapHist = cacheMap.map((tuple) => (tuple._1, tuple._2.map(_.history)))

                        // The write is done under the buffer's mutex, matching init, which clears
                        // it under the same lock.
                        cacheHistByTime.mutex.synchronized {
                            val item = (lastUpdVal, cacheMapHist)

                            cacheHistByTime += item
                        }

                        // A node's buffer is created with the first item already added before it
                        // is placed into the map. A newly published buffer is therefore never
                        // empty.
                        cacheMapHist.filter(_ != null).foreach(tuple => {
                            val nid = tuple._1

                            val caches = tuple._2

                            val item = (lastUpdVal, caches)

                            cacheHistByNode.get(nid) match {
                                case None =>
                                    cacheHistByNode += nid → (VisorCircularBuffer[(Long, Seq[VisorCache])](MAX_HIST) += item)

                                case Some(circle) => circle.mutex.synchronized {
                                    circle += item
                                }
                            }
                        })

                        // The same timestamped pair is appended to the GGFS history and kept as
                        // ggfsLast.
                        val item = (lastUpdVal, ggfsSeq)

                        ggfsHistByTime.mutex.synchronized {
                            ggfsHistByTime += item
                        }

                        ggfsLast = Some(item)

                        // Events from Visor and internal tasks are removed before anything is
                        // recorded.
                        val evts = data.events.filter(isManagedEvent)

                        // Update events mode.
                        if (!evts.isEmpty)
                            newEvts = true

                        // The whole batch is mapped under evtBuf.mutex. Node departure cases also
                        // take taskEvtBuf.mutex inside it, so any code holding both must lock
                        // evtBuf first.
                        evtBuf.mutex.synchronized {
                            // Oldest first, so the buffers, which append, keep events in time order.
                            evts.sortBy(_.timestamp) foreach (e => {
                                assert(e != null)

                                val tstamp = e.timestamp

                                // Defaults to the recording node. Discovery cases replace it with
                                // the node the event is about.
                                var evtNid = e.nodeId

                                var evtKind: VisorEventKind.VisorEventKind = null
                                var msg : String = null
                                // An ID is drawn for every event, including those never stored, so
                                // IDs are unique and increasing but may have gaps.
                                val autoId = evtIdGen.incrementAndGet()
                                var evtMacs : IndexedSeq[String] = null

                                // Decides whether the event enters evtBuf. Task and job events set
                                // it only for failures and timeouts.
                                var isLog = false

                                /**
                                 * Initializes this event mapping.
                                 *
                                 * @param evtKindParam Visor event 'kind'.
                                 * @param verb Verb that described the even. Noun is constant for each mapping.
                                 * @param event Event object itself.
                                 */
                                def initJobEvent(evtKindParam: VisorEventKind.VisorEventKind, verb: String, event: GridEvent) {
                                    assert(evtKindParam != null)
                                    assert(verb != null)

                                    val je = event.asInstanceOf[GridJobEvent]

                                    evtKind = evtKindParam
                                    // Builds a message such as "Job started: originator <task
                                    // node>, <node>, <job>, <task>, <session>", using the shared
                                    // formatters.
                                    msg = "Job " + verb + ": originator " + nodeId(je.taskNodeId) + ", " +
                                        nodeId(je.nodeId) + ", " + jobId(je.jobId) + ", " + taskId(je.taskName) + ", " +
                                        sessionId(je.taskSessionId)
                                }

                                /**
                                 * Initializes this event mapping.
                                 *
                                 * @param evtKindParam Visor event 'kind'.
                                 * @param verb Verb that described the even. Noun is constant for each mapping.
                                 * @param event Event object itself.
                                 */
                                def initTaskEvent(evtKindParam: VisorEventKind.VisorEventKind, verb: String, event: GridEvent) {
                                    assert(evtKindParam != null)
                                    assert(verb != null)

                                    val te = event.asInstanceOf[GridTaskEvent]

                                    evtKind = evtKindParam
                                    msg = "Task " + verb + ": " + nodeId(te.nodeId) + ", " + taskId(te.taskName) +
                                        ", " + sessionId(te.taskSessionId)
                                }

                                // Every listed case sets the kind (FYI, WTF or OMG) and the
                                // message. Discovery cases also set the subject node and its MACs,
                                // and some set isLog. A type not listed trips the assertion.
                                e.`type` match {
                                    // Discovery events.
                                    case EVT_NODE_JOINED =>
                                        // A join is logged at FYI level and also starts
                                        // nodeConfigAsync, so the new node's configuration reaches
                                        // cfgMap before anyone asks for it. The returned future is
                                        // ignored here.
                                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.eventNodeId
                                        evtMacs = macs(e2)
                                        msg = "Node joined: " + nodeId(e2.eventNodeId) + ", " +
                                            addressIp(first(e2.shadow().internalAddresses()))

                                        // Prefetch configuration of the new node.
                                        nodeConfigAsync(e2.eventNodeId)

                                        isLog = true

                                    // Besides logging a warning, a departure drops the node's
                                    // license and cached configuration. It also purges the node's
                                    // task events and sets clearCachedTasks, so the next tasks
                                    // call rebuilds without them.
                                    case EVT_NODE_LEFT =>
                                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                                        evtKind = VisorEventKind.WTF
                                        evtNid = e2.eventNodeId
                                        evtMacs = macs(e2)

                                        msg = "Node left: " + nodeId(e2.eventNodeId) + ", " +
                                            addressIp(first(e2.shadow().internalAddresses()))

                                        // Remove node that has left topology.
                                        licMap -= e2.eventNodeId
                                        cfgMap.remove(e2.eventNodeId)

                                        taskEvtBuf.mutex.synchronized {
                                            taskEvtBuf.removeAll((ev) => ev.nodeId == e2.eventNodeId)

                                            clearCachedTasks = true
                                            isLog = true
                                        }

                                    // Handled like a departure but at OMG level: the license,
                                    // configuration and task events of the node are removed.
                                    case EVT_NODE_FAILED =>
                                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                                        evtKind = VisorEventKind.OMG
                                        evtNid = e2.eventNodeId
                                        evtMacs = macs(e2)
                                        msg = "Node failed: " + nodeId(e2.eventNodeId) + ", " +
                                            addressIp(first(e2.shadow().internalAddresses()))

                                        // Remove node that has failed.
                                        licMap -= e2.eventNodeId
                                        cfgMap.remove(e2.eventNodeId)

                                        taskEvtBuf.mutex.synchronized {
                                            taskEvtBuf.removeAll((ev) => ev.nodeId == e2.eventNodeId)

                                            clearCachedTasks = true
                                            isLog = true
                                        }

                                    // Segmentation is logged at OMG level, but unlike a departure
                                    // it keeps the node's license, configuration and task events.
                                    case EVT_NODE_SEGMENTED =>
                                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                                        evtKind = VisorEventKind.OMG
                                        evtNid = e2.eventNodeId
                                        evtMacs = macs(e2)
                                        msg = "Node segmented: " + nodeId(e2.eventNodeId) + ", " +
                                            addressIp(first(e2.shadow().internalAddresses()))

                                        isLog = true

                                    case EVT_NODE_RECONNECTED =>
                                        val e2 = e.asInstanceOf[GridDiscoveryEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.eventNodeId
                                        evtMacs = macs(e2)
                                        msg = "Node reconnected: " + nodeId(e2.eventNodeId) + ", " +
                                            addressIp(first(e2.shadow().internalAddresses()))

                                        isLog = true

                                    // Task execution events.

                                    case EVT_TASK_STARTED => initTaskEvent(VisorEventKind.FYI, "started", e)
                                    case EVT_TASK_FINISHED => initTaskEvent(VisorEventKind.FYI, "finished", e)
                                    // Of the task events, only failures and timeouts are logged to
                                    // evtBuf. Started, finished, session-attribute and reduced
                                    // events go only to taskEvtBuf below.
                                    case EVT_TASK_FAILED =>
                                        initTaskEvent(VisorEventKind.OMG, "failed", e)

                                        isLog = true

                                    case EVT_TASK_TIMEDOUT =>
                                        initTaskEvent(VisorEventKind.WTF, "timed out", e)

                                        isLog = true

                                    case EVT_TASK_SESSION_ATTR_SET => initTaskEvent(VisorEventKind.FYI, "session attributes set", e)
                                    case EVT_TASK_REDUCED => initTaskEvent(VisorEventKind.FYI, "reduced", e)

                                    // Grid deployment events.
                                    case EVT_CLASS_DEPLOY_FAILED =>
                                        // Deployment events name the recording node. Only deploy
                                        // failures are logged.
                                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                                        evtKind = VisorEventKind.OMG
                                        evtNid = e2.nodeId
                                        msg = "Class deploy fail: " + nodeId(e2.nodeId) + ", class=" + e2.alias + ""

                                        isLog = true

                                    case EVT_TASK_DEPLOYED =>
                                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.nodeId
                                        msg = "Task deployed: " + nodeId(e2.nodeId) + ", " + taskId(e2.alias)

                                    case EVT_TASK_UNDEPLOYED =>
                                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.nodeId
                                        msg = "Task undeployed: " + nodeId(e2.nodeId) + ", " + taskId(e2.alias)

                                    case EVT_TASK_DEPLOY_FAILED =>
                                        val e2 = e.asInstanceOf[GridDeploymentEvent]

                                        evtKind = VisorEventKind.OMG
                                        evtNid = e2.nodeId
                                        msg = "Task deploy fail: " + nodeId(e2.nodeId) + ", " + taskId(e2.alias)

                                        isLog = true

                                    // Job execution events.
                                    case EVT_JOB_MAPPED => initJobEvent(VisorEventKind.FYI, "mapped", e)
                                    case EVT_JOB_RESULTED => initJobEvent(VisorEventKind.FYI, "resulted", e)
                                    case EVT_JOB_FAILED_OVER => initJobEvent(VisorEventKind.FYI, "failed over", e)
                                    case EVT_JOB_STARTED => initJobEvent(VisorEventKind.FYI, "started", e)
                                    case EVT_JOB_FINISHED => initJobEvent(VisorEventKind.FYI, "finished", e)
                                    case EVT_JOB_TIMEDOUT => initJobEvent(VisorEventKind.WTF, "timed out", e)
                                    case EVT_JOB_REJECTED => initJobEvent(VisorEventKind.WTF, "rejected", e)
                                    case EVT_JOB_FAILED => initJobEvent(VisorEventKind.OMG, "failed", e)
                                    case EVT_JOB_QUEUED => initJobEvent(VisorEventKind.FYI, "queued", e)
                                    case EVT_JOB_CANCELLED => initJobEvent(VisorEventKind.WTF, "canceled", e)

                                    // Cache events.
                                    case EVT_CACHE_PRELOAD_STARTED =>
                                        // Preload events are neither logged nor task or job
                                        // events, so they end up in no buffer. They only set
                                        // newEvts.
                                        val e2 = e.asInstanceOf[GridCachePreloadingEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.nodeId
                                        msg = "Cache preloader started: " + cacheId(e2.cacheName) + ", " + nodeId(e2.nodeId)

                                    case EVT_CACHE_PRELOAD_STOPPED =>
                                        val e2 = e.asInstanceOf[GridCachePreloadingEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.nodeId
                                        msg = "Cache preloader stopped: " + cacheId(e2.cacheName) + ", " + nodeId(e2.nodeId)

                                    // License events.
                                    case EVT_LIC_VIOLATION =>
                                        // License violations and grace expiry are logged at OMG
                                        // level, clearing at FYI level, all keyed by the reporting
                                        // node.
                                        val e2 = e.asInstanceOf[GridLicenseEvent]

                                        evtKind = VisorEventKind.OMG
                                        evtNid = e2.nodeId
                                        msg = "Visor license violation: " + licenseId(e2.licenseId) + ", " + nodeId(e2.nodeId)

                                        isLog = true

                                    case EVT_LIC_CLEARED =>
                                        val e2 = e.asInstanceOf[GridLicenseEvent]

                                        evtKind = VisorEventKind.FYI
                                        evtNid = e2.nodeId
                                        msg = "Visor license cleared: " + licenseId(e2.licenseId) + ", " + nodeId(e2.nodeId)

                                        isLog = true

                                    case EVT_LIC_GRACE_EXPIRED =>
                                        val e2 = e.asInstanceOf[GridLicenseEvent]

                                        evtKind = VisorEventKind.OMG
                                        evtNid = e2.nodeId
                                        msg = "Visor license grace/burst period expired: " + licenseId(e2.licenseId) +
                                            ", " + nodeId(e2.nodeId)

                                        isLog = true

                                    // Error events.
                                    case 115 =>
                                        // For this numeric type, the event's own message is used
                                        // as is, at OMG level and logged. evtNid stays the
                                        // recording node and no MACs are set.
                                        evtKind = VisorEventKind.OMG
                                        msg = e.message

                                        isLog = true

                                    // Unhandled event.
                                    case _ => assert(false, "Unexpected event: " + e)
                                }

                                /**
                                 * Processing events.
                                 */
                                val evt = new VisorEventImpl(e, tstamp, autoId, msg, null, Map.empty,
                                    evtKind, evtNid, evtMacs, null)

                                // Only events flagged for logging enter evtBuf. Unflagged events
                                // are still built so they can reach taskEvtBuf.
                                if (isLog)
                                    evtBuf += evt

                                // Every task or job event enters taskEvtBuf whether logged or not,
                                // and marks the cached task list stale.
                                e match {
                                    case _: GridTaskEvent | _: GridJobEvent =>
                                        clearCachedTasks = true

                                        taskEvtBuf.mutex.synchronized {
                                            taskEvtBuf += evt
                                        }
                                    case _ => /* No-op. */
                                }
                            })
                        }
                    }

                    // Notify about new version.
                    latestVersion.foreach(lv =>
                        if (!lv.equalsIgnoreCase(version)) {
                            // Throttles the new-version notice. When newVerLastTime is 0, the
                            // refresh logs the notice with a hyperlink action that opens a browser
                            // and records the time. Later passes stay silent until more than
                            // NEW_VERSION_THROTTLE (one hour) has passed; then the time is reset
                            // to 0, so the following pass logs again. With a notice at T, nothing
                            // is logged at T+30min, T+61min resets, and the next pass logs.
                            if (newVerLastTime == 0) {
                                newVerLastTime = lastUpdVal

                                VisorLogger.fyi(
                                    "New version '" + lv + "' is available. " +
                                        "Click {www.vendor.example:u} to open in your browser.",
                                    hyperlinks = Map(
                                        "www.vendor.example" -> VisorAction(act = (_: ActionEvent) => {
                                            Desktop.getDesktop.browse(new URI("http://www.vendor.example"))
                                        }))
                                )
                            }
                            else if (lastUpdVal - newVerLastTime > NEW_VERSION_THROTTLE)
                                newVerLastTime = 0
                        }
                    )
                }

                // Cached tasks are reset once per pass, under the same lock tasks uses to build
                // them. A concurrent build either completes before the reset or starts after it.
                if (clearCachedTasks) {
                    taskEvtBuf.mutex.synchronized {
                        cachedTasks = null
                    }
                }

                // TOP listeners are notified on every pass, including failed connections. EVENTS
                // listeners are notified only when managed events arrived. Both run on the timer
                // thread.
                notifyListeners(VisorUpdateSource.TOP)

                if (newEvts)
                    notifyListeners(VisorUpdateSource.EVENTS)

                // Check nodes for heartbeat frequency and GGFS data cache backups.
                nodes.foreach(n1 => {
                    // Get configuration for the node.
                    val futOpt = nodeConfigAsync(n1.id)

                    // For each node in the fresh topology, nodeConfigAsync returns either a
                    // finished future over the cached configuration or a new fetch. The checks run
                    // in the future's listener, so they repeat on every refresh for every node.
                    if (futOpt.isDefined) {
                        futOpt.get.listenAsync(toInClosure((f: GridFuture[VisorNodeConfig]) => {
                            val nodeCfg = f.get

                            // Reads heartbeatFrequency from the discovery SPI's name/value pairs
                            // and treats it as a Long. With a 5000 ms heartbeat and a 3000 ms
                            // refresh, a warning is logged for the node.
                            val nodeFreq = nodeCfg.spisConfiguration.discoverySpi._2.
                                toMap.get("heartbeatFrequency")

                            if (nodeFreq.isDefined) {
                                if (nodeFreq.get.asInstanceOf[Long] > refreshFreq) {
                                    wtf(("Node %s heartbeat frequency %,dms is lower (longer) than " +
                                        "Visor update frequency %,dms") format
                                        (nodeId(n1.id), nodeFreq.get, refreshFreq), n1.id)
                                }
                            }

                            val cachesCfgs = nodeCfg.caches

                            nodeCfg.ggfss.foreach(cfg => {
                                val cacheCfg = cachesCfgs.find(cc => cc.name == cfg.dataCacheName)

                                if (cacheCfg.isDefined) {
                                    val cc = cacheCfg.get

                                    // Cache mode is compared as the string "PARTITIONED". Any
                                    // backup count above zero on a GGFS data cache triggers the
                                    // warning.
                                    if (cc.mode == "PARTITIONED" && cc.backups > 0)
                                        wtf(("Node %s GGFS data cache %s configured with backups which " +
                                            "may significantly slow down file write operations " +
                                            "(consider setting backup count to 0)") format
                                            (nodeId(n1.id), cacheId(cfg.dataCacheName)), n1.id)
                                }
                            })
                        }))
                    }
                })
            }
            catch {
                // An IllegalStateException is swallowed without logging. Any other Exception is
                // logged as an internal error. In both cases the finally block still runs.
                case ignored: IllegalStateException =>

                case e: Exception =>
                    VisorLogger.omg("Internal system error.", e)
            }
            finally {
                // The init latch is released after the first run whether it succeeded or not, so
                // awaitInit never waits past the first attempt. guardLatch is released before the
                // guard is reset. If awaitCompletion wins the race and sets (null, -1), this
                // compare-and-set fails and the stop flag stays.
                latch.countDown()

                guardLatch.countDown()

                guard.compareAndSet(guardLatch, null, 1, 0)
            }
        }

        /**
         * Waits up to t milliseconds, or without limit when t is 0. It returns silently on
         * timeout, so callers cannot tell whether the first refresh finished.
         */
        def awaitInit(t: Long) {
            assert(t >= 0)

            if (t > 0)
                latch.await(t, TimeUnit.MILLISECONDS)
            else
                latch.await()
        }

        /**
         * Cancels this task and releases threads waiting for its initialization.
         */
        @impl override def cancel(): Boolean = {
            // Count down the latch.
            latch.countDown()

            // The latch is counted down first, so threads blocked in awaitInit are released even
            // if the task is cancelled before its first run.
            super.cancel()
        }

        /**
         * Called after cancel. It waits for any run in progress and then sets the stamp to -1, so
         * a run the timer still starts later returns at once.
         */
        def awaitCompletion() {
            var v: CountDownLatch = null

            while (true) {
                v = guard.getReference

                // Trace of the loop. If a run holds (latch, 1), this waits on the latch. If the
                // run's finally has already reset the guard to (null, 0), the compare-and-set
                // expecting stamp 1 fails. The loop then re-reads (null, 0) and moves it to (null,
                // -1).
                if (v != null)
                    v.await()

                // Indicate stop flag.
                if (guard.getStamp == -1 || guard.compareAndSet(v, null, if (v == null) 0 else 1, -1))
                    return
            }
        }
    }

    /** Notifies all listeners. */
    private[this] def notifyListeners(src: VisorUpdateSource.Value) {
        assert(src != null)

        // Calls every callback of every group registered for the source, on the caller's thread.
        // The order across groups follows map iteration. A callback that throws stops the
        // remaining ones.
        lsnrMap(src).values.flatten.foreach((f: VisorUpdateSource.Value => Unit) => f(src))
    }

    /**
     * @param freq Refresh frequency.
     */
    @impl def refreshAt(freq: Long) {
        // Stores the new period and reschedules at once, so changing the frequency also triggers
        // an immediate refresh.
        assert(freq > 0)

        this.freq = freq

        refreshNow()
    }

    /**
     *
     * @param throttle Event throttle value.
     */
    @impl def eventsThrottle(throttle: Long) {
        assert(throttle > 0)

        evtThrottle = throttle
    }

    /**
     * Refreshes data immediately.
     */
    @impl def refreshNow() {
        // Under the timer lock, this cancels the current task, which releases its init waiters,
        // and schedules a new one with zero delay and period freq. A java.util.Timer runs its
        // tasks on one thread, so the new task's first run starts only after any run already in
        // progress.
        timer synchronized {
            if (refreshTask != null)
                refreshTask.cancel()

            refreshTask = new RefreshTask

            timer.schedule(refreshTask, 0, freq)
        }
    }

    /**
     * Stops model refreshing.
     */
    @impl def stop() {
        // Listeners are cleared before the timer stops, so the last run's notifications reach
        // nobody. The Timer itself stays alive, so init or refreshNow can schedule again.
        lsnrMap = Map(
            VisorUpdateSource.EVENTS → Map.empty[AnyRef, List[VisorUpdateSource.Value ⇒ Unit]],
            VisorUpdateSource.TOP → Map.empty[AnyRef, List[VisorUpdateSource.Value ⇒ Unit]]
        )

        stopTimer()
    }

    /**
     * Stop current timer task.
     */
    private def stopTimer() {
        // The task is cancelled and detached under the timer lock. The wait for its run happens
        // outside the lock, so refreshNow callers are not blocked meanwhile.
        var task: RefreshTask = null

        timer synchronized {
            if (refreshTask != null) {
                refreshTask.cancel()

                task = refreshTask

                refreshTask = null
            }
        }

        if (task != null)
            task.awaitCompletion()
    }

    /**
     * Initializes model refreshing.
     */
    @impl def init() {
        // Stops and waits for the current refresh first, so no run writes into the fields while
        // they are reset. It then clears everything, notifies both sources so listeners see the
        // empty state, and finally schedules a fresh refresh.
        stopTimer()

        top = (IndexedSeq.empty[VisorNode],
            IndexedSeq.empty[VisorHost],
            Map.empty[UUID, VisorNode],
            IndexedSeq.empty[UUID])

        // The cached task list and its source buffer are cleared under the same mutex, so tasks
        // cannot rebuild from a half-cleared buffer.
        taskEvtBuf.mutex.synchronized {
            // Clear prepared tasks data.
            cachedTasks = null

            taskEvtBuf.clear()
        }

        evtBuf.mutex.synchronized {
            // Clear events.
            evtBuf.clear()
        }

        licMap = Map.empty[UUID, VisorLicense]

        cacheMap = Map.empty[UUID, Seq[VisorCache]]
        cacheHistByNode = Map.empty[UUID, VisorCircularBuffer[(Long, Seq[VisorCache])]]

        cacheHistByTime.mutex.synchronized {
            cacheHistByTime.clear()
        }

        ggfsMap = Map.empty[UUID, Seq[VisorGgfs]]
        ggfsSeq = Seq.empty[VisorGgfs]
        ggfsLast = None

        ggfsHistByTime.mutex.synchronized {
            ggfsHistByTime.clear()
        }

        histByTime = List.empty[(Long, Map[UUID, VisorNodeMetrics])]
        histByNode = Map.empty[UUID, List[(Long, VisorNodeMetrics)]]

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

        notifyListeners(VisorUpdateSource.EVENTS)
        notifyListeners(VisorUpdateSource.TOP)

        refreshNow()
    }

    /**
     * @param nid Node Id to check.
     * @return `True` if node is Visor node.
     */
    @impl def isVisorNode(nid: UUID): Boolean = {
        // True only when the ID is the local node of the connected grid. It returns false while
        // disconnected.
        assert(nid != null)

        val g = grid

        if (g == null)
            return false

        g.localNode.id() == nid
    }

    /**
     * @param time Time to wait.
     */
    @impl def awaitFirstRefresh(time: Long) {
        // Reads the current task once. The field is null only after stop has run and before init
        // or refreshNow schedules again.
        val task = refreshTask

        assert(task != null, "VisorLicense task has not been initialized yet.")

        task.awaitInit(time)
    }

    /**
     * @return Nodes.
     */
    @impl def nodes = top._1

    /**
     * @return Hosts.
     */
    @impl def hosts = top._2

    /**
     * @return Nodes by ID.
     */
    @impl def nodesById = top._3

    /**
     * @return Node IDs.
     */
    @impl def nodeIds = top._4

    @impl val isVisorBased = true

    @impl val version = VISOR_VER

    @impl val build = VISOR_BUILD

    /**
     * The release date constant is parsed with the day-month-year pattern at construction. A
     * malformed constant would make building the model throw ParseException.
     */
    @impl val release = new SimpleDateFormat("ddMMyyyy", Locale.US).parse(VISOR_RELEASE_DATE)

    @impl val copyright = VISOR_COPYRIGHT

    /**
     * @return Tasks.
     */
    @impl def tasks: IndexedSeq[VisorTask] = {
        // Built and returned under taskEvtBuf.mutex, so the sessions always reflect one consistent
        // buffer state. The result is reused until refresh or init resets cachedTasks.
        taskEvtBuf.mutex.synchronized {
            if (cachedTasks == null) {
                // Mapping should be done in synchronized block.
                val nodesById = top._3

                // Sessions keyed by session ID, and task names mapped to the first class name seen
                // plus the set of their sessions.
                var sessions = Map.empty[GridUuid, VisorTaskSessionImpl]

                var tasks =
                    Map.empty[String/*Task name*/, (String/*Class name*/, mutable.Set[VisorTaskSession])]

                // Find-or-create. The task and class names are fixed by the first event seen for
                // the session.
                def getSession(id: GridUuid, taskName: String, taskClassName: String): VisorTaskSessionImpl = {
                    assert(id != null)
                    assert(taskName != null)

                    sessions.get(id).getOrElse({
                        val ses = new VisorTaskSessionImpl(id, taskName, taskClassName)

                        sessions += id -> ses

                        ses
                    })
                }

                // Find-or-create per task name. The class name recorded is the first one seen for
                // that name.
                def getSessions(taskName: String, clsName: String): mutable.Set[VisorTaskSession] = {
                    assert(taskName != null)

                    tasks.get(taskName).getOrElse {
                        val set = mutable.Set.empty[VisorTaskSession]

                        tasks += taskName -> (clsName, set)

                        (clsName, set)
                    }._2
                }

                // Replays buffered task and job events in buffer order. Session start and end
                // times take the minimum and maximum timestamps, so they do not depend on that
                // order.
                taskEvtBuf foreach (evt => {
                    val e = evt.source

                    e match {
                        case taskEvt: GridTaskEvent =>
                            val ses = getSession(taskEvt.taskSessionId(), taskEvt.taskName(), taskEvt.taskClassName())

                            getSessions(taskEvt.taskName(), taskEvt.taskClassName()) += ses

                            ses.nodeIds += taskEvt.nodeId()
                            ses.startTs = math.min(ses.startTs, taskEvt.timestamp)
                            ses.endTs = math.max(ses.endTs, taskEvt.timestamp)

                            // A start event from a node no longer in the topology is not added to
                            // the session's events. It downgrades a STARTED session to UNDEFINED,
                            // but still records the originating node.
                            if (taskEvt.`type`() == EVT_TASK_STARTED && !nodesById.contains(taskEvt.nodeId())) {
                                if (ses.state == STARTED)
                                    ses.state = UNDEFINED

                                ses.originalNodeId = taskEvt.nodeId
                            }
                            else {
                                ses.events = ses.events :+ taskEvt

                                taskEvt.`type`() match {
                                    // STARTED only replaces UNDEFINED, and FINISHED or FAILED only
                                    // replace UNDEFINED or STARTED. For example, a session already
                                    // FINISHED stays FINISHED when a start event is replayed after
                                    // it.
                                    case EVT_TASK_STARTED =>
                                        if (ses.state == UNDEFINED)
                                            ses.state = STARTED

                                        ses.originalNodeId = taskEvt.nodeId

                                    case EVT_TASK_FINISHED =>
                                        if (ses.state == UNDEFINED || ses.state == STARTED)
                                            ses.state = FINISHED

                                        ses.originalNodeId = taskEvt.nodeId

                                    case EVT_TASK_FAILED =>
                                        if (ses.state == UNDEFINED || ses.state == STARTED)
                                            ses.state = FAILED

                                    // A timeout always wins, overwriting any earlier state.
                                    case EVT_TASK_TIMEDOUT =>
                                        ses.state = TIMEDOUT

                                    case EVT_TASK_SESSION_ATTR_SET => // No-op.

                                    case EVT_TASK_REDUCED => // No-op.

                                    case _ =>
                                        assert(false, "Unexpected event: " + taskEvt)
                                }
                            }

                        case jobEvt: GridJobEvent =>
                            val ses = getSession(jobEvt.taskSessionId(), jobEvt.taskName(), jobEvt.taskClassName())

                            getSessions(jobEvt.taskName(), jobEvt.taskClassName()) += ses

                            jobEvt.`type`() match {
                                // Timed-out, rejected, failed and cancelled jobs mark their node
                                // as failed for the session. Other job types only add the node.
                                case EVT_JOB_TIMEDOUT | EVT_JOB_REJECTED | EVT_JOB_FAILED | EVT_JOB_CANCELLED =>
                                    ses.failedNodeIds += jobEvt.nodeId

                                case _ => // No-op.
                            }

                            ses.nodeIds += jobEvt.nodeId
                            ses.startTs = math.min(ses.startTs, jobEvt.timestamp)
                            ses.endTs = math.max(ses.endTs, jobEvt.timestamp)

                            // Job start events from nodes outside the topology still count toward
                            // node IDs and times, but are left out of the event list.
                            if (jobEvt.`type`() != EVT_JOB_STARTED || nodesById.contains(jobEvt.nodeId))
                                ses.events :+= jobEvt

                        case _ => // No-op.
                    }
                })

                // One task object per task name, carrying its class name and all its sessions.
                val tasksBuf = new mutable.ArrayBuffer[VisorTaskImpl](tasks.size)

                tasks.
                    filter((t) => t._2 != null).
                    foreach(t => tasksBuf += new VisorTaskImpl(t._1, t._2._1, t._2._2.toArray))

                cachedTasks = tasksBuf.toIndexedSeq
            }

            cachedTasks
        }
    }

    /**
     * @return Task sessions.
     */
    @impl def sessions = tasks.map(_.sessions).flatten

    /**
     * @return Average CPU load in %.
     */
    @impl def avgCpuLoadPct = avgCpuLoadPctVal

    /**
     * @return Average free heap memory in %.
     */
    @impl def avgFreeHeapPct = avgFreeHeapPctVal

    /**
     * @return Average up time.
     */
    @impl def avgUpTime = avgUpTimeVal

    /**
     * @return Events collected so far.
     */
    @impl def events = evtBuf

    /**
     * @return Current data refresh frequency.
     */
    @impl def refreshFreq = freq

    /**
     * @return Snapshots history ordered by time.
     */
    @impl def historyByTime = histByTime

    /**
     * @return Snapshots history ordered by nodes.
     */
    @impl def historyByNode = histByNode

    /**
     * @return Last update time.
     */
    @impl def lastUpdate = lastUpdVal

    /**
     * @return `True` if grid is connected.
     */
    @impl def isConnected = isConVal

    /**
     * @return Config path.
     */
    @impl def configPath = cfgPathVal

    /**
     * @return Visor CPUs count.
     */
    @impl def cpus = cpusVal

    /**
     * @return Visor uptime.
     */
    @impl def uptime = uptimeVal

    /**
     * @return Grid name.
     */
    @impl def gridName = gridNameVal

    /**
     * @return Licences.
     */
    @impl def licenses = licMap

    /**
     * @return Caches.
     */
    @impl def caches = cacheMap

    /**
     * @return Cache names.
     */
    @impl def cacheNames = cacheMap.values.flatten.map(_.name).toSet.toSeq

    /**
     * @return Caches with given name by node ID.
     */
    @impl def cacheNodes(cache: String) = {
        // Keeps, for each node, the first cache with the given name and drops nodes without one.
        // mapValues returns a view in Scala 2, so the lookup reruns each time the result is read.
        cacheMap.mapValues(_.find(_.name == cache).getOrElse(null)).filter((p) => p._2 != null)
    }

    /**
     * @return History by time.
     */
    @impl def cacheHistoryByTime = cacheHistByTime

    /**
     * @return History by node.
     */
    @impl def cacheHistoryByNode = cacheHistByNode

    /**
     * @return GGFSs.
     */
    @impl def allGgfs: Seq[VisorGgfs] = ggfsSeq

    /**
     * @return Returns IDs of nodes that have GGFS with specified name.
     */
    @impl def ggfsNodes(name: String): Seq[UUID] = {
        // Returns the IDs of nodes whose reported GGFS list contains the name, in key-set order.
        ggfsMap.filter(t => t._2.find(vg => vg.name == name).isDefined).keySet.toSeq
    }

    /**
     * @return History by time.
     */
    @impl def ggfsHistoryByTime = ggfsHistByTime

    /**
     * @return Last GGFS metrics.
     */
    @impl def ggfsLastMetrics: Option[(Long, Seq[VisorGgfs])] = ggfsLast

    /**
     * @return Visor license.
     */
    @impl def visorLicense: VisorLicense = visorLic

    /**
     * @param nid Node Id.
     * @return Node if it is alive.
     */
    private def node(nid: UUID) = {
        // Throws GridException when disconnected or when the node is unknown. The remote file
        // operations built on it therefore fail with that exception rather than returning null.
        assert(nid != null)

        val g = grid

        if (g == null)
            throw new GridException("Visor disconnected")

        val n = g.node(nid)

        if (n != null)
            n
        else
            throw new GridException("Node is gone: " + nid)
    }

    /**
     * @param nid Node Id.
     * @param licTxt License text.
     */
    @impl def uploadLicenseAsync(nid: UUID, licTxt: String): GridFuture[(UUID, GridLicenseException)] =  {
        // When disconnected, clears the license map and returns null. Otherwise it returns a
        // future running on the target node that replaces the license text there and yields the
        // new license ID. A GridLicenseException yields (null, exception) instead. An unknown node
        // also gives null.
        assert(licTxt != null)

        val g = grid

        if (g == null)
            licMap = Map.empty
        else {
            val n = g.node(nid)

            if (n != null)
                return n.withName$("visor-license-upload-task").
                    withResultClosure$(X.NO_FAILOVER).
                    callAsync(new GridCallable[(UUID, GridLicenseException)] {
                        // Injected with the executing node's Grid when the callable runs there, so
                        // license calls act on that node rather than on Visor's.
                        @GridInstanceResource
                        private val grid: Grid = null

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

        null
    }

    /**
     * @param nid Node id.
     * @param folder Folder to scan.
     * @param regex Regex pattern.
     * @param maxTotalSize Maximum search files size.
     */
    @impl def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long) = {
        // Runs synchronously on the target node and returns the absolute path and length of each
        // matching file. An unresolvable folder raises GridException. The resolved URL is only
        // used as an existence check; the folder string itself is what gets scanned.
        node(nid).withName$("visor-latestTextFiles-task").
            withResultClosure$(X.NO_FAILOVER).
            call(new GridCallable[Seq[(String, Long)]] {
                @impl def call(): Seq[(String, Long)] = {
                    val url = U.resolveRenvaNoUrl(folder)

                    if (url == null)
                        throw new GridException("Log folder not found: " + folder)

                    val files = VisorFileReaderUtils.latestMatchingFiles(folder, regex, maxTotalSize)

                    var res = new mutable.ArrayBuffer[(String, Long)](files.size)

                    files.foreach(f => res += Pair(f.getAbsolutePath, f.length))

                    res.toSeq
                }
            })
    }

    /**
     * @param nid Node id.
     * @param folder Folder to scan.
     * @param regex Regex pattern.
     */
    @impl def latestTextFile(nid: UUID, folder: String, regex: String) =  {
        // Runs synchronously on the node and returns the path and length of the newest matching
        // file, or None when nothing matches.
        node(nid).withName$("visor-latestTextFile-task").
            withResultClosure$(X.NO_FAILOVER).
            call(new GridCallable[Option[(String, Long)]] {
                @impl def call(): Option[(String, Long)] = {
                    val url = U.resolveRenvaNoUrl(folder)

                    if (url == null)
                        throw new GridException("Log folder not found: " + folder)

                    VisorFileReaderUtils.latestMatchingFile(folder, regex) match {
                        case Some(f) => Some((f.getPath, f.length))
                        case None => None
                    }
                }
            })
    }

    /**
     * @param nid Node id.
     * @param path File path.
     * @param bufSize Requested block size.
     * @param charset Character set name.
     * @param markerPos Marker position, `0` if not set.
     * @param lastMod Last file modification date.
     */
    @impl def logTailAsync(
        nid: UUID,
        path: String,
        bufSize: Int,
        charset: String,
        markerPos: Long,
        lastMod: Long) = {
        // Returns a future. An unresolvable path yields a block with no data and -1 values rather
        // than an error. Marker mode is enabled exactly when markerPos is non-zero.
        node(nid).withName$("visor-logTail-task").
            withResultClosure$(X.NO_FAILOVER).
            callAsync(new GridCallable[Option[VisorFileBlock]] {
                @impl def call(): Option[VisorFileBlock] = {
                    val url = U.resolveRenvaNoUrl(path)

                    if (url == null)
                        Option(new VisorFileBlockImpl(Array.empty[Byte], -1L, -1L, -1L, path))
                    else
                        VisorFileReaderUtils.readTailLines(bufSize, new File(url.toURI), charset, markerPos,
                            markerPos != 0, lastMod)
                }
            })
    }

    /**
     * @param nid Node id.
     * @param path File path.
     * @param netBufSize Network buffer size.
     * @param pos - Position in file to start read block.
     * @param len - Requested block length.
     */
    @impl def readFileBlock(
        nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long
    ) = {
        // Unlike logTailAsync, an unresolvable path here fails the future with GridException.
        node(nid).withName$("visor-readFileBlock-task").
            withResultClosure$(X.NO_FAILOVER).
            callAsync(new GridCallable[Option[VisorFileBlock]] {
                @impl def call(): Option[VisorFileBlock] = {
                    val url = U.resolveRenvaNoUrl(path)

                    if (url == null)
                        throw new GridException("File path not found: " + path)

                    VisorFileReaderUtils.readBlock(netBufSize, new File(url.toURI), pos, len)
                }
            })
    }

    /**
     * @return File size, MIME type and encoding, or `None` if file not found.
     */
    @impl def fileProperties(
        nid: UUID, folder: String, pattern: String, isRegex: Boolean
    ) = {
        // Has three outcomes. An unresolvable folder gives Some((-1, null, null)). A missing file
        // or a directory gives None. Otherwise it returns size, MIME type and detected encoding.
        // In regex mode the newest matching file is used; otherwise the pattern is taken as a file
        // name inside the folder.
        node(nid).withName$("visor-fileProperties-task").
            withResultClosure$(X.NO_FAILOVER).
            call(new GridCallable[Option[(Long, String, String)]] {
                @impl def call(): Option[(Long, String, String)] = {
                    val url = U.resolveRenvaNoUrl(folder)

                    if (url == null)
                        Some((-1L, null, null))
                    else if (isRegex) {
                        VisorFileReaderUtils.latestMatchingFile(folder, pattern) match {
                            case Some(file) =>
                                if (file.exists && !file.isDirectory)
                                    Option((file.length, U.detectMimeType(file), U.detectEncoding(file, null)))
                                else
                                    None

                            case None => None
                        }
                    }
                    else {
                        val file = new File(new File(url.toURI), pattern)

                        if (file.exists && !file.isDirectory)
                            Option((file.length, U.detectMimeType(file), U.detectEncoding(file, null)))
                        else
                            None
                    }
                }
            })
    }

    /**
     * @param nid Node id.
     * @param charsetName Charset name.
     * @return `True` if encoding supported.
     */
    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        assert(charsetName != null)

        node(nid).withName$("visor-charsetSupported-task").
            withResultClosure$(X.NO_FAILOVER).
            call(new GridCallable[Boolean] {
                // Evaluated on the remote node, so the answer reflects that node's JVM.
                // Charset.isSupported throws IllegalCharsetNameException for a syntactically
                // illegal name.
                @impl def call() = Charset.isSupported(charsetName)
            })
    }

    /**
     * @param nids Node ids.
     * @param searchStr Text to find in log files.
     * @param folder Folder to scan.
     * @param limit Limits result.
     */
    @impl def searchLogs(
        nids: Seq[UUID],
        searchStr: String,
        folder: String,
        limit: Int
    ) = {
        val g = grid

        if (g == null)
            throw new GridException("Visor disconnected")

        // Broadcasts one search callable to each listed node and returns a future of the collected
        // results. When disconnected it throws GridException instead.
        g.projectionForNodeIds(nids).withName$("visor-searchLogs-task").
            withResultClosure$(X.NO_FAILOVER).
            callAsync(GridClosureCallMode.BROADCAST, Seq(new VisorSearchLogsCallable(searchStr, folder, limit)))
    }

    /**
     * Registers specified callback for given sources.
     *
     * @param grpKey Grouping key. Can be used later to remove listeners via `remove` call.
     * @param src Source code to register listeners for.
     * @param f Listener to register.
     */
    @impl def register(grpKey: AnyRef, src: VisorUpdateSource.VisorUpdateSource, f: Listener) {
        assert(grpKey != null)
        assert(src != null)
        assert(f != null)

        // Prepends the callback to the group's list and replaces the source's map. Registering
        // under one group key twice keeps both callbacks, and each is called on every
        // notification.
        synchronized {
            val map = lsnrMap(src)

            lsnrMap += src → (map.get(grpKey) match {
                case None => map + (grpKey → (f :: Nil))
                case Some(list) => map + (grpKey → (f :: list))
            })
        }
    }

    /**
     * Removes specified listener groups event listeners.
     *
     * @param grpKey Grouping key previously used `register` method.
     */
    @impl def unregister(grpKey: AnyRef) {
        assert(grpKey != null)

        /**
         * Removes listeners of the group from given source.
         *
         * @param src Source to remove listeners from.
         */
        def removeFrom(src: VisorUpdateSource.Value) {
            assert(src != null)

            // Removes the whole group from one source. An unknown key leaves the map unchanged.
            synchronized {
                lsnrMap += src -> (lsnrMap(src) - grpKey)
            }
        }

        // A group is removed from both sources, whichever it was registered under.
        removeFrom(VisorUpdateSource.EVENTS)
        removeFrom(VisorUpdateSource.TOP)
    }

    /**
     *
     * @param nid Node id to ping.
     */
    @impl def pingNode(nid: UUID) = {
        assert(nid != null)

        val g = grid

        if (g == null)
            false
        else {
            // Returns false when disconnected. In debug mode the ping result is ignored: the call
            // sleeps for a random 1 to 3000 ms and returns whether the current millisecond count
            // is odd.
            val ok = g.pingNode(nid)

            // Simulate random delays and failures in debug mode.
            if (DEBUG_MODEL) {
                val now = System.currentTimeMillis()

                Thread.sleep(((new scala.util.Random).nextLong() % 3000 + 1).abs)

                now % 2 == 1
            }
            else
                ok
        }
    }

    /**
     * Stops given nodes.
     *
     * @param nids Node ids.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        val g = grid

        // A no-op when disconnected or when the list is null or empty; the same guard applies to
        // restartNodes.
        if (g != null && nids != null && !nids.isEmpty)
            g.stopNodes(nids)
    }

    /**
     * Restarts given node.
     *
     * @param nids Node ids.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        val g = grid

        if (g != null && nids != null && !nids.isEmpty)
            g.restartNodes(nids)
    }

    /**
     * Opens VisualVM.
     *
     * @param nids Nodes ids to connect to.
     */
    @impl def openVisualVM(nids: Seq[UUID]): Boolean = {
        var vvmCmd: String = null

        // Search order is VVM_HOME/bin, first visualvm then jvisualvm; then each PATH directory,
        // visualvm before jvisualvm; finally JAVA_HOME/bin/jvisualvm. On Windows each name gets
        // ".exe".
        val ext = if (U.isWindows) ".exe" else ""

        val fs = File.separator

        val vvmHome = X.getSystemOrEnv("VVM_HOME")

        // First check VVM_HOME.
        if (vvmHome != null && !vvmHome.isEmpty) {
            vvmCmd = vvmHome + fs + "bin" + fs + "visualvm" + ext

            if (!new File(vvmCmd).exists())
                vvmCmd = vvmHome + fs + "bin" + fs + "jvisualvm" + ext
        }

        // Then check PATH.
        if (vvmCmd == null || vvmCmd.isEmpty)
            breakable {
                for (p <- System.getenv("PATH").split(System.getProperty("path.separator"))) {
                    val f1 = p + fs + "visualvm" + ext
                    val f2 = p + fs + "jvisualvm" + ext

                    if (new File(f1).exists()) {
                        vvmCmd = f1

                        break()
                    }

                    if (new File(f2).exists()) {
                        vvmCmd = f2

                        break()
                    }
                }
            }

        // Finally check JAVA_HOME.
        if (vvmCmd == null || vvmCmd.isEmpty)
            vvmCmd = X.getSystemOrEnv("JAVA_HOME") + fs + "bin" + fs + "jvisualvm" + ext

        if (new File(vvmCmd).exists()) {
            var started = false

            // Only nodes that were requested and are not in the local node's neighbors list are
            // considered for a JMX connection.
            val neighbors = grid.localNode.neighbors

            // Check nodes on reachability.
            for (n <- nodes if nids.contains(n.id) && !neighbors.map(_.id).contains(n.id)) {
                var addr: String = null

                breakable {
                    for (a <- n.intAddresses ++ n.extAddresses)
                        // Internal addresses are tried before external ones, each with a 2000 ms
                        // reachability timeout. The first reachable address is used.
                        if (U.reachable(InetAddress.getByName(a), 2000)) {
                            addr = a

                            break()
                        }
                }

                if (addr != null) {
                    val port = n.attributes.get("org.renvano.jmx.port")

                    // Check JMX port.
                    if (!port.isEmpty) {
                        // Starts one VisualVM process per node, opening JMX at address:port from
                        // the node's JMX port attribute.
                        Runtime.getRuntime.exec(vvmCmd + " --openjmx " + addr + ":" + port.get)

                        started = true
                    }
                    else
                        wtf("JMX is not enabled for node (skipping): " + nodeId(n.id), n.id)
                }
                else
                    wtf("Visor failed to get reachable address for node (skipping): " + nodeId(n.id), n.id)
            }

            // If no node got its own process, VisualVM is started once without a target. The
            // method returns true whenever the executable exists.
            if (!started) {
                Runtime.getRuntime.exec(vvmCmd)

                started = true
            }

            started
        }
        else {
            wtf("VisualVm not found (specify or fix VVM_HOME environment property)")

            false
        }
    }

    /**
     * Runs GC on specified nodes.
     *
     * @param nids Nodes IDs to run GC on.
     * @return Map of GC run results. Values are tuples of free heap memory (in bytes)
     *         before and after GC run.
     */
    @impl def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)] = {
        // Runs on each target node and measures free heap, maximum minus used, before and after
        // System.gc. A 1024 MB maximum with 900 MB used before and 300 MB after gives (124 MB, 724
        // MB) in bytes.
        val f = new GridOutClosure[(UUID, (Long, Long))] {
            @GridInstanceResource
            val g: Grid = null

            def apply(): (UUID, (Long, Long)) = {
                val locNode = g.localNode

                var m = locNode.metrics()

                val before = m.getHeapMemoryMaximum - m.getHeapMemoryUsed

                System.gc()

                m = locNode.metrics()

                val after = m.getHeapMemoryMaximum - m.getHeapMemoryUsed

                (locNode.id, (before, after))
            }
        }

        // Broadcasts the closure to the listed nodes and turns the (node ID, result) pairs into a
        // map.
        grid.projectionForNodeIds(nids).withName("visor-gc-task").
            withResultClosure$(X.NO_FAILOVER).
            call(GridClosureCallMode.BROADCAST, Seq(f)).toMap
    }

    /**
     * Gets node configuration by node ID.
     *
     * @param nid Node ID.
     * @return Node configuration or `None` if it cannot be fetched.
     */
    @impl def nodeConfig(nid: UUID): Option[VisorNodeConfig] = {
        // Returns the cached configuration when present. Otherwise it fetches synchronously and
        // stores the result with putIfAbsent, so a concurrent fetch that finished first wins and
        // both callers get the same instance. An empty projection gives None silently; other
        // GridExceptions are logged and also give None.
        val cfg = cfgMap.get(nid)

        if (cfg == null) {
            ConfigurationCollector.collect(nid) match {
                case Some(fut) =>
                    try {
                        val res = fut.get

                        val old = cfgMap.putIfAbsent(nid, res)

                        Some(if (old == null) res else old)
                    }
                    catch {
                        case _: GridEmptyProjectionException => None
                        case e: GridException =>
                            VisorLogger.omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)

                            None
                    }

                case None => None
            }
        }
        else
            Some(cfg)
    }

    /**
     * Gets node configuration by node Id.
     *
     * @param nid Node Id.
     * @return Node configuration or `None` if node is gone.
     */
    @impl def nodeConfigAsync(nid: UUID): Option[GridFuture[VisorNodeConfig]] = {
        // On a cache miss, returns the collector's future with a listener that stores the result.
        // On a hit, wraps the cached value in a finished future, which needs the grid's kernal
        // context, so a hit requires an active grid.
        val cfg = cfgMap.get(nid)

        if (cfg == null) {
            val futOpt = ConfigurationCollector.collect(nid)

            // Cache configuration when it is fetched.
            if (futOpt.isDefined) {
                val fut = futOpt.get

                fut.listenAsync(toInClosure((f: GridFuture[VisorNodeConfig]) => {
                    try {
                        val res = f.get

                        cfgMap.putIfAbsent(nid, res)
                    }
                    catch {
                        case _: GridEmptyProjectionException => // No-op.

                        case e: GridException =>
                            VisorLogger.omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)
                    }
                }))
            }

            futOpt
        }
        else
            Some(new GridFinishedFuture[VisorNodeConfig](grid.asInstanceOf[GridKernal].context(), cfg))
    }

    /**
     * @param evtKind Event kind.
     * @param msg Event message.
     * @param tip Event tip.
     * @param hyperlinks Event hyperlinks map.
     */
    @impl def addEvent(
        evtKind: VisorEventKind.VisorEventKind,
        msg: String,
        @Nullable tip: String,
        hyperlinks: Map[String, Action],
        @Nullable e : Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null) {
        // Looks for stored events with the same message within evtThrottle ms, or twice that for
        // events already marked throttled. With a 5000 ms throttle, a message at t=0 is added. A
        // repeat at t=3000 marks it throttled and is dropped. A repeat at t=8000 falls inside the
        // doubled 10000 ms window and is dropped. A repeat at t=12000 is added as a new event.
        assert(evtKind != null)
        assert(msg != null)

        // The ID is drawn even when the event is then suppressed.
        val autoId = evtIdGen.incrementAndGet()
        val now = System.currentTimeMillis()

        val evts = evtBuf.mutex.synchronized {
            // The matching copy is taken under the lock. Flag changes and listener calls happen
            // after it is released.
            evtBuf.toSeq((ve) => ve.message == msg && now - ve.timestamp <= evtThrottle * (if (ve.throttled) 2 else 1))
        }

        evts.sortBy(_.timestamp).lastOption match {
            case Some(evt) =>
                // Listeners are notified only the first time an event becomes throttled, not on
                // every suppressed repeat.
                if (!evt.throttled) {
                    evt.throttled = true

                    notifyListeners(VisorUpdateSource.EVENTS)
                }

            case None =>
                evtBuf.mutex.synchronized {
                    evtBuf += new VisorEventImpl(null, now, autoId, msg, tip, hyperlinks, evtKind, evtNodeId, evtMacs, e)
                }

                notifyListeners(VisorUpdateSource.EVENTS)
        }
    }

    /**
     * Clears all events.
     */
    @impl def clearEvents() {
        // Empties the event buffer under its lock and then notifies EVENTS listeners.
        evtBuf.mutex.synchronized {
            evtBuf.clear()
        }

        notifyListeners(VisorUpdateSource.EVENTS)
    }

    /**
     * Run threads dump on node with given id.
     *
     * @param nid Node Id to take dump from.
     * @return Tuple with thread dump and deadlocks.
     */
    @impl def dumpThreads(nid: UUID): (Array[ThreadInfo], Array[Long]) = {
        // Returns null when disconnected, when the node is unknown, or when the call fails;
        // failures are logged. Otherwise it returns the thread infos and the deadlocked thread IDs
        // from the node.
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null) {
                try
                    return node.withName$("visor-thread-dump-task").withResultClosure$(X.NO_FAILOVER).
                        call(new DumpThreads())
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to get thread dump for : " + nodeId(nid), e)
                }
            }
        }

        null
    }

    /**
     * Clears events with given ids.
     *
     * @param ids Collection of event ids to clear.
     */
    @impl def clearEvents(ids: Seq[Long]) {
        evtBuf.mutex.synchronized {
            // Copies the buffer, clears it and re-adds only events whose IDs are not listed,
            // keeping their order. All of this happens under the buffer lock.
            var copy = VisorCircularBuffer[VisorEvent](MAX_EVTS)

            evtBuf.copyTo(copy)
            evtBuf.clear()

            val set = ids.toSet

            copy.foreach((e) => if (!set.contains(e.id)) evtBuf += e)
        }

        notifyListeners(VisorUpdateSource.EVENTS)
    }

    /**
     * Swaps backup and primary nodes data on specified nodes for selected caches.
     *
     * @param nid Node id.
     * @param names Cache names to swap.
     * @return Map of names for cache that succeeded swap operation.
     */
    @impl def swapCacheBackupsAsync(
        nid: UUID, names: Seq[String]): GridFuture[Map[String, (Int, Int)]] = {
        // Same pattern as the other cache operations: null when disconnected or the node is
        // unknown, a logged null when starting the call throws GridException, otherwise a future
        // of per-cache results.
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null) {
                try
                    return node.withName$("visor-swap-backups-caches-task").withResultClosure$(X.NO_FAILOVER).
                        callAsync(new SwapBackupsCaches(names))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to swap backups for selected caches for: " + nodeId(nid), e)
                }
            }
        }

        null
    }

    /**
     * Compacts cache on specified node.
     *
     * @param nid Node id.
     * @param names Cache names to compact.
     */
    @impl def compactCachesAsync(nid: UUID, names: Seq[String]): GridFuture[Map[String, (Int, Int)]] = {
        // Returns null when disconnected, when the node is unknown, or when starting the call
        // throws (which is logged).
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null) {
                try
                    return node.withName$("visor-compactcaches-task").withResultClosure$(X.NO_FAILOVER).
                        callAsync(new CompactCaches(names))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to compact selected caches for: " + nodeId(nid), e)
                }
            }
        }

        null
    }


    /**
     * Clears cache on specified node.
     *
     * @param nid Node id.
     * @param names Cache names to clear.
     */
    @impl def clearCachesAsync(nid: UUID, names: Seq[String]): GridFuture[Map[String, (Int, Int)]] = {
        // Returns null in the same three cases as the compact and swap operations.
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null) {
                try
                    return node.withName$("visor-clearcaches-task").withResultClosure$(X.NO_FAILOVER).
                        callAsync(new ClearCaches(names))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to clear selected caches for: " + nodeId(nid), e)
                }
            }
        }

        null
    }

    /**
     * Query cache and get first result rows page.
     *
     * @param nids Node ids.
     * @param cache Cache name.
     * @param qryTxt Query text.
     * @param pageSize Page size.
     */
    @impl def queryFirstPageAsync(
        nids: Seq[UUID],
        cache: String,
        qryTxt: String,
        pageSize: Int
    ): GridFuture[VisorFieldsQueryCallable.CallType] = {
        val g = grid

        if (g != null) {
            // The key is built from the local node ID in the same way in queryNextPageAsync, so
            // both callables receive the identical key.
            val nodeLclKey = g.localNode.id + "_" + "VISOR_FIELDS_QUERY"
            // The query runs on the first listed node. An empty node list makes head throw
            // NoSuchElementException.
            val node = g.node(nids.head)

            if (node != null) {
                try
                    return node.withName$("visor-fieldsQuery-task").withResultClosure$(X.NO_FAILOVER).
                        callAsync(new VisorFieldsQueryCallable(nodeLclKey, nids, cache, qryTxt, pageSize))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to execute query for: " + nodeId(nids.head), e)
                }
            }
        }

        null
    }

    /**
     * Fetch next result rows page for query.
     *
     * @param nid Node id.
     */
    @impl def queryNextPageAsync(nid: UUID):
        GridFuture[(Array[Array[Any]], Boolean)] =  {
        val g = grid

        if (g != null) {
            // Must match the key built in queryFirstPageAsync for the page request to use the same
            // key.
            val nodeLclKey = g.localNode.id + "_" + "VISOR_FIELDS_QUERY"

            val node = g.node(nid)

            if (node != null) {
                try
                    return node.withName$("visor-fieldsQuery-page-task").withResultClosure$(X.NO_FAILOVER).
                        callAsync(new VisorNextPageFieldsQueryCallable(nodeLclKey))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to get query page for: " + nodeId(nid), e)
                }
            }
        }

        null
    }

    /**
     * Gets cache metadata with given cache name from given node.
     *
     * @param nid Node id.
     * @param cache Name of the cache to get metadata for.
     */
    @impl def cacheMetadataAsync(nid: UUID, cache: String): GridFuture[GridCacheMetadata] = {
        // Returns a future of the cache's metadata from the node, or null when disconnected, when
        // the node is unknown, or on a logged failure.
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null) {
                try
                    return node.withName$("visor-cache-metadata-task").withResultClosure$(X.NO_FAILOVER).
                        callAsync(new CacheMetadata(cache))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to cache metadata for: " + nodeId(nid), e)
                }
            }
        }

        null
    }

    /**
     * Preload caches on specified nodes.
     *
     * @param nid Node id.
     * @param names Cache names to preload.
     */
    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]): GridFuture[_] = {
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null)
                // Uses runAsync, so the future carries no result. There is no catch here, so a
                // GridException from starting the call reaches the caller.
                return node.withName$("visor-preloadcaches-task").
                    withResultClosure$(X.NO_FAILOVER).
                    runAsync(new PreloadCaches(names))
        }

        null
    }

    /**
     * Load caches on specified nodes.
     *
     * @param nid Node id.
     * @param names Cache names to load.
     * @param ttl Time to live.
     * @param args Load arguments.
     */
    @impl def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]): GridFuture[Map[String, Int]] = {
        val g = grid

        if (g != null) {
            val node = g.node(nid)

            if (node != null)
                // The future maps each cache name to an integer result. As with preloading,
                // exceptions from starting the call are not caught here.
                return node.withName$("visor-loadcaches-task").
                    withResultClosure$(X.NO_FAILOVER).
                    callAsync(new LoadCaches(names, ttl, args))
        }

        null
    }

    /**
     * Gets latest available version reported by the grid.
     */
    @impl def latestVersion: Option[String] = {
        // Asks the grid only while nothing is cached. A null answer or a missing grid leaves it
        // None, so the next call asks again.
        if (latestVer.isEmpty) {
            val g = grid

            latestVer = if (g == null) None else Option(g.latestVersion())
        }

        latestVer
    }

    /**
     * Cancels tasks sessions on specified nodes.
     *
     * @param sessionsToCancel Set of task session ID to cancel.
     */
    @impl def cancelTasksSessions(sessionsToCancel: Iterable[GridUuid]): Unit = {
        val g = grid

        if (g != null) {
            // Groups the sessions to cancel by their original node, so each node receives a single
            // cancel call.
            val m = new mutable.HashMap[GridRichNode, mutable.Set[VisorTaskSession]]() with mutable.MultiMap[GridRichNode, VisorTaskSession]

            sessions.foreach(ses => {
                // Only sessions with a known original node that is still in the grid are
                // cancelled. Others are skipped without notice.
                if (sessionsToCancel.contains(ses.id)) {
                    if (ses.originalNodeId != null) {
                        val node = g.node(ses.originalNodeId)

                        if (node != null)
                            m.addBinding(node, ses)
                    }
                }
            })

            m.foreach{case(node, sessions) => {
                try
                    // One asynchronous cancel request is sent per node with that node's session
                    // IDs. A failure to start is logged and the remaining nodes are still
                    // processed.
                    node.withName$("visor-cancel-tasks-sessions").withResultClosure$(X.NO_FAILOVER).
                        runAsync(new CancelTaskSessions(sessions.map(_.id)))
                catch {
                    case e: GridException =>
                        VisorLogger.omg("Failed to send task cancel command.", e)
                }
            }}
        }
    }
}

/**
 * Companion object.
 */
object VisorInProcessGuiModel {
    final val VISOR_VER = "compute-5.0.3"
    final val VISOR_BUILD = "03062013"
    final val VISOR_RELEASE_DATE = "03062013"
    final val VISOR_COPYRIGHT = "2013 Copyright (C) Example Corp"

    /** New version check throttle. */
    private final val NEW_VERSION_THROTTLE = 60 * 60 * 1000
}

package org.renvano.visor.gui.model

import java.io.IOException
import java.lang.{Boolean => JavaBoolean}
import java.util.{Collection => JavaCollection, Date, Map => JavaMap, UUID}
import javax.swing.Action

import org.renvano.grid.dr.cache.sender.GridDrStatus
import org.renvano.grid.kernal.processors.cache.query._
import org.renvano.grid.product.GridProductLicenseException
import org.renvano.grid.util.lang.GridTuple3
import org.renvano.grid.GridUuid
import org.renvano.visor.fs.VisorFileSystem
import org.renvano.visor.fs.VisorFile
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.VisorGuiModelImpl
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryResult
import org.renvano.visor.utils.VisorCircularBuffer
import org.jetbrains.annotations._

import scala.collection.{Iterable => ScalaIterable}

/**
 * Visor GUI model is main part of MVC pattern implementation.
 * Use `VisorGuiModel.cindy` to obtain model instance.
 */
trait VisorGuiModel {
    // Events.
    /** Visor GUI events. */
    type Evt = Enumeration#Value

    // Predefined model listener keys.
    type LsnrKey = Any

    /** Maximum number of events. */
    val MAX_EVTS: Int

    /** Maximum number of task events. */
    val MAX_TASK_EVTS: Int

    /** Maximum number of objects to hold in history. */
    val MAX_HIST: Int

    /**
     * Sets listeners that will be called on state change.
     *
     * @param onConn Listener that will be called when model connected.
     * @param onDisconn Listener that will be called when model disconnected.
     */
    def setStateListeners(onConn: () => Unit, onDisconn: () => Unit)

    /**
     * Connects this model to grid node.
     *
     * @param drv Connect driver.
     */
    def connect(drv: VisorGuiModelDriver)

    /**
     * Tests to see if this model has a driver.
     *
     * @return `True` if this model has a driver.
     */
    def hasDriver: Boolean

    /**
     * Tests to see if this model connected to some grid.
     *
     * @return `True` if this model connected to some grid.
     */
    def isConnected: Boolean

    /**
     * Disconnects this model from grid node and aborts autoRefresh in background.
     */
    def disconnect()

    /**
     * Schedules immediate refresh of model. Doesn't wait until refresh completes.
     */
    def refreshNow()

    /**
     * Gets grid full version.
     *
     * @return Grid full version.
     */
    def version: String

    /**
     * Gets grid build.
     *
     * @return Grid build number.
     */
    def build: String

    /**
     * Gets release date.
     *
     * @return Grid node release date.
     */
    def release: Date

    /**
     * Gets copyright string.
     *
     * @return Grid node copyright string.
     */
    def copyright: String

    /**
     * Gets collection of alive nodes.
     *
     * @return Node projections.
     */
    def nodes: Seq[VisorNode]

    /**
     * Gets collection of alive nodes that participate in Visor topology.
     *
     * @return Node projections.
     */
    def topology: Seq[VisorNode]

    /**
     * Gets IDs of alive nodes that participate in Visor topology.
     *
     * @return Node IDs.
     */
    def nodeIds: Seq[UUID]

    /**
     * Gets data for host panel.
     *
     * @return Collection of host rows.
     */
    def hosts: Seq[VisorHost]

    /**
     * Gets data for neighborhood panel.
     *
     * @return Collection of neighborhood rows.
     */
    def neighbors: Seq[VisorNode]

    /**
     * Gets tasks for tasks panel.
     *
     * @return Collection of task rows.
     */
    def tasks: Seq[VisorTask]

    /**
     * Gets task sessions for tasks panel.
     *
     * @return Collection of task session rows.
     */
    def sessions: Seq[VisorTaskSession]

    /**
     * Gets total number of CPUs.
     *
     * @return Cpu count.
     */
    def cpus: Int

    /**
     * Gets average CPU load in percent as tuple (current, average, GC).
     *
     * @param nids Optional sequence of node ids to limit.
     * @return Tuple.
     */
    def cpuLoadPct(nids: Seq[UUID] = Seq.empty): (Double, Double, Double)

    /**
     * Gets heap used in megabytes as tuple (current, maximum, committed).
     *
     * @return Tuple.
     */
    def heap(nids: Seq[UUID]): (Double, Double, Double)

    /**
     * Gets average uptime as tuple (total, GC).
     *
     * @param nids Optional array of node ids to limit.
     * @return Tuple.
     */
    def upTime(nids: UUID*): (Long, Long)

    /**
     * Gets history of metrics by node.
     *
     * @return Tuples per node.
     */
    def nodesHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, VisorNodeMetrics])]

    /**
     * Get nodes last metrics.
     *
     * @return Time of nodes metrics update with tuples per node update metrics.
     */
    def nodesLastMetrics: Option[(Long, Map[UUID, VisorNodeMetrics])]

    /**
     * Gets map with alive nodes by their IDs.
     *
     * @return Map with nodes.
     */
    def nodesById: Map[UUID, VisorNode]

    /**
     * Gets nodes for specified IDs.
     *
     * @return List of nodes.
     */
    def nodesFor(ids: ScalaIterable[UUID]): Seq[VisorNode]

    /**
     * Checks whether task monitoring is enabled.
     * @return 'True' if task monitoring enabled on all nodes.
     */
    def taskMonitoringEnabled: Boolean

    /**
     * Disabling/enabling task monitoring on all nodes.
     */
    def toggleTaskMonitoring(): Boolean

    /**
     * Gets events for events panel.
     *
     * @return Collection of event rows
     */
    def events: VisorCircularBuffer[VisorEvent]

    /**
     * Clear events.
     */
    def clearEvents()

    /**
     * Clear events for specified node keys.
     */
    def clearEvents(keys: Seq[LsnrKey])

    def isVisorNode(nid: UUID): Boolean

    /**
     * Gets Visor license or `None` if undefined.
     */
    def visorLicense: Option[VisorLicense]

    /**
     * Gets whether or not an Visor subsystem is currently licensed or not.
     *
     * @param subSys Visor subsystem name.
     * @return `true` is the subsystem is currently licensed, `false` - otherwise.
     */
    def licensed(subSys: String): Boolean = {
        // Callers must pass a non-null subsystem name. A null fails here with an AssertionError,
        // unless assertions were elided at compile time, in which case it reaches contains
        // unchecked.
        assert(subSys != null)

        // visorLicense is evaluated once for this check, so both the null test and contains act on
        // the same license value.
        visorLicense match {
            // A license with a null disabled list disables nothing, so every subsystem counts as
            // licensed. Otherwise only names absent from the list are licensed. For example, if
            // the list holds only "a", then licensed("a") is false and licensed("b") is true. The
            // null test must stay before contains, or a license without the list would throw.
            case Some(lic) => lic.disabledSubsystems == null || !lic.disabledSubsystems.contains(subSys)
            // With no license loaded, every subsystem is reported as unlicensed. This is the
            // opposite of a loaded license with no disabled list, so callers cannot treat "no
            // license" as "no restrictions".
            case None => false
        }
    }

    /**
     * Add event to monitoring.
     * @param typ Event type.
     * @param msg Event message.
     * @param details Event details.
     * @param actions Mapping of an action description to an action.
     * @param error Optional error object.
     * @param nid Optional node ID.
     * @param tags Optional sequence of tags.
     * @param notify If `true` then display notification.
     */
    def addEvent(
        typ: Evt,
        msg: String,
        @Nullable details: String = null,
        actions: Map[String /*Name*/ , Action] = Map.empty,
        @Nullable error: Throwable = null,
        @Nullable nid: UUID = null,
        tags: Seq[String] = Seq.empty,
        notify: Boolean = true
    )

    /**
     * Gets licenses for licenses panel.
     *
     * @return Collection of license rows.
     */
    def licenses: Map[UUID, VisorLicense]

    /**
     * Gets caches for caches panel.
     *
     * @return Collection of cache rows.
     */
    def caches: Map[UUID, Seq[VisorCache]]

    /**
     * Get sorted list of caches names.
     *
     * @return Sorted list of caches names.
     */
    def cacheNames: Seq[String]

    /**
     * Get projection caches by it's name.
     *
     * @param name Cache name to look up.
     * @return Projection caches.
     */
    def cacheNodes(name: String): Map[UUID, VisorCache]

    /**
     * Load collection of nodes IDs where cache with specified name is started.
     *
     * @param cacheName Name of cache.
     * @return Collection of nodes IDs.
     */
    def cacheNodeIds(cacheName: String): Seq[UUID]

    /**
     * Gets history of metrics by node.
     *
     * @return Tuples per node.
     */
    def cacheHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])]

    /**
     * Get caches last metrics.
     *
     * @return Time of caches metrics update with tuples per node update metrics.
     */
    def cacheLastMetrics: Option[(Long, Map[UUID, Seq[VisorCache]])]

    /**
     * Gets list with ggfs and nodes IDs where ggfs started.
     *
     * @return List of ggfs and nodes IDs.
     */
    def allGgfs: Seq[(VisorGgfs, Set[UUID])]

    /**
     * Collection of nodes IDs where ggfs with specified name is started.
     *
     * @param name Name of ggfs.
     * @return Collection of nodes IDs.
     */
    def ggfsNodes(name: String): Seq[UUID]

    /**
     * Gets list of GGFS cache metrics descriptors for specified node ID.
     *
     * @param nodeId Node ID.
     * @return List of GGFS cache metrics descriptors.
     */
    def ggfsByNode(nodeId: UUID): Seq[VisorGgfs]

    /**
     * Gets GGFS last metrics.
     *
     * @return Tuple where first element is last update timestamp
     *         and second - map of GGFS descriptors for node ID.
     */
    def ggfsLastMetrics: Option[(Long, Map[UUID, Seq[VisorGgfs]])]

    /**
     * Gets history of metrics by node.
     *
     * @return History of metrics: update timestamp
     *         and map of GGFS descriptors for node ID.
     */
    def ggfsHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorGgfs]])]

    /**
     * Format GGFS.
     * @param ggfsName GGFS name to format.
     * @return `True` if format was successful.
     */
    def ggfsFormat(ggfsName: String): Boolean

    /**
     * Enables/disables sampling for specified GGFS.
     *
     * @param ggfsName GGFS name.
     * @param enable `True` if enable, `false` otherwise.
     */
    def ggfsEnableSampling(ggfsName: String, enable: JavaBoolean)

    /**
     * Resets GGFS metrics.
     *
     * @param nid Node ID where metrics should be reset.
     * @param ggfsNames GGFS names to reset metrics.
     */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean

    /**
     * Clears GGFS profiler logs.
     *
     * @param ggfsName GGFS name to clear logs.
     * @param nodeId Node ID.
     */
    def ggfsProfilerClearLogs(ggfsName: String, nodeId: UUID): Option[(Long, Long)]

    /**
     * Gets GGFS profiler logs.
     *
     * @param ggfsName GGFS name to fetch logs.
     */
    def ggfsProfilerData(ggfsName: String): List[VisorGgfsProfilerEntry]

    /**
     * Get thread dumps.
     *
     * @param nid Node Id
     * @return Array of thread infos.
     */
    def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long])

    /**
     * Asynchronously swap backups for specified caches.
     *
     * @param nid Node Id
     * @param cacheNames Cached names to swap.
     */
    def swapCacheBackupsAsync(nid: UUID, cacheNames: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Asynchronously force keys compact.
     *
     * @param nid Node Id
     * @param cacheNames Cached names to compact.
     */
    def compactCachesAsync(nid: UUID, cacheNames: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Asynchronously cleaning up caches.
     *
     * @param nid Node Id
     * @param cacheNames Cached names to cleanup.
     */
    def clearCachesAsync(nid: UUID, cacheNames: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Resets compute metrics on specified node.
     *
     * @param nid Node ID.
     */
    def computeResetMetrics(nid: UUID): Boolean

    /**
     * Resets metrics for specified cache.
     *
     * @param nid Node ID.
     * @param cacheName Cache name to reset metrics.
     */
    def cacheResetMetrics(nid: UUID, cacheName: String): Boolean

    /**
     * Resets DR metrics.
     *
     * @param nid Node ID.
     */
    def drResetMetrics(nid: UUID): Boolean

    /**
     * Runs the query against the cache on the given nodes and returns only the first page, sized
     * by pageSize. A query failure arrives as a Left inside the future rather than as a failed
     * future. Callers must check which side they got before reading the result. Later pages are
     * requested through queryNextPageAsync with a single node ID and a page index.
     */
    def queryFirstPageAsync(
        nids: Seq[UUID],
        cacheName: String,
        query: String,
        pageSize: Int
    ): VisorFuture[Either[Exception, VisorFieldsQueryResult]]

    /**
     *
     * @param nid Node id.
     * @param qryId Query ID.
     * @param pageSize Page size.
     */
    def queryNextPageAsync(
        nid: UUID,
        qryId: String,
        pageSize: Int
    ): VisorFuture[(Array[Array[AnyRef]], Boolean)]

    /**
     * Asynchronously gets cache SQL metadata.
     *
     * @param nid Node ID.
     * @param cacheName Cache name.
     */
    def cacheMetadataAsync(nid: UUID, cacheName: String): VisorFuture[GridCacheSqlMetadata]

    /**
     * Asynchronously preloads specified caches on specified nodes.
     *
     * @param nid Node ID.
     * @param cacheNames Cache names to preload.
     */
    def preloadCachesAsync(nid: UUID, cacheNames: Seq[String]): VisorFuture[AnyVal]

    /**
     * Asynchronously loads specified caches on specified nodes.
     *
     * @param nid Node ID.
     * @param cacheNames Cache names to load data.
     * @param ttl Time to live.
     * @param args Arguments to pass to the cache loader.
     */
    def loadCachesAsync(
        nid: UUID,
        cacheNames: Seq[String],
        ttl: Long,
        args: Array[Object]
    ): VisorFuture[Map[String, Int]]

    /**
     * Gets configuration for specified nodes.
     *
     * @param nid Node ID.
     * @return Map with full nodes configurations.
     */
    def nodeConfigAsync(nid: UUID): VisorFuture[VisorNodeConfig]

    /**
     * Gets configuration for specified nodes.
     *
     * @param nid Node ID.
     * @return Map with full nodes configurations.
     */
    def nodeConfig(nid: UUID): Option[VisorNodeConfig]

    /**
     * Uploads license file to nodes.
     */
    def uploadLicenseAsync(nid: UUID, fileText: String): VisorFuture[Either[GridProductLicenseException, UUID]]

    /**
     * Read file block.
     *
     * @param nid Node id to run task on.
     * @param path File path.
     * @param blockSz Maximum block size.
     * @param lastModified File modification timestamp.
     * @return Date block.
     */
    def fileTail(nid: UUID, path: String, blockSz: Int, lastModified: Long): Either[IOException, VisorFileBlock]

    /**
     * Luanch file block loading task.
     *
     * @param nid Node id to run task on.
     * @param path File path.
     * @param lineOff Offset to recalculate by line separator.
     * @param blockOff Offset in file where read actually started.
     * @param blockSz Maximum block size.
     * @return Date block.
     */
    def fileOffset(nid: UUID, path: String, lineOff: Long, blockOff: Int, blockSz: Long):
        // I/O failures on the node come back as a Left instead of being thrown, the same as in
        // fileTail.
        Either[IOException, VisorFileBlock]

    /**
     * Find files in specified folder.
     *
     * @param nid Node id to run task on.
     * @param folder Path to directory with files.
     * @param filter Filter to select files.
     * @param maxTotalSize Maximum total size of the files.
     *
     * @return Tuples with file name, file modification time and does this file is log file.
     */
    def latestTextFiles(nid: UUID, folder: String, filter: String, maxTotalSize: Long): Seq[(String, Long, Boolean)]

    /**
     * Find latest log files.
     *
     * @param nid Node id to run task on.
     * @param folder Path to directory with file.
     * @param filter Filter to select files.
     *
     * @return File name and it offset.
     */
    def latestTextFile(nid: UUID, folder: String, filter: String): Option[(String, Long, Boolean)]

    /**
     * Stat specified file or folder.
     *
     * @param nid Node id to run task on.
     * @param folder Path to folder.
     * @param pattern File name or file name pattern.
     * @param isRegex Whether or not `pattern` is regular expression.
     *
     * @return Path and size of canonical file.
     */
    def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)]

    /**
     * Checks whether charset is supported on specified node.
     *
     * @param nid Node id to check on.
     * @param charsetName Charset name to check.
     * @return `true` if charset is supported on specified node.
     */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
     * Luanch log search.
     *
     * @param nids Node ids to run task on.
     * @param folder Folder to search logs at.
     * @param searchStr Search string to look for in log files.
     * @param filePtrn Pattern to select log files.
     * @param maxCnt Max count of found files.
     */
    def searchLogs(nids: Seq[UUID], folder: String, searchStr: String, filePtrn: String, maxCnt: Int):
        // Each element is either a wrapped exception or a sequence of matches. One failing element
        // therefore does not discard the results of the others, and callers must handle both sides
        // for every element.
        VisorFuture[Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]]]

    /**
     * Ping remote node.
     *
     * @param tgtNid Id of node to ping.
     */
    def pingNode(tgtNid: UUID): (Boolean, Long, Long)

    /**
     * Start nodes on specified hosts.
     */
    def startNodes(specs: JavaCollection[JavaMap[String, Object]], dflts: JavaMap[String, Object],
        restart: Boolean, timeout: Int, maxConn: Int): VisorFuture[JavaCollection[GridTuple3[String, JavaBoolean, String]]]

    /**
     * Stop nodes with specified ids.
     *
     * @param nids Nodes ids.
     */
    def stopNodes(nids: Seq[UUID])

    /**
     * Restart nodes with specified ids.
     *
     * @param nids Nodes ids.
     */
    def restartNodes(nids: Seq[UUID])

    /**
     * Open VisualVM on local host.
     *
     * @param nids Node IDs to enable JMX on (if needed).
     */
    def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception])

    /**
     * Run full GC on nodes with specified ids.
     *
     * @param nids Nodes ids.
     */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)]

    /**
     * Schedule refresh at a given time.
     *
     * @param time Time to schedule refresh at.
     */
    def refreshAt(time: Long)

    /**
     * Engage events pause/throttling for a given period of time.
     *
     * @param interval Time period for event throttling.
     */
    def eventsThrottle(interval: Long)

    /**
     * Gets last time when model was updated.
     *
     * @return Last time model was updated.
     */
    def lastUpdate: Long

    /**
     * Gets current grid name.
     */
    def gridName: Option[String]

    /**
     * Gets current config path.
     *
     */
    def configPath: Option[String]

    /**
     * Gets current connect address and port. See [[VisorGuiModelDriver]]
     */
    def connectAddress: Option[VisorServerAddress]

    /**
     * Gets current connection type. See [[VisorGuiModelDriver]]
     */
    def connectionKind: VisorConnectionKind.VisorConnectionKind

    /**
     * Gets current connect string, or empty if current connection is not set.
     *
     * @return current connect string.
     */
    def connectedTo: String

    /**
     * Gets auto-refresh frequency.
     *
     * @return Auto-refresh frequency in milliseconds.
     */
    def refreshFreq: Long

    /**
     * Register model listener.
     *
     * @param key Key for model listener to register.
     * @param typ Event type.
     * @param lsnr Model listener.
     */
    def register(key: LsnrKey, typ: Evt)(lsnr: (Evt) => Unit)

    /**
     * Register model listener, all arguments in one list.
     *
     * @param key Key for model listener to register.
     * @param typ Event type.
     * @param lsnr Model listener.
     */
    def register(key: LsnrKey, typ: Evt, lsnr: (Evt) => Unit)(implicit d: DummyImplicit) {
        register(key, typ)(lsnr)
    }

    /**
     * Unregister model listener with given `key`.
     *
     * @param key Key for model listener to unregister.
     */
    def unregister(key: LsnrKey)

    /**
     * Blocking wait for first refresh.
     *
     * @param timeout Wait timeout.
     */
    def awaitFirstRefresh(timeout: Long)

    /**
     * Request cancel compute tasks sessions on specified nodes.
     *
     * @param sesIds Tasks sessions IDs to cancel.
     */
    def cancelTasksSessions(sesIds: ScalaIterable[GridUuid])

    /**
     * Get latest available Visor version for download.
     */
    def latestVersion: Option[String]

    /**
     * Get telemetry trigger data.
     */
    def telemetryTriggers: Map[String, VisorTelemetryTrigger]

    /**
     * Get telemetry state.
     */
    def telemetryState: VisorTelemetryState.VisorTelemetryState

    /**
     * Gets streaming data for streaming panel.
     *
     * @return Streamers data per node.
     */
    def streamers: Map[UUID, Seq[VisorStreamer]]

    /**
     * @return MongoDB accelerators per node for the last collect.
     */
    def mongos: Map[UUID, VisorMongo]

    /**
     * @return Streamers metrics history.
     */
    def streamersHistory: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorStreamer]])]

    /**
     * Resets streamer.
     *
     * @param nid Streamer node.
     * @param name Streamer name.
     */
    def streamerReset(nid: UUID, name: String): Boolean

    /**
     * Resets streamer metrics.
     *
     * @param nid Streamer node.
     * @param name Streamer name.
     */
    def streamerMetricsReset(nid: UUID, name: String): Boolean

    // Data Center Replication related methods below.

    /**
     * Returns last metrics for sender hub DR.
     *
     * @return time of last metrics and map of data center replication by node id
     */
    def drHubsMetrics: (Long, Map[UUID, VisorDr])

    /**
     * Returns sender hub DR metrics history.
     */
    def drHubsMetricsHistory: VisorCircularBuffer[(Long, Map[UUID, VisorDr])]

    /**
     * Returns list of sender cache DR nodes.
     */
    def drSenderDataNodes: Seq[UUID]

    /**
     * Returns list of receiver cache DR nodes.
     */
    def drReceiverDataNodes: Seq[UUID]

    /**
     * Returns list of sender hub nodes.
     */
    def drSenderHubs: Seq[UUID]

    /**
     * Returns list of receiver hub nodes.
     */
    def drReceiverHubs: Seq[UUID]

    /**
     * Checks whether or not datacenter replication on particular cache is suspended.
     *
     * @param cacheName Cache name.
     *
     * @return Whether sender replication state was retrieved and that state.
     */
    def drSenderCacheReplicationSuspended(cacheName: String): (Boolean, Boolean)

    /**
     * Suspends / resumes sender cache replication on particular cache.
     *
     * @param cacheName Cache name.
     * @param suspend `true` to suspend and `false` to resume.
     * @return Status for nodes where command was executed.
     */
    def drSenderCacheChangeReplicationState(cacheName: String, suspend: Boolean): GridDrStatus

    /**
     * Perform bootstrap of data from sender to receiver cache.
     *
     * @param cacheName Cache name.
     * @param nids IDs to perform bootstrap for.
     */
    def drSenderCacheBootstrap(cacheName: String, nids: Seq[AnyRef])

    /**
     * The file systems that resolveFileByName and file browsing can work with.
     */
    def availableFss: Seq[VisorFileSystem]

    /**
     * None means no VisorFile could be resolved for the given path. Callers must handle that case
     * rather than expect a file object for every string.
     */
    def resolveFileByName(path: String): Option[VisorFile]

    /**
     * Resolves node host name.
     *
     * @param node Node.
     * @return Host name with actual resolution status.
     */
    def resolveNodeHostName(node: VisorNode): VisorHostName
}

/**
 * Companion object that does initialization of the Visor GUI model.
 */
object VisorGuiModel {
    /** Visor GUI model instance. */
    lazy val cindy: VisorGuiModel = new VisorGuiModelImpl()

    /** Debug frame singleton. */
    private var dbgFrame: VisorGuiModelDebugFrame = null

    /** Debug frame lock. */
    private val lck = new Object()

    /**
     * Opens debug window with events log for model.
     */
    def openDebug() {
        // All reads and writes of dbgFrame happen under this lock. Without it, two threads calling
        // openDebug at the same time could both see null and create two frames.
        lck.synchronized {
            // The frame is created on the first call only. The shown code never resets dbgFrame to
            // null, so every later call reuses the same instance.
            if (dbgFrame == null)
                dbgFrame = new VisorGuiModelDebugFrame()

            // This runs on every call, not only after creation, so a frame that already exists is
            // made visible again instead of being left hidden.
            dbgFrame.setVisible(true)
        }
    }
}

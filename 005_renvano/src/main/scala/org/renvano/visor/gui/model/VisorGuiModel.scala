/*
 * Declares the data model contract that every Visor tab reads from, and a companion object holding
 * one shared instance. A caller connects the model through a VisorGuiModelDriver, may block in
 * awaitFirstRefresh until the first data arrives, and then reads snapshots and histories of node,
 * cache, GGFS, streamer and Mongo metrics. Listeners are registered and unregistered under a
 * caller-chosen group key and an update source. Remote operations such as cache clearing, queries
 * and file reads return VisorFuture values, while ping, GC, reset and format calls return their
 * results directly. The trait implements only isHdfsEnabled, which is derived from visorLicense,
 * and the companion lazily creates both the model instance and a debug frame.
 */
package org.renvano.visor.gui.model

import org.renvano.grid._
import org.renvano.grid.cache._
import org.renvano.grid.lang.utils.GridUuid
import java.lang.management._
import org.jetbrains.annotations.Nullable
import java.util
import java.util.{Date, UUID}
import collection.JavaConversions._
import org.renvano.visor.utils._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl._
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryCallable
import javax.swing.Action

/**
  * Interface for data model for all visor tabs.
  *
  * Model can be connected or disconnected.
  * In connected state model will update its data by given period of time.
  * Also listeners will be notified about model changes.
  */
trait VisorGuiModel {
    /** Maximum number of events collected. */
    final val MAX_EVTS = 5000

    /** Maximum number of events collected for tasks monitoring. */
    final val MAX_TASK_EVTS = 50000

    /** Maximum number of measurements for performance charts. */
    final val MAX_HIST = 1800 // 1 hour history for 2 sec. refresh frequency.

    /** Type alias for listener function. */
    type Listener = (VisorUpdateSource.VisorUpdateSource) => Unit

    /**
      * Connect model to grid.
      *
      * @param newDrv Data provider to use.
      */
    def connect(newDrv: VisorGuiModelDriver)

    /**
      * Disconnect model from grid.
      */
    def disconnect()

    /**
      * Returns `true` if model is connected to grid.
      */
    def isConnected: Boolean

    /**
      * Force refresh of all collectors.
      */
    def refreshNow()

    /**
      * @return Renvano version.
      */
    def version: String

    /**
      * @return Renvano build.
      */
    def build: String

    /**
      * @return Renvano release date.
      */
    def release: Date

    /**
      * @return Renvano copyright.
      */
    def copyright: String

    /**
      * @return current nodes.
      */
    def nodes: IndexedSeq[VisorNode]

    /**
      * @return Current nodes IDs.
      */
    def nodeIds: IndexedSeq[UUID]

    /**
      * @return Current hosts.
      */
    def hosts: IndexedSeq[VisorHost]

    /**
      * @return Data center neighbors.
      */
    def neighbors: Seq[VisorNode]

    /**
      * @return Sequence of tasks with at least one execution.
      */
    def tasks: IndexedSeq[VisorTask]

    /**
      * @return List of running tasks executions in grid.
      */
    def sessions: IndexedSeq[VisorTaskSession]

    /**
      * Gets total number of CPUs.
      */
    def cpus: Int

    /**
      * Gets average CPU load in percent for given nodes.
      *
      * @param nids Optional collection of node IDs. If empty - all nodes will be used.
      * @return (Minimum, Average, Maximum) values.
      */
    def cpuLoadPct(nids: Seq[UUID] = Seq.empty): (Double, Double, Double)

    /**
      * Gets heap size for given nodes.
      *
      * @param nids Non empty collection of node IDs.
      * @return (Minimum, Average, Maximum) values.
      */
    def heap(nids: Seq[UUID]): (Long, Long, Long)

    /**
      * Gets node uptime for given nodes.
      *
      * @param nids Non empty collection of node IDs.
      * @return (Minimum, Maximum) values.
      */
    def upTime(nids: Seq[UUID]): (Long, Long)

    /**
      * @return History sorted by timestamp with nodes metrics per timestamp.
      */
    def nodesHistoryByTime: List[(Long, Map[UUID, VisorNodeMetrics])]

    /**
      * @return Tuple with last update time and nodes metrics per timestamp.
      */
    def nodesLastMetrics: Option[(Long, Map[UUID, VisorNodeMetrics])]

    /**
      * @return Nodes indexed by it's ID.
      */
    def nodesById: Map[UUID, VisorNode]

    /**
      * Gets nodes data for given node IDs.
      *
      * @param nids Non empty list of node IDs.
      * @return Nodes data.
      */
    def nodesFor(nids: Seq[UUID]): Seq[VisorNode]

    /**
      * @return Current events.
      */
    def events: VisorCircularBuffer[VisorEvent]

    /**
      * Clears local events.
      */
    def clearEvents()

    /**
      * Clears events.
      *
      * @param ids Events ids.
      */
    def clearEvents(ids: Seq[Long])

    /**
      * @param nid Node ID.
      * @return `True` if node with given ID is Visor node.
      */
    def isVisorNode(nid: UUID): Boolean

    /**
      * Get license details.
      */
    def visorLicense: VisorLicense

    /**
      * @return `false` if hadoop shouldn't be visible in this license.
      */
    def isHdfsEnabled: Boolean = {
        // The license is read once into a local so that the null test and the subsystem test below
        // both check the same value, rather than calling visorLicense twice.
        val lic = visorLicense

        // The short-circuit order keeps disabledSubsystems from being dereferenced when there is
        // no license. Results: a null license gives false; a license whose disabledSubsystems is
        // null gives true; a set holding "hadoop" gives false; any other set, including an empty
        // one, gives true.
        lic != null && (lic.disabledSubsystems == null || !lic.disabledSubsystems.contains("hadoop"))
    }

    /**
      * Add event.
      *
      * @param kind Event kind.
      * @param msg Event message.
      * @param tip Event tip.
      * @param hyperlinks Event hyperlinks.
      * @param e Optional exception.
      * @param evtNodeId Optional Event node ID.
      * @param evtMacs Optional Event macs.
      */
    def addEvent(
        kind: VisorEventKind.VisorEventKind,
        msg: String,
        @Nullable tip: String,
        hyperlinks: Map[String, Action],
        @Nullable e: Throwable = null,
        @Nullable evtNodeId: UUID = null,
        @Nullable evtMacs: IndexedSeq[String] = null)

    /**
      * @return Licenses grouped by node ID.
      */
    def licenses: Map[UUID, VisorLicense]

    /**
      * @return Caches.
      */
    def caches: Map[UUID, Seq[VisorCache]]

    /**
      * @return List of sorted cache's base names.
      */
    def cacheNames: Seq[String]

    /**
      * Gets caches nodes.
      *
      * @param cache Cache name to get.
      * @return Collection of tuples where by node ID and cache instance on that node.
      */
    def cacheNodes(cache: String): Map[UUID, VisorCache]

    /**
      * @return Caches history by timestamp and nodes metrics per timestamp.
      */
    def cacheHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])]

    /**
      * @return Last cache metrics.
      */
    def cacheLastMetrics: Option[(Long, Map[UUID, Seq[VisorCache]])]

    /**
      * Gets all GGFS descriptors and nodes where GGFS metrics are available on.
      *
      * @return All GGFS descriptors and nodes where GGFS metrics are available on.
      */
    def allGgfs: Seq[(VisorGgfs, Set[UUID])]

    /**
      * Gets GGFS nodes ids.
      *
      * @param ggfsName GGFS name.
      * @return GGFS nodes ids.
      */
    def ggfsNodes(ggfsName: String): Seq[UUID]

    /**
      * @return Last GGFS metrics.
      */
    def ggfsLastMetrics: Option[(Long, Seq[VisorGgfs])]

    /**
      * @return GGFS history by timestamp and nodes metrics per timestamp.
      */
    def ggfsHistoryByTime: VisorCircularBuffer[(Long, Seq[VisorGgfs])]

    /**
      * Format GGFS.
      *
      * @param ggfsName GGFS to format.
      * @return `true` if GGFS formatting request was finished without errors.
      */
    def ggfsFormat(ggfsName: String): Boolean

    /**
      * Enable GGFS sampling.
      *
      * @param ggfsName GGFS name.
      * @param state sampling state. If `true` then sampling will be enabled.
      *              If `false` then sampling will be disabled.
      */
    def ggfsEnableSampling(ggfsName: String, state: Boolean)

    /**
      * Reset GGFS metrics.
      *
      * @param nid Node to reset metrics on.
      * @param ggfsNames GGFSs to reset metrics for.
      * @return `true` if GGFS reset metrics request was finished without errors.
      */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean

    /**
      * Clear logs from GGFS profiler.
      *
      * @param ggfsName GGFS name.
      * @param nid Node id to clear logs from.
      * @return Cleaning status.
      */
    def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)]

    /**
      * Gets GGFS profiler data.
      *
      * @param ggfsName GGFS name.
      * @return Collection of GGFS profiler entries.
      */
    def ggfsProfilerData(ggfsName: String): List[VisorGgfsProfilerEntry]

    /**
      * Dump threads from node.
      *
      * @param nid Node ID.
      * @return Collection of dumped threads.
      */
    def dumpThreads(nid: UUID): (Array[ThreadInfo], Array[Long])

    /**
      * Swap backups for specified caches on specified node.
      *
      * @param nid Node ID to swap backups on.
      * @param names Cache names.
      * @return Future with swap results.
      */
    def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
      * Compact specified caches on specified node.
      *
      * @param nid Node ID to compact caches on.
      * @param names Cache names.
      * @return Asynchronous compact task from grid.
      */
    def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
      * Clear specified caches on specified node.
      *
      * @param nid Node ID to clear caches on.
      * @param names Collection of cache names to clear.
      * @return Asynchronous clear task from grid.
      */
    def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
      * Reset compute grid metrics on specified node.
      *
      * @param nid Node ID to reset metrics on.
      * @return Reset metrics result.
      */
    def computeResetMetrics(nid: UUID): Boolean

    /**
      * Reset cache metrics on specified node.
      *
      * @param nid Node ID to reset metrics on.
      * @param cacheNames Cache names to reset metrics for.
      * @return Reset metrics result.
      */
    def cacheResetMetrics(nid: UUID, cacheNames: Seq[String]): Boolean

    /**
      * Execute SQL query and get first page of results.
      *
      * @param nids Nodes IDs to execute query on.
      * @param cache Cache name to run SQL on.
      * @param qryTxt SQL query to exeute.
      * @param pageSize page size.
      * @return Future with first page of query results.
      */
    def queryFirstPageAsync(
        nids: Seq[UUID],
        cache: String,
        qryTxt: String,
        pageSize: Int): VisorFuture[VisorFieldsQueryCallable.CallType]

    /**
      * Get next page of SQL query results.
      *
      * @param nid Node ID query was executed on.
      * @return Next page with SQL query results.
      */
    def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)]

    /**
      * Get cache type metadata by cache name.
      *
      * @param nid Node ID to get metadata from.
      * @param cache Cache name to get metadata for.
      * @return Cache type metadata.
      */
    def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata]

    /**
      * Preload specified caches on specified node.
      *
      * @param nid Node ID to preload caches on.
      * @param names Cache names to preload.
      * @return Future with preload task from grid.
      */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any]

    /**
      * Load specified caches on specified node.
      *
      * @param nid Node ID to load caches on.
      * @param names Cache names to load.
      * @param ttl Time to live.
      * @param args Load arguments.
      * @return Future with load results.
      */
    def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]): VisorFuture[Map[String, Int]]

    /**
      * Gets configuration for specified nodes.
      *
      * @param nid Node ID to collect configuration from.
      * @return Future with collect configuration task from grid.
      */
    def nodeConfigAsync(nid: UUID): VisorFuture[VisorNodeConfig]

    /**
      * Gets node configuration.
      *
      * @param nid Node ID.
      * @return Node configuration.
      */
    def nodeConfig(nid: UUID): Option[VisorNodeConfig]

    /**
      * Upload license file from specified node.
      *
      * @param nid Node ID to upload license from.
      * @param licTxt License file content.
      * @return Future with upload license task from grid.
      */
    def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]]

    /**
      * Reads last block from log file on specified node.
      *
      * @param nid Node ID to read log on.
      * @param path Relative log file path.
      * @param networkBufferSize Maximum number of bytes to transfer over network.
      * @param charset Name of charset log files is encoded in.
      * @param markerPos Optional marker position to stop at.
      * @param lastModified Expected last modification time of file.
      * @return Log file block.
      */
    def logTail(nid: UUID, path: String, networkBufferSize: Int, charset: String, markerPos: Long, lastModified: Long): Option[VisorFileBlock]

    /**
      * Read specified file block on specified node.
      *
      * @param nid Node ID to read file on.
      * @param path File path.
      * @param bufSize Maximum number of bytes to transfer over network.
      * @param markerPos Position in file to start reading from.
      * @param len Number of bytes to read.
      * @return Future with read file block from grid.
      */
    def readFileBlock(nid: UUID, path: String, bufSize: Int, markerPos: Long, len: Long): VisorFuture[Option[VisorFileBlock]]

    /**
      * Gets list of latest text files from folder specified.
      *
      * @param nid Node ID to load log baches from.
      * @param folder Absolute path to folder with log files.
      * @param regex File name pattern.
      * @param maxTotalSize Maximum total size of files.
      * @return Collection of latest text files.
      */
    def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)]

    /**
      * Gets latest text file from folder specified.
      *
      * @param nid Node ID to get file from.
      * @param folder Absolute path to folder with log files.
      * @param regex File name pattern.
      * @return File path and it's size.
      */
    def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)]

    /**
      * Gets file properties.
      *
      * @param nid Node ID to get file properties from.
      * @param folder Folders to search.
      * @param pattern File name to match.
      * @param isRegex Whether pattern is a regular expression.
      */
    def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)]

    /**
      * Check if charset is supported on node.
      *
      * @param nid Node ID to get file properties from.
      * @param charsetName Charset name.
      * @return `true` if charset supported.
      */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
      * Get logs matching filter from nodes.
      *
      * @param nids IDs of node where log should search.
      * @param searchStr Text to match in log files.
      * @param folder Log folder.
      * @param limit Result limit.
      * @return Collection of log search results.
      */
    def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int): VisorFuture[util.Collection[Seq[VisorLogSearchResult]]]

    /**
      * @param nid Node Id.
      * @return `true` if node is alive.
      */
    def pingNode(nid: UUID): Boolean

    /**
      * Stop nodes.
      *
      * @param nids IDs of nodes to stop.
      */
    def stopNodes(nids: Seq[UUID])

    /**
      * Restart nodes.
      *
      * @param nids IDs of nodes to restart.
      */
    def restartNodes(nids: Seq[UUID])

    /**
      * Open VisualVM for nodes.
      *
      * @param nids IDs of nodes to VisualVM.
      * @return Success flag and optional error.
      */
    def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception])

    /**
      * Force GC on nodes matching by IDs.
      *
      * @param nids IDs of nodes GC to be executed on.
      */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)]

    /**
      * Sets refresh frequency.
      *
      * @param freq Refresh frequency.
      */
    def refreshAt(freq: Long)

    /**
      * Sets events collection throttle counter.
      *
      * @param throttle Events collection throttle counter.
      */
    def eventsThrottle(throttle: Long)

    /**
      * @return Timestamp of latest update of data in this model.
      */
    def lastUpdate: Long

    /**
      * @return grid name.
      */
    def gridName: Option[String]

    /**
      * @return Path to configuration.
      */
    def configPath: Option[String]

    /**
      * @return Data refresh frequency in milliseconds.
      */
    def refreshFreq: Long

    /**
      * Add data listener
      */
    def register(grpKey: AnyRef, src: VisorUpdateSource.VisorUpdateSource, f: Listener)

    /**
      * Remove data listener.
      */
    def unregister(grpKey: AnyRef)

    /**
      * Blocking for data refresh.
      */
    def awaitFirstRefresh(time: Long)

    /**
      * Cancel specified task sessions on grid.
      * @param sessionsToCancel Collection of running tasks sessions to cancel.
      */
    def cancelTasksSessions(sessionsToCancel: Iterable[GridUuid])

    /**
      * @return RenvaNo latest version.
      */
    def latestVersion: Option[String]

    /**
      * @return Telemetry triggers.
      */
    def telemetryTriggers: Map[String, VisorTelemetryTrigger]

    /** Streamers. */
    def streamers: Map[UUID, Seq[VisorStreamer]]

    /** Streamers history by timestamp. */
    def streamersHistory: Seq[(Long, Map[UUID, Seq[VisorStreamer]])]

    /**
      * Reset streamer.
      *
      * @param nid Node to reset streamer on.
      * @param streamerName Streamer to reset.
      * @return `true` if streamer reset request was finished without errors.
      */
    def streamerReset(nid: UUID, streamerName: String): Boolean

    /**
      * Reset streamer metrics.
      *
      * @param nid Node to reset metrics on.
      * @param streamerName Streamer to reset metrics for.
      * @return `true` if streamer reset metrics request was finished without errors.
      */
    def streamerMetricsReset(nid: UUID, streamerName: String): Boolean
    
    /** Mongo Instances. */
    def mongos: Map[UUID, VisorMongo]

    /** Mongo Instances history by timestamp. */
    def mongosHistory: Seq[(Long, Map[UUID, VisorMongo])]

    /**
      * Reset Mongo metrics.
      *
      * @param nid Node to reset metrics on.
      * @return `true` if Mongo reset metrics request was finished without errors.
      */
    def mongoMetricsReset(nid: UUID): Boolean

    /**
      * @return Ranges info about mongo entities.
      */
    def mongoRanges: Map[String, Seq[VisorMongoRange]]
}

/**
  * Companion object for GUI model.
  */
object VisorGuiModel {
    /** Model instance. */
    lazy val cindy: VisorGuiModel = new VisorGuiModelImpl

    /** Debug frame, created on first use. */
    private[this] var dbgFrame: VisorGuiModelDebugFrame = null

    /**
      * Open model debug frame.
      */
    def openDebug() {
        // Creation and display happen under one lock, so two threads calling at the same moment
        // cannot both see a null field and each build a frame. lck is a val of the object, so it
        // is already set when openDebug runs from outside, even though it is declared below this
        // method.
        lck.synchronized {
            // The frame is built only on the first call, and every later call reuses that
            // instance.
            if (dbgFrame == null)
                dbgFrame = new VisorGuiModelDebugFrame

            // This runs on every call, whether or not the frame was just created, so calling
            // openDebug again shows the existing frame once more.
            dbgFrame.setVisible(true)
        }
    }

    /** Lock guarding debug frame creation. */
    final private[this] val lck = new AnyRef()
}

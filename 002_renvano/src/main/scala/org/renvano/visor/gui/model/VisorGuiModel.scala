package org.renvano.visor.gui.model

import java.lang.{Long => jLong}
import java.lang.management.ThreadInfo
import java.util.{Date, UUID}

import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.lang.utils.GridUuid
import org.renvano.visor.gui.model.nodeconfig.VisorNodeConfig
import org.renvano.grid.{GridFuture, GridLicenseException}
import org.renvano.visor.gui.model.inproc.VisorInProcessGuiModel
import org.renvano.visor.utils.{VisorCircularBuffer, VisorEventMapper}
import org.jetbrains.annotations.Nullable

import javax.swing.Action
import java.util.{Collection => JavaCollection}

/**
 * Companion holding the shared model instance and the debug frame. Referencing any member,
 * including the no-op init(), runs this object's initializer, which sets up lck and dbgFrame.
 * cindy is a lazy val, so VisorInProcessGuiModel is built only on the first read of cindy, not by
 * init(). Scala guards lazy val initialization, so concurrent first reads still produce a single
 * instance.
 */
private[gui] object VisorGuiModel {
    /**
     * Model implementation that should be used inside of Visor Console 'production' build
     * or where Visor is embedded into some other application.
     */
    lazy val cindy: VisorGuiModel = new VisorInProcessGuiModel

    /** Visor GUI model debug frame. */
    private var dbgFrame: VisorGuiModelDebugFrame = null

    /** Sync monitor. */
    private val lck = new Object

    /**
     * Call to this method needed only to enforce class loading.
     */
    def init() {
        // No-op.
    }

    /**
     * Opens GUI model debug frame.
     */
    def openDebug() {
        // The null check and the assignment run under one lock. Without it, two threads calling
        // openDebug() at the same time could each see null and create separate frames. The lock is
        // also held while setVisible runs.
        lck.synchronized {
            // The frame is created on the first call only. Later calls reuse the same instance, so
            // whatever state it holds carries over between openings.
            if (dbgFrame == null)
                // dbgFrame is never reset to null in this object, so this constructor runs at most
                // once per class loader.
                dbgFrame = new VisorGuiModelDebugFrame()

            // This is called on every invocation, not only after creation. A second openDebug()
            // therefore shows an existing frame again rather than doing nothing.
            dbgFrame.setVisible(true)
        }
    }
}

/**
 * Interface for direct model queries.
 */
trait VisorGuiModel {
    /**
     * Maximum number of local events stored by GUI.
     */
    def MAX_EVTS: Int

    /**
     * Maximum number of local tasks events stored by GUI.
     */
    def MAX_TASK_EVTS: Int

    /** Maximum number of data points to show in history. */
    def MAX_HIST: Int

    /** Whether visor cluster is run in-process. */
    def isVisorBased: Boolean

    /** Version. */
    def version: String

    /** Build. */
    def build: String

    /** Release. */
    def release: Date

    /** Copyright. */
    def copyright: String

    /**
     * Gets indexed sequence of current grid nodes and corresponding events.
     *
     * @return All nodes in topology.
     */
    def nodes(): IndexedSeq[VisorNode]

    /**
     * Gets indexed sequence of current grid nodes identifiers.
     *
     * @return All nodes in topology.
     */
    def nodeIds(): IndexedSeq[UUID]

    /**
     * Gets indexed sequence of current grid hosts.
     *
     * @return All hosts in topology.
     */
    def hosts(): IndexedSeq[VisorHost]

    /**
     * Gets indexed sequence of tasks executed on the grid nodes.
     *
     * @return All tasks executed on the grid.
     */
    def tasks(): IndexedSeq[VisorTask]

    /**
     * Gets indexed sequence of tasks sessions executed on the grid nodes.
     *
     * @return All tasks sessions executed on the grid.
     */
    def sessions(): IndexedSeq[VisorTaskSession]

    /**
     * Total CPUs on the grid.
     */
    def cpus(): Int

    /**
     * Calculates CPU load on the grid before tasks were deployed.
     *
     * @param ids Set of ids (empty list means all nodes)
     */
    def cpuLoadPct(ids: Seq[UUID] = Seq.empty): (Double, Double, Double)

    /**
     * Calculates heap on the grid before tasks were deployed.
     */
    def heap(ids: Seq[UUID]): (Long, Long, Long)

    /**
     * Gets up time for the whole grid before tasks were deployed.
     *
     * @return Up time for the whole grid - tuple (umin, umax, uavg)
     */
    def upTime(ids: Seq[UUID]): (Long, Long)

    /**
     * Nodes history with discovery timestamp.
     *
     * @return Nodes history sorted by discovery time.
     */
    def nodesHistoryByTime(): List[(Long, Map[UUID, VisorNodeMetrics])]

    /**
     * Gets nodes metrics from last data collect.
     *
     * @return Timestamp of node metrics and its latest metrics.
     */
    def nodesLastMetrics(): Option[(jLong, Map[UUID, VisorNodeMetrics])]

    /**
     * Gets map of node IDs to nodes.
     */
    def nodesById(): Map[UUID, VisorNode]

    /**
     * Gets nodes for specified IDs.
     *
     * @param ids Nodes IDs.
     */
    def nodesFor(ids: Seq[UUID]): Seq[VisorNode]

    /**
     * Gets pinned events.
     */
    def events(): VisorCircularBuffer[VisorEvent]

    /**
     * Clear all events.
     */
    def clearEvents()

    /**
     * Clear specified events.
     *
     * @param ids Events to clear.
     */
    def clearEvents(ids: Seq[Any])

    /**
     * Gets whether or not given node ID corresponds to a Visor node.
     *
     * @param nid Node ID.
     */
    def isVisorNode(nid: UUID): Boolean

    /**
     * Optional Visor license.
     */
    def visorLicense: VisorLicense

    /**
     * Tests whether or not Visor Console allowed to start GGFS.
     */
    def isHdfsEnabled: Boolean = {
        // visorLicense is read once into a local value. The null test and the disabledSubsystems
        // test then apply to the same object, even if an implementation returns a different value
        // on each call.
        val lic = visorLicense

        // The left-to-right short-circuit order matters here. lic is checked for null before
        // disabledSubsystems is dereferenced, and disabledSubsystems is checked for null before
        // contains is called. The outcomes are: no license gives false; a license whose
        // disabledSubsystems is null gives true; a license whose disabledSubsystems contains
        // "hdfs" gives false; any other license gives true. Only the exact string "hdfs" is
        // matched.
        lic != null && (lic.disabledSubsystems == null || !lic.disabledSubsystems.contains("hdfs"))
    }

    /**
     * Add event.
     *
     * @param tys Event type.
     * @param msg Event message.
     * @param ext Event extra info.
     */
    def addEvent(
        tys: VisorEventMapper.Value,
        msg: String,
        @Nullable ext: String,
        actions: Map[String, Action],
        @Nullable error: Throwable = null,
        @Nullable node: UUID = null,
        @Nullable stackTrace: IndexedSeq[String] = null
    )

    /**
     * Gets map of node IDs to licenses.
     *
     * @return Map of node IDs to licenses.
     */
    def licenses(): Map[UUID, VisorLicense]

    /**
     * Gets map of all caches grouped by node id.
     *
     * @return Map of all caches.
     */
    def caches(): Map[UUID, Seq[VisorCache]]

    /**
     * Gets cache names.
     */
    def cacheNames(): Seq[String]

    /**
     * For specified cache name gets mapping of node id to Visor Cache object.
     *
     * @param cacheName Cache name to count.
     */
    def cacheNodes(cacheName: String): Map[UUID, VisorCache]

    /**
     * @return History of cache metrics.
     */
    def cacheHistoryByTime: VisorCircularBuffer[(Long, Map[UUID, Seq[VisorCache]])]

    /**
     * Gets cache host metrics from last data collect.
     *
     * @return Timestamp of caches metrics and array of caches metrics.
     */
    def cacheLastMetrics(): Option[(jLong, Map[UUID, Seq[VisorCache]])]

    /**
     * Gets map of all GGFS grouped by node id.
     *
     * @return Map of all GGFS.
     */
    def allGgfs(): Seq[(VisorGgfs, Set[UUID])]

    /**
     * For specified GGFS name gets mapping of node id to Visor GGFS object.
     *
     * @return Map of GGFS nodes.
     */
    def ggfsNodes(name: String): Seq[UUID]

    /**
     * Gets GGFS host metrics from last data collect.
     *
     * @return Timestamp of GGFS metrics and array of GGFS metrics.
     */
    def ggfsLastMetrics(): Option[(jLong, Seq[VisorGgfs])]

    /**
     * @return History of GGFS metrics.
     */
    def ggfsHistoryByTime: VisorCircularBuffer[(Long, Seq[VisorGgfs])]

    /**
     * Asynchronously formats GGFS instance on the node.
     *
     * @param ggfsName GGFS name to format.
     * @return Future to wait for operation completion.
     */
     def ggfsFormatAsync(ggfsName: String): Option[GridFuture[_]]

    /**
     * Asynchronously reset metrics for GGFS instance on the node.
     *
     * @param nid Node Id.
     * @param names GGFS name to format.
     * @return Grid future with whether operation succeeded on local node.
     */
     def ggfsResetMetricsAsync(nid: UUID, names: Seq[String]): GridFuture[_]

    /**
     * Asynchronously clear GGFS profiler logs.
     *
     * @param ggfsName GGFS name.
     * @param nid Node Id where GGFS is configured.
     * @return Future to wait for operation completion.
     */
     def ggfsProfilerClearLogsAsync(ggfsName: String, nid: UUID): Option[GridFuture[(Int, Int)]]

    /**
     * Gets GGFS profiler data.
     *
     * @param ggfsName GGFS name.
     * @return Profiler data.
     */
    def ggfsProfilerData(ggfsName: String): List[VisorGgfsProfilerEntry]

    /**
     * Dump threads from node.
     *
     * @param nid Node id.
     */
    def dumpThreads(nid: UUID): (Array[ThreadInfo], Array[Long])

    /**
     * @param nid Node Id.
     * @param cacheNames Cache names to perform swap backups on.
     * @return Swap backups result.
     */
    def swapCacheBackupsAsync(nid: UUID, cacheNames: Seq[String]): GridFuture[Map[String, (Int, Int)]]

    /**
     * @param nid Node Id.
     * @param cacheNames Cache names to perform compact on.
     * @return Compact result.
     */
    def compactCachesAsync(nid: UUID, cacheNames: Seq[String]): GridFuture[Map[String, (Int, Int)]]

    /**
     * @param nid Node Id.
     * @param cacheNames Cache names to perform clearing on.
     * @return Clear result.
     */
    def clearCachesAsync(nid: UUID, cacheNames: Seq[String]): GridFuture[Map[String, (Int, Int)]]

    /**
     * @param nid Node id.
     * @return Grid future with whether operation succeeded on remote node.
     */
    def computeResetMetricsAsync(nid: UUID): GridFuture[_]

    /**
     * @param nid Node id.
     * @param names Cache names.
      * @return Grid future with whether operation succeeded on remote node.
     */
    def cacheResetMetricsAsync(nid: UUID, names: Seq[String]): GridFuture[_]

    /**
     * Queries first page of results.
     *
     * @param nids Node ids to query.
     * @param cacheName Cache name to query results from.
     * @param qry Query text.
     * @param pageSize Page size.
     * @return Future with tuple that contains query ID for subsequent pages loading,
     *         columns names and first page of results.
     */
    def queryFirstPageAsync(
        nids: Seq[UUID], cacheName: String, qry: String, pageSize: Int
    ): GridFuture[(Seq[(String, String)], Array[String], Array[Array[AnyRef]], Boolean)]

    /**
     * Queries next page of SQL query.
     *
     * @param qryId Query ID.
     * @return Future with query results page and "has more" flag.
     */
    def queryNextPageAsync(qryId: UUID): GridFuture[(Array[Array[AnyRef]], Boolean)]

    /**
     * Queries remote node for grid cache metadata.
     *
     * @param nid Node ID.
     * @param cacheName Cache name.
     * @return Future with grid cache metadata.
     */
    def cacheMetadataAsync(nid: UUID, cacheName: String): GridFuture[GridCacheMetadata]

    /**
     * Call registered actions on local node.
     *
     * @param nid Node Id.
     * @param names Cache name to enable preloading on.
     */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): GridFuture[_]

  /**
     * Call registered actions on local node.
     *
     * @param nid Node Id.
     * @param names Cache name to enable preloading on.
     * @param concurrency Count of loading processes.
     * @param args User's arguments.
     */
    def loadCachesAsync(nid: UUID, names: Seq[String], concurrency: Long, args: Array[AnyRef]): GridFuture[Map[String, Int]]

    /**
     * Gets node configuration for specified node ID.
     *
     * @param nid Node ID.
     * @return Future of node configuration or None to synchronously retreive deployment information.
     */
    def nodeConfigAsync(nid: UUID): Option[GridFuture[VisorNodeConfig]]

    /**
     * Gets node configuration for specified node ID.
     */
    def nodeConfig(nid: UUID): Option[VisorNodeConfig]

    /**
     * Upload license to node.
     *
     * @param nid Node Id.
     * @param lic license text.
     * @return Error pair.
     */
    def uploadLicenseAsync(nid: UUID, lic: String): GridFuture[(UUID, GridLicenseException)]

    /**
     * Download log file from specified node.
     *
     * @param nid Node ID.
     * @param path File path.
     * @param lastLines Number of lines from end of file to retrieve.
     * @param filter Line filter for log file content.
     * @param fromPos From position. If `-1` - read from the end.
     * @param maxBytes Max number of bytes to read.
     * @return Block of data from log file or `null` if log file is empty.
     */
    def logTailAsync(nid: UUID, path: String, lastLines: Int, filter: String,
        fromPos: Long, maxBytes: Long): GridFuture[Option[VisorFileBlock]]

    /**
     * Download part of file from grid node.
     *
     * @param nid Node ID.
     * @param path File path.
     * @param offset Offset in file to start read block.
     * @param fromPos From position. If `-1` - read from the end.
     * @param maxBytes Maximum number of bytes to read in block.
     * @return Tuple where first item is position of read block in file,
     *         and second item is block instance or `null` if file was empty.
     */
    def readFileBlock(nid: UUID, path: String, offset: Int, fromPos: Long, maxBytes: Long): GridFuture[Option[VisorFileBlock]]

    /**
     * Get sorted by last modified list of last modified text files from remote node.
     *
     * @param nid Node Id.
     * @param path Path to directory with log files.
     * @param filter Filter.
     * @param maxCnt Max entries count.
     * @return Tuple where first component absolute path of log folder
     *         and sequence of matching text files in given folder.
     */
    def latestTextFiles(nid: UUID, path: String, filter: String, maxCnt: Long): Seq[(String, Long)]

    /**
     * Get last modified file from remote node.
     *
     * @param nid Node Id to get latest log file from.
     * @param path Path to directory with log files.
     * @param filter Log file filter.
     * @return Name of last modified file matching to filter and time when it was modified,
     *         or `None` if no matching file was found.
     */
    def latestTextFile(nid: UUID, path: String, filter: String): Option[(String, Long)]

    /**
     * Get file properties from remote node.
     *
     * @param nid Node Id.
     * @param path File path.
     * @param charsetName Decode file content using this charset.
     * @param followLink `True` if follow symbolic link.
     * @return File properties.
     */
    def fileProperties(nid: UUID, path: String, charsetName: String, followLink: Boolean): Option[(Long, String, String)]

    /**
     * Whether or not given charset name is valid and supported.
     */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
     * Search logs for specified pattern and max result.
     *
     * @param nids Node ids to search on.
     * @param path Path to directory with log files.
     * @param ptrn Search pattern.
     * @param maxLines Max lines to find.
     * @return Sequence of found values in node and line number.
     */
    def searchLogs(nids: Seq[UUID], path: String, ptrn: String, maxLines: Int): GridFuture[JavaCollection[Seq[VisorLogSearchResult]]]

    /**
     * Ping remote node.
     *
     * @return `true` if node alive.
     */
    def pingNode(nid: UUID): Boolean

    /**
     * Kills or stops (if stop flag is `true`) nodes.
     *
     * @param nids Sequence of nodes IDs.
     */
    def stopNodes(nids: Seq[UUID])

    /**
     * Restarts nodes. It can be done only if Visor is run on Unix systems.
     *
     * @param nids Sequence of nodes IDs.
     */
    def restartNodes(nids: Seq[UUID])

    /**
     * Opens VisualVM on local machine.
     *
     * @param nids Sequence of nodes IDs.
     *
     * @return Tuple with status code and error text.
     */
    def openVisualVM(nids: Seq[UUID]): (Boolean, Option[Exception])

    /**
     * Force garbage collection on specified nodes.
     * @param nids Nodes IDs to run GC on.
     * @return Per node GC results.
     */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)]

    /**
     * Plans an one time refresh at the specified timestamp. Only manual refresh can be planned at this point.
     *
     * @param timestamp Timestamp when to do the refresh.
     */
    def refreshAt(timestamp: Long)

    /**
     * Throttles events at no more than every 'tiemeout' ms interval.
     *
     * @param timeout Throttling timeout.
     */
    def eventsThrottle(timeout: Long)

    /**
     * Manually refreshes the model.
     */
    def refreshNow()

    /**
     * Initializes this model.
     */
    def init()

    /**
     * Stops this model.
     */
    def stop()

    /**
     * Gets last update for this model. If model was never updated - returns 0.
     *
     * @return Last update for this model.
     */
    def lastUpdate: Long

    /**
     * Whether or not this model has, at least, initial data loaded.
     *
     * @return `True` is this model has initial data loaded, `false` - otherwise.
     */
    def isConnected: Boolean

    /**
     * Gets grid name.
     */
    def gridName: Option[String]

    /**
     * Gets configuration path.
     */
    def configPath: Option[String]

    /**
     * Gets Grid uptime.
     */
    def uptime: Option[Long]

    /**
     * Gets currently set model frequency.
     */
    def refreshFreq: Long

    /**
     * Register event subscriber.
     *
     * @param subscriber Object that wants to be notified on model changes.
     * @param tys Model event type that should trigger callback.
     * @param f Callback.
     */
    def register(subscriber: AnyRef, tys: VisorGuiModelEvents.Value, f: (VisorGuiModelEvents.Value) => Unit)

    /**
     * Unregister event subscriber. If specified subscriber was not previously registered - no-op.
     *
     * @param subscriber Event subscriber.
     */
    def unregister(subscriber: AnyRef)

    /**
     * Await first refresh done event.
     *
     * @param timeout Maximum time to wait in milliseconds.
     */
    def awaitFirstRefresh(timeout: Long)

    /**
     * Cancel tasks sessions.
     *
     * @param ids Tasks sessions ids to cancel.
     */
    def cancelTasksSessions(ids: Iterable[GridUuid])

    /**
     * @return Latest Visor version.
     */
    def latestVersion: Option[String]

    /**
     * Gets map of all telemetry triggers.
     *
     * @return triggers for current nodeId.
     */
    def telemetryTriggers: Map[String, VisorTelemetryTrigger]

    /**
     * Gets streamers grouped by nodeId.
     *
     * @return Streamers grouped by nodeId.
     */
    def streamers: Map[UUID, Seq[VisorStreamer]]

    /**
      * Gets streamer metrics history.
      *
      * @return Streamer metrics history.
      */
    def streamersHistory: Seq[(Long, Map[UUID, Seq[VisorStreamer]])]

    /**
     * Reset streamer.
     *
      *@param nodeId Node ID where streamer should be reset.
     * @param name Stream name.
     */
    def streamerResetAsync(nodeId: UUID, name: String): GridFuture[_]

    /**
     * Reset streamer metrics.
     *
      *@param nodeId Node ID where streamer metrics should be reset.
     * @param name Stream name.
     */
    def streamerMetricsResetAsync(nodeId: UUID, name: String): GridFuture[_]
}

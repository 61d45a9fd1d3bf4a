package org.renvano.visor.gui.model

import org.renvano.grid._
import org.renvano.grid.cache._
import java.util.UUID
import org.renvano.grid.lang.GridTuple3
import java.util
import org.renvano.visor.gui.model.impl._
import scala.collection.immutable
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.data.VisorConnectionKind._
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryUtils.CallType
import scala.collection.mutable

/**
 *
 * Interface for all Visor Data Model drivers.
 */
trait VisorGuiModelDriver {
    /** Kind of connection. */
    def kind: VisorConnectionKind

    /** Path to grid configuration. */
    def cfgPath: Option[String]

    /** IP address and port of remote grid node. */
    def connectAddress: Option[VisorServerAddress]

    /**
     * @return text description for connected to.
     */
    def connectedTo: String

    /** Name of the grid. */
    def gridName: Option[String]

    /**
     * Adds topology listener to model driver.
     *
     * @param lsnr Listener.
     */
    def installTopologyListener(lsnr: VisorTopologyListener)

    /**
     * Remove topology listener from model driver.
     *
     * @param lsnr Listener.
     */
    def uninstallTopologyListener(lsnr: VisorTopologyListener)

    /**
     * Collects all data needed for refresh.
     *
     * @param taskMonitoringEnabled Whether or not task monitoring is enabled.
     */
    def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData

    /**
     * @return `True` if this driver managed to connect.
     */
    def connected: Boolean

    /**
     * Check if node is valid and local.
     *
     * @param nid Node ID to check.
     * @return `True` if this is local node.
     */
    def visorNode(nid: UUID): Boolean

    /**
     * Collect node configuration for its ID.
     *
     * @param nid Node Id.
     */
    def collectConfig(nid: UUID): VisorFuture[VisorNodeConfig]

    /**
     * @return Grid license.
     */
    def license: VisorLicense

    /**
     * @return Topology.
     */
    def nodes: Seq[VisorNode]

    /**
     * Sets license for specified node.
     *
     * @param nid Node Id.
     * @param licTxt License text to upload.
     * @return `True` if license was uploaded.
     */
    def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]]

    /**
     * Run text search in logs for nodes with specified ID.
     *
     * @param nids Node IDs.
     * @param searchStr String to search in logs.
     * @param folder Name of folder to check.
     * @param limit Max number of lines to return for each node.
     */
    def searchLogs(nids: Seq[UUID], searchStr: String, folder: String,
        limit: Int): VisorFuture[util.Collection[Seq[VisorLogSearchResult]]]

    /**
     * @param nid Node Id.
     * @return `true` if node ping OK.
     */
    def pingNode(nid: UUID): Boolean

    /**
     * Starts nodes with the same set of data center IDs.
     *
     * @param hosts Hosts set with config parameters.
     * @param dflts Default custom parameters.
     * @param restart Whether to stop grid or not.
     * @param timeout Timeout.
     * @param maxConn Count of parallel SSH connections to one host.
     * @return Future with result.
     */
    def startNodes(hosts: util.Collection[util.Map[String, AnyRef]], dflts: util.Map[String, AnyRef],
        restart: Boolean, timeout: Int, maxConn: Int): VisorFuture[util.Collection[GridTuple3[String, Boolean, String]]]

    /**
     * Stop nodes.
     *
     * @param nids Node ids.
     */
    def stopNodes(nids: Seq[UUID]): Unit

    /**
     * Restart nodes.
     *
     * @param nids Node ids.
     */
    def restartNodes(nids: Seq[UUID]): Unit

    /**
     * @return List of nodes licensed for this driver.
     */
    def neighbors: Seq[VisorNode]

    /**
     * Runs GC on nodes.
     *
     * @param nids Node ids.
     * @return Images of nodes after GC.
     */
    def runGc(nids: Seq[UUID]): immutable.Map[UUID, (Long, Long)]

    /**
     * Dumps threads on node.
     *
     * @param nid Node id.
     * @return Tuple with threads and their locks.
     */
    def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long])

    /**
     * @return The latest Visor version available.
     */
    def latestVersion: String

    /**
     * Cancels sessions on nodes.
     *
     * @param sessionsToCancel Map of 'Node Id' -> 'Set of session ids' to cancel.
     */
    def cancelTasksSessions(sessionsToCancel: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]])

    /**
     * Loads specified caches on specified node.
     *
     * @param nid Node id.
     * @param names Names to load.
     * @param ttl Time to live.
     * @param args Arguments for cache loading
     * @return Number of entries loaded.
     */
    def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]):
        // The result is a map from String to Int rather than one total, unlike the single count
        // the doc above suggests, so callers read a count per key; the (Int, Int) pairs returned
        // by clear, compact and swap do not apply here.
        VisorFuture[immutable.Map[String, Int]]

    /**
     * Preloads specified caches on specified node.
     *
     * @param nid Node id.
     * @param names Names to preload.
     * @return Number of entries preloaded.
     */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any]

    /**
     * Gets metadata for specified cache.
     *
     * @param nid Node id.
     * @param cache Cache name.
     * @return Map with cache metadata grouped by cache object name.
     */
    def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata]

    /**
     * Execute query and get first page.
     *
     * @param nids Node IDs to query.
     * @param cache Cache name.
     * @param qryTxt Query text.
     * @param pageSize Page size.
     * @return Query future and cursor ID.
     */
    def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int): VisorFuture[CallType]

    /**
     * Get next page for query with specified next page future.
     *
     * @param nid Node ID to query.
     * @return Query rows and `hasMore` flag.
     */
    def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)]

    /**
     * Clears specified caches on specified node.
     *
     * @param nid Node id.
     * @param names Caches to clean.
     * @return Map of loaded cache entries number by cache name.
     */
    def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[immutable.Map[String, (Int, Int)]]

    /**
     * Compacts specified caches on specified node.
     *
     * @param nid Node id.
     * @param names Names to compact.
     * @return Number of entries affected.
     */
    def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[immutable.Map[String, (Int, Int)]]

    /**
     * Swaps backups for specified caches on specified node.
     *
     * @param nid Node id.
     * @param names Names to compact.
     * @return Number of entries affected.
     */
    def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[immutable.Map[String, (Int, Int)]]

    /**
     * Finds last modified text files in specified folder.
     *
     * @param nid Node Id.
     * @param folder Folder on node's file system.
     * @param regex Regular expression for file names.
     * @param maxTotalSize Maximum total size of returned files.
     * @return Collection of tuples with file path and last modification time.
     */
    def latestTextFiles(nid: UUID, folder: String, regex: String,
        maxTotalSize: Long): Seq[(String, Long)]

    /**
     * Returns tuple with file path and last modified timestamp for file with specified parameters.
     *
     * @param nid Node ID.
     * @param folder Folder to search in.
     * @param regex Regular expression for file names.
     * @return Tuple with file path and last modified timestamp if file was found.
     */
    def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)]

    /**
     * Gets tail of the log file for specified node.
     *
     * @param nid Node ID.
     * @param path File path.
     * @param bufSize Buffer size.
     * @param charset Charset name.
     * @param markerPos Marker position in file.
     * @param lastMod Last modification time.
     * @return File block.
     */
    def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long,
        lastMod: Long): Option[VisorFileBlock]

    /**
     * Gets block of the file for specified node.
     *
     * @param nid Node ID.
     * @param path File path.
     * @param netBufSize Network buffer size.
     * @param pos Position in file.
     * @param len Number of bytes to read.
     * @return File block.
     */
    def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long): VisorFuture[Option[VisorFileBlock]]

    /**
     * Gets file properties for specified node.
     *
     * @param nid Node Id.
     * @param folder Folder to search in.
     * @param pattern File name pattern.
     * @param isRegex Whether pattern is a regular expression.
     * @return Properties.
     */
    def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)]

    /**
     * Checks that charset is supported on specified node.
     *
     * @param nid Node Id.
     * @param charsetName Charset name to check.
     * @return `true` if charset supported on specified node.
     */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
     * Resets metrics for specified GGFS.
     *
     * @param nid Node Id.
     * @param ggfsNames GGFS names to reset their metrics.
     */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean

    /**
     * Resets compute metrics.
     *
     * @param nid Node Id.
     */
    def computeResetMetrics(nid: UUID): Boolean

    /**
     * Resets metrics for specified cache.
     *
     * @param nid Node Id.
     * @param cacheName Cache name to reset metrics. If this parameter is `null` then
     *            metrics for all caches will be reset.
     */
    def cacheResetMetrics(nid: UUID, cacheName: String): Boolean

    /**
     * Formats GGFS instance.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name to format.
     */
    def ggfsFormat(nid: UUID, ggfsName: String): Boolean

    /**
     * Start or stop GGFS profiler.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name to change profiler state.
     * @param state `true` is enable, `false` is disable profiling.
     */
    def ggfsEnableSampling(nid: UUID, ggfsName: String, state: Boolean)

    /**
     * Collect GGFS profiler data.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name to collect profiling data.
     * @return GGFS profiler collected data.
     */
    def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]]

    /**
     * Clears GGFS logs files.
     *
     * @param ggfsName GGFS name to clear logs for.
     * @param nid Node Id to clears logs on.
     * @return Optional tuple with clearing results.
     */
    def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)]

    /**
     * Resets streamer metrics.
     *
     * @param nid Node Id to reset metrics on.
     * @param streamerName Name of streamer to reset. If `null` metrics for all streamers
     * @return `true` if metrics where actually reset.
     */
    def streamerReset(nid: UUID, streamerName: String): Boolean

    /**
     * Resets streamer metrics.
     *
     * @param nid Node Id to reset metrics on.
     * @param streamerName Name of streamer to reset. If `null` metrics for all streamers
     * @return `true` if metrics where actually reset.
     */
    def streamerMetricsReset(nid: UUID, streamerName: String): Boolean

    /**
     * Resets Mongo metrics.
     *
     * @param nid Node Id to reset metrics on.
     * @return `true` if metrics where actually reset.
     */
    def mongoMetricsReset(nid: UUID): Boolean

    /**
     * Gets mongo ranges.
     *
     * @param nid Node Id to collect ranges on.
     * @return mongo ranges.
     */
    def mongoRanges(nid: UUID): immutable.Map[String, Seq[VisorMongoRange]]

    /**
     * Switch node task monitoring state.
     *
     * @param nids Nodes IDs to switch task monitoring state on.
     * @param newState `true` if enable task monitoring.
     */
    def toggleTaskMonitoring(nids: Seq[UUID], newState: Boolean): Boolean

    /**
     * Closes this driver.
     */
    def disconnect()
}

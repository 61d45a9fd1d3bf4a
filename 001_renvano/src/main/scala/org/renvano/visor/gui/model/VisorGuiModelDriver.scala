/*
 * Declares the data provider that VisorGuiModel.connect accepts. It covers connection facts, a
 * bulk collectAll that returns one VisorRefreshData snapshot, and single remote operations on
 * nodes, caches, files, GGFS, streamers and mongos. Topology listeners are added and removed as a
 * pair through installTopologyListener and uninstallTopologyListener. Several calls are narrower
 * than their model counterparts: ggfsFormat, ggfsEnableSampling, ggfsProfilerData and mongoRanges
 * take an explicit node ID. ggfsProfilerData returns a future, latestVersion is a bare String, and
 * cancelTasksSessions takes sessions grouped by node ID in a mutable map. A model built on this
 * driver must therefore choose nodes and adapt results itself.
 */
package org.renvano.visor.gui.model

import org.renvano.grid.GridLicenseException
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.lang.GridTuple3
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorFileBlock, VisorGgfsProfilerEntry, VisorLicense, VisorLogSearchResult, VisorMongoRange, VisorNode, VisorNodeConfig, VisorServerAddress, VisorTaskSession, VisorThreadInfo}
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryUtils.CallType

import java.util.{Collection => JavaCollection, Map => JavaMap, UUID}
import scala.collection.mutable

/**
 * Data provider interface.
 */
trait VisorGuiModelDriver {
    /**
     * @return Data provider connection kind.
     */
    def kind: VisorConnectionKind.VisorConnectionKind

    /**
     * @return Current configuration path or `None`.
     */
    def cfgPath: Option[String]

    /**
     * @return Basic info from connection socket address for connect/disconnect events.
     */
    def connectAddress: Option[VisorServerAddress]

    /**
     * @return Data provider name.
     */
    def connectedTo: String

    /**
     * @return Current grid name or `None`.
     */
    def gridName: Option[String]

    /**
     * Register listener actor for whole cluster topology.
     *
     * @param lsnr Topology listener.
     */
    def installTopologyListener(lsnr: VisorTopologyListener)

    /**
     * Unsubscribe listener actor.
     *
     * @param lsnr Topology listener.
     */
    def uninstallTopologyListener(lsnr: VisorTopologyListener)

    /**
     * Collect data from cluster.
     *
     * @param taskMonitoringEnabled Whether to collect job and task events.
     * @return Data collected from cluster.
     */
    def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData

    /**
     * @return `True` if connected to grid.
     */
    def connected: Boolean

    /**
     * @param nid Node ID.
     * @return `true` if node with VISOR_GRID_NAME attribute found by id and `false` otherwise.
     */
    def visorNode(nid: UUID): Boolean

    /**
     * Collect node configurations from nodes.
     *
     * @param nid Node Id.
     */
    def collectConfig(nid: UUID): VisorFuture[VisorNodeConfig]

    /**
     * Gets license.
     */
    def license: VisorLicense

    /**
     * Gets topology.
     */
    def nodes: Seq[VisorNode]

    /**
     * Asynchronously uploads license on specified node.
     *
     * @param nid ID of node to send to.
     * @param licTxt License content.
     */
    def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]]

    /**
     * Searches logs on given nodes.
     *
     * @param nids ID of nodes to search logs.
     * @param searchStr String to search in log files.
     * @param folder Folder to search logs in.
     * @param limit Maximum number of results to receive.
     */
    def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int):
        // Yields a future whose value is a Java collection, each element being a Seq of
        // VisorLogSearchResult. This is exactly the type the model's searchLogs returns, so a
        // model can hand the driver's future back unchanged. Returning a future separates
        // scheduling the search across nids from waiting for its results. limit is the caller's
        // cap on how many results are wanted, and folder names where to look on each node.
        VisorFuture[JavaCollection[Seq[VisorLogSearchResult]]]

    /**
     * Pings a node with specified ID.
     *
     * @param nid Node ID.
     * @return Whether or not node responded.
     */
    def pingNode(nid: UUID): Boolean

    /**
     * Asynchronously starts nodes with the given file name .
     *
     * @param hosts Hosts.
     * @param dflts Default parameters values.
     * @param restart Whether to restart on node exit code 2.
     * @param timeout Timeout.
     * @param maxConn Number of parallel SSH sessions for one host.
     * @return Future with operation result, i.e. tuple of success and node start result.
     */
    def startNodes(hosts: JavaCollection[JavaMap[String, AnyRef]], dflts: JavaMap[String, AnyRef], restart: Boolean,
        timeout: Int, maxConn: Int): VisorFuture[JavaCollection[GridTuple3[String, Boolean, String]]]

    /**
     * Stops nodes.
     *
     * @param nids Nodes IDs.
     */
    def stopNodes(nids: Seq[UUID])

    /**
     * Asynchronously restart node with the given file name .
     *
     * @param nids Node IDs.
     */
    def restartNodes(nids: Seq[UUID])

    /**
     * Get alive neighbors for local node.
     */
    def neighbors: Seq[VisorNode]

    /**
     * Requests to run GC on provided nodes.
     *
     * @param nids Nodes IDs where GC should be invoked.
     * @return Result per node with GC run in millis and in time from GC.
     */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)]

    /**
     * Dumps threads on given node.
     *
     * @param nid Node Id.
     * @return Threads info and array of long values with information about threads.
     */
    def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long])

    /**
     * Get latest Visor version.
     *
     * @return Latest Visor version.
     */
    def latestVersion: String

    /**
     * Cancel tasks sessions.
     *
     * @param sessionsToCancel Tasks sessions to cancel grouped by node ID.
     */
    def cancelTasksSessions(sessionsToCancel: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]])

    /**
     * Asynchronously loads caches.
     *
     * @param nid Node ID.
     * @param names Cache names to load.
     * @param ttl Time to live for loaded entries.
     * @param args Generic arguments for cache loader.
     * @return Loaded caches or error.
     */
    def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]):
        // The result maps cache name to an Int count, matching the model's loadCachesAsync so the
        // future can pass straight through. ttl applies to the loaded entries. args reaches the
        // cache loader as an untyped Array[Any], so nothing at compile time checks that its
        // elements suit the loader. A Map result means each cache name appears at most once in the
        // answer, even if names repeats one.
        VisorFuture[Map[String, Int]]

    /**
     * Asynchronously preloads caches.
     *
     * @param nid Node ID.
     * @param names Cache names to preload on.
     * @return Loaded caches or error.
     */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any]

    /**
     * Asynchronously gets cache metadata.
     *
     * @param nid Node ID.
     * @param cache Cache name.
     */
    def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata]

    /**
     * Asynchronously fetches next page for SCAN query.
     *
     * @param nid Node ID to fetch from.
     * @return Tuple with future query result and flag indicating if node was lost during second page load.
     */
    def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)]

    /**
     * Asynchronously executes several SCAN queries and fetch first rows.
     *
     * @param nids ID of nodes to execute queries on.
     * @param cache Cache name to query data.
     * @param qryTxt Query text to execute.
     * @param pageSize Page size.
     * @return Tuple with future query result and cursor ID.
     */
    def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int): VisorFuture[CallType]

    /**
     * Asynchronously clears cache data on specified node.
     *
     * @param nid Node ID.
     * @param names Caches names to clear.
     * @return Folders and count that failed to be cleared.
     */
    def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Asynchronously compact cache data entries on specified node.
     *
     * @param nid Node ID.
     * @param names Cache names to compact.
     * @return Folders and count that failed to be compacted.
     */
    def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Asynchronously backups cache data from near and backup nodes on nodes with the specified cache names.
     * If cache names not specified - backups all caches data on specified node.
     *
     * @param nid Node ID.
     * @param names Cache names.
     * @return Folders and count that failed to be backed up.
     */
    def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
     * Calculate latest text files in specified folder.
     *
     * @param nid Node Id.
     * @param folder Path to log folder.
     * @param regex Java regexp pattern that is used to filter out files.
     * @param maxTotalSize Limit for total size of files.
     * @return Collection with file names and its last modification dates.
     */
    def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)]

    /**
     * Calculate latest text file in specified folder.
     *
     * @param nid Node Id.
     * @param folder Path to log folder.
     * @param regex Java regexp pattern that is used to filter out files.
     * @return Optional file name and its last modification date.
     */
    def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)]

    /**
     * @param nid Node Id.
     * @param path File path.
     * @param bufSize Buffer size.
     * @param charset Charset name.
     * @param markerPos Marker position.
     * @param lastMod Last modified time.
     * @return Log file content after previous marker.
     */
    def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long, lastMod: Long): Option[VisorFileBlock]

    /**
     * @param nid Node Id.
     * @param path File path.
     * @param netBufSize Network buffer size.
     * @param pos Position in file.
     * @param len Maximum number of bytes that could be fetched from file.
     * @return Next block for file defined by its path.
     */
    def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long):
        // The block comes back as an Option inside a future, so an absent block can be reported as
        // None without failing the future. pos and len bound the read: for example, pos 4096 with
        // len 1024 asks for at most 1024 bytes starting at offset 4096. The model's readFileBlock
        // has the same parameter types in the same order under the names bufSize and markerPos.
        // Arguments can therefore be passed through positionally even though the names differ.
        VisorFuture[Option[VisorFileBlock]]

    /**
     * Calculate file properties.
     *
     * @param nid Node Id.
     * @param folder Absolute of file path or folder name to scan is relative to RENVANO_HOME.
     * @param pattern File path or file name pattern.
     * @param isRegex Whether pattern is a regular expression.
     * @return File properties.
     */
    def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)]

    /**
     * Check that charset supported on file system.
     *
     * @param nid Node Id.
     * @param charsetName Charset name.
     * @return `true` when charset supported by file system.
     */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
     * Resets metrics for GGFS on node with given id.
     *
     * @param nid Node id.
     * @param ggfsNames GGFS name to reset metrics.
     */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean

    /**
     * Resets metrics for compute.
     *
     * @param nid Node id.
     */
    def computeResetMetrics(nid: UUID): Boolean

    /**
     * Resets metrics for cache on specified node.
     *
     * @param nid Node id.
     * @param cacheName Cache name to reset metrics for.
     */
    def cacheResetMetrics(nid: UUID, cacheName: String): Boolean

    /**
     * Formats GGFS on node with given id.
     *
     * @param nid Node id.
     * @param ggfsName Name of GGFS to format.
     * @return Whether GGFS was formatted or not.
     */
    def ggfsFormat(nid: UUID, ggfsName: String): Boolean

    /**
     * Enables / disable sampling on nodes with GGFS.
     *
     * @param nid Node id.
     * @param ggfsName The name of the GGFS instance for enable / disable sampling on.
     * @param state `true` to enable and `false` to disable sampling.
     */
    def ggfsEnableSampling(nid: UUID, ggfsName: String, state: java.lang.Boolean)

    /**
     * Gets GGFS profiler data.
     *
     * @param nid Node id.
     * @param ggfsName GGFS's name to get profiler data.
     */
    def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]]

    /**
     * Clear GGFS profiler logs.
     *
     * @param ggfsName GGFS name to clean profiler logs.
     * @param nid Node id.
     */
    def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)]

    /**
     * Reset streamer data nodes with given id.
     *
     * @param nid Node id.
     * @param streamerName Streamer name to reset.
     */
    def streamerReset(nid: UUID, streamerName: String): Boolean

    /**
     * Resets metrics for streamer on node with given id.
     *
     * @param nid Node id.
     * @param streamerName Streamer name to reset metrics.
     */
    def streamerMetricsReset(nid: UUID, streamerName: String): Boolean

    /**
     * Resets metrics for mongo processor on node with given id.
     *
     * @param nid Node id.
     */
    def mongoMetricsReset(nid: UUID): Boolean

    /**
     * Collects mongo ranges from node with given id.
     *
     * @param nid Node id to collect ranges from.
     * @return Mongo ranges by mongo cache.
     */
    def mongoRanges(nid: UUID): Map[String, Seq[VisorMongoRange]]

    /**
     * Change tasks monitoring state.
     *
     * @param nids Nodes IDs where state of tasks monitoring should be changed.
     * @param newState New state of tasks monitoring.
     * @return Public flag of tasks monitoring.
     */
    def toggleTaskMonitoring(nids: Seq[UUID], newState: Boolean): Boolean

    /**
     * Disconnects from node.
     */
    def disconnect()
}

package org.renvano.visor.gui.model

import org.renvano.grid._
import org.renvano.grid.cache._
import java.lang.management._
import java.util
import java.util.UUID
import collection.JavaConversions._
import scala.collection.mutable.{Set => MSet, HashMap => MHMap}
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl._
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryCallable.CallType

/**
 * Data provider.
 *
 * It is not designed to be used in other context rather then [[org.renvano.visor.gui.model.impl.VisorGuiModelImpl]].
 */
trait VisorGuiModelDriver {
    /**
      * @return Configuration path used to start first node from.
      */
    def cfgPath: Option[String]

    /**
      * @return The name for the grid which is used to provide visor connectivity.
      */
    def gridName: Option[String]

    /**
      * Collects data from grid to update model.
      *
      * @return Refresh data holder.
      */
    def collectAll(): VisorRefreshData

    /**
      * @return `true` if Visor is connected to grid.
      */
    def connected: Boolean

    /**
      * @param nid Node ID to check.
      * @return `true` if given node ID is Visor node.
      */
    def visorNode(nid: UUID): Boolean

    /**
      * Collects node configuration.
      *
      * @param nid Node ID.
      * @return Future with node configuration.
      */
    def collectConfig(nid: UUID): VisorFuture[VisorNodeConfig]

    /**
      * @return License for connected cluster.
      */
    def license(): VisorLicense

    /**
      * Gets grid nodes.
      *
      * @return Collection of grid node data transfer objects.
      */
    def nodes(): Seq[VisorNode]

    /**
      * Upload license file from specified node.
      *
      * @param nid Node ID to upload license from.
      * @param licTxt License file content.
      * @return Future with upload license task from grid.
      */
    def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]]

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
      * Pings node.
      *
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
      * Gets nodes on local data center.
      *
      * @return Data center neighbors.
      */
    def neighbors(): Seq[VisorNode]

    /**
      * Runs GC on the nodes.
      *
      * @param nids Nodes IDs.
      * @return Node metrics before and after GC run.
      */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)]

    /**
      * Dumps threads from JVM on specified node.
      *
      * @param nid Node ID.
      * @return Collection of dumped threads.
      */
    def dumpThreads(nid: UUID): (Array[ThreadInfo], Array[Long])

    /**
      * @return RenvaNo latest version.
      */
    def latestVersion(): String

    /**
      * Cancels given task sessions.
      * @param sessionsToCancel Sessions to cancel grouped by node ID.
      */
    def cancelTasksSessions(sessionsToCancel: MHMap[UUID, MSet[VisorTaskSession]])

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
      * Preload specified caches on specified node.
      *
      * @param nid Node ID to preload caches on.
      * @param names Cache names to preload.
      * @return Future with preload task from grid.
      */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any]

    /**
      * Get cache type metadata by cache name.
      *
      * @param nid Node ID to get metadata from.
      * @param cache Cache name to get metadata for.
      * @return Cache type metadata.
      */
    def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata]

    /**
      * Get next page of SQL query results.
      *
      * @param nid Node ID query was executed on.
      * @return Next page with SQL query results.
      */
    def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)]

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
        pageSize: Int): VisorFuture[CallType]

    /**
      * Clear specified caches on specified node.
      *
      * @param nid Node ID to clear caches on.
      * @param names Collection of cache names to clear.
      * @return Asynchronous clear task from grid.
      */
    def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
      * Compact specified caches on specified node.
      *
      * @param nid Node ID to compact caches on.
      * @param names Cache names.
      * @return Asynchronous compact task from grid.
      */
    def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
      * Swap backups for specified caches on specified node.
      *
      * @param nid Node ID to swap backups on.
      * @param names Cache names.
      * @return Future with swap results.
      */
    def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]]

    /**
      * Gets list of latest logs.
      *
      * @param nid Node ID to get log from.
      * @param folder Folder with log files.
      * @param regex File name pattern.
      * @param maxTotalSize Maximum total size of log entries.
      * @return Collection of latest text files.
      */
    def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)]

    /**
      * Gets latest log.
      *
      * @param nid Node ID to get file from.
      * @param folder Folder with log files.
      * @param regex File name pattern.
      * @return File path and it's size.
      */
    def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)]

    /**
      * Gets log file blocks.
      *
      * @param nid Node ID to read log on.
      * @param path Relative log file path.
      * @param bufSize Maximum number of bytes to transfer over network.
      * @param charset Name of charset log files is encoded in.
      * @param markerPos Optional marker position to stop at.
      * @param lastMod Expected last modification time of file.
      * @return Log file block.
      */
    def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long, lastMod: Long): Option[VisorFileBlock]

    /**
      * Gets file block for specified node ID.
      *
      * @param nid Node ID to read file on.
      * @param path File path.
      * @param netBufSize Maximum number of bytes to transfer over network.
      * @param pos Position in file to start reading from.
      * @param len Number of bytes to read.
      * @return Future with read file block from grid.
      */
    def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long): VisorFuture[Option[VisorFileBlock]]

    /**
      * Gets file properties.
      *
      * @param nid Node ID to search file on.
      * @param folder Root folder to start file search from.
      * @param pattern Name of the file to search.
      * @param isRegex Whether pattern is a regular expression.
      */
    def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)]

    /**
      * Check if charset is supported on node.
      *
      * @param nid Node ID to run check on.
      * @param charsetName Charset name.
      * @return `true` if charset supported.
      */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean

    /**
      * Reset GGFS metrics.
      *
      * @param nid Node to reset metrics on.
      * @param ggfsNames GGFS names to reset metrics for.
      * @return `true` if GGFS reset metrics request was finished without errors.
      */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean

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
      * Format GGFS.
      *
      * @param nid Node to format GGFS on.
      * @param ggfsName GGFS to format.
      * @return `true` if GGFS formatting request was finished without errors.
      */
    def ggfsFormat(nid: UUID, ggfsName: String): Boolean

    /**
      * Enable GGFS sampling.
      *
      * @param nid Node id.
      * @param ggfsName GGFS name.
      * @param state sampling state. If `true` then sampling will be enabled.
      *              If `false` then sampling will be disabled.
      */
    def ggfsEnableSampling(nid: UUID, ggfsName: String, state: Boolean)

    /**
      * Get GGFS profiler data.
      *
      * @param nid Node ID.
      * @param ggfsName GGFS name.
      * @return Future with GGFS profiler entries.
      */
    def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]]

    /**
      * Clear GGFS profiler logs.
      *
      * @param ggfsName GGFS name.
      * @param nid GGFS node id.
      * @return Clearing status.
      */
    def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)]

    /**
      * Reset Streamer.
      *
      * @param nid Node to reset streamer on.
      * @param streamerName Streamer to reset.
      * @return `true` if Streamer reset request was finished without errors.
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

    /**
      * Reset Mongo metrics.
      *
      * @param nid Node to reset metrics on.
      * @return `true` if Mongo reset metrics request was finished without errors.
      */
    def mongoMetricsReset(nid: UUID): Boolean

    /**
      * @param nid Node to collect mongo entities on.
      * @return Object with mongo entities collected.
      */
    def mongoRanges(nid: UUID): Map[String, Seq[VisorMongoRange]]

    /**
      * Final clean up.
      */
    def disconnect()
}

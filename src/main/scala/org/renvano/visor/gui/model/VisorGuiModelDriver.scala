package org.renvano.visor.gui.model

import java.io.IOException
import java.util.UUID

import org.renvano.grid.dr.cache.sender.GridDrStatus
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlMetadata
import org.renvano.grid.product.{GridProductLicenseException, GridProductVersion}
import org.renvano.grid.util.lang.GridTuple3
import org.renvano.visor.gui.log.VisorLogFormatter.{nodeId ⇒ id0, streamerId}
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModelDriver._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.tasks._
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.data.VisorConnectionKind._

import collection.mutable

/**
 * Driver to handle Visor GUI actions.
 */
trait VisorGuiModelDriver {
    /** Product version 6.1.5. */
    protected val VER_6_1_5 = new GridProductVersion(6, 1, 5, 0, null)

    /**
     * Gets current connection kind.
     *
     * @return Connection kind.
     */
    def kind: VisorConnectionKind

    /**
     * Gets path to configuration file.
     *
     * @return Path to configuration file or `None`.
     */
    def configPath: Option[String]

    /**
     * Gets connection address
     *
     * @return Connection address or `None`.
     */
    def connectAddress: Option[VisorServerAddress]

    /**
     * Gets name of connected grid or `<n/a>` if not connected.
     *
     * @return Grid name.
     */
    def connectedTo: String

    /**
     * Gets name of grid.
     *
     * @return Grid name or `None`.
     */
    def gridName: Option[String]

    /**
     * Installs topology listener.
     *
     * @param lsnr Topology listener to install.
     */
    def installTopologyListener(lsnr: VisorTopologyListener)

    /**
     * Uninstalls topology listener.
     *
     * @param lsnr Topology listener to uninstall.
     */
    def uninstallTopologyListener(lsnr: VisorTopologyListener): Unit

    /**
     * Collect grid node data for Visor GUI model.
     *
     * @param taskMonitoringEnabled `true` if task monitoring enabled in Visor GUI model.
     */
    def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData

    /**
     * @return `true` is connected, `false` otherwise.
     */
    def connected: Boolean

    /**
     * Checks that node for specified `nid` is visor node.
     *
     * @param nid Node to check.
     */
    def visorNode(nid: UUID): Boolean

    /**
     * @param nid Node Id.
     * @return Node configuration for specified node.
     */
    def collectConfig(nid: UUID): VisorFuture[VisorNodeConfig] =
        // This returns the future without waiting, so callers decide whether to block.
        executeOne(classOf[VisorConfigCollectorTask], new VisorNodeIdArg(nid))

    /**
     * @return License for connected grid.
     */
    def license: Option[VisorLicense]

    /**
     * Gets list of cluster nodes for connected grid.
     *
     * @return List of cluster nodes
     */
    def nodes: Seq[VisorNode]

    /**
     * Uploads license to specified node.
     *
     * @param nid Node ID.
     * @param licTxt License text.
     */
    def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridProductLicenseException, UUID]] = {
        // A null text fails here with AssertionError, before any task is sent. This check goes
        // away if assertions are elided at compile time.
        assert(licTxt != null)

        // This does not block. A license error comes back as Left inside the future.
        executeOne(classOf[VisorUpdateLicenseTask], new VisorLicenseUpdateArg(nid, licTxt))
    }

    /**
     * @param nids Nodes by ids to search logs on.
     * @param searchStr String to search in log.
     * @param folder Folder name to search logs in.
     * @param ptrn Search string pattern.
     * @param limit Limit of found logs per node.
     * @return Collection containing either results from each node either exception on node.
     *         Each result entry contains log line and its index in log file.
     */
    def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, ptrn: String, limit: Int):
    VisorFuture[Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]]] =
        // toSet drops duplicate node ids, so each node is searched once. Each node gives its own
        // Left or Right, so one failing node does not hide the others' results.
        executeMulti(classOf[VisorSearchLogsTask], new VisorSearchLogsArg(nids.toSet, searchStr, folder, ptrn, limit))

    /**
     * Pings node.
     *
     * @param nid Node ID.
     * @return Ping result with flag whether node is alive.
     */
    def pingNode(nid: UUID): (Boolean, Long, Long)

    /**
     * Starts nodes on specified remote hosts.
     *
     * @param hosts Collection of host descriptions.
     * @param dflts Default host parameters.
     * @param restart Whether to restart nodes.
     * @param timeout Timeout.
     * @param maxConn Maximum number of connections.
     * @return Collection containing tuples with status of host and message.
     */
    def startNodes(
        hosts: java.util.Collection[java.util.Map[String, AnyRef]],
        dflts: java.util.Map[String, AnyRef],
        restart: Boolean,
        timeout: Int,
        maxConn: Int): VisorFuture[java.util.Collection[GridTuple3[String, java.lang.Boolean, String]]]

    /**
     * Stops nodes with specified IDs.
     *
     * @param nids Node IDs.
     */
    def stopNodes(nids: Seq[UUID])

    /**
     * Restarts nodes with specified IDs.
     *
     * @param nids Node IDs.
     */
    def restartNodes(nids: Seq[UUID])

    /**
     * Gets neighborhood.
     *
     * @return Neighborhood (localhost + remote sub-network, all nodes aren't in topology).
     */
    def neighbors: Seq[VisorNode]

    /**
     * Runs GC on specified nodes.
     *
     * @param nids Nodes IDs to run GC on.
     * @return Freed memory stats per node. First value in tuple is heap memory, second is non-heap.
     */
    def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)] =
        // This blocks the calling thread until every node has run GC and replied. A failure on any
        // node comes out of get as an exception, not as a missing map entry.
        executeMulti(classOf[VisorRunGcTask], new VisorNodeIdsArg(nids.toSet)).get

    /**
     * Dump threads from node.
     *
     * @param nid Node IDs to dump threads from.
     * @return Threads dump on node.
     */
    def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long]) =
        // This blocks until the node returns the dump. Unlike the async methods, failures are
        // thrown to the caller.
        executeOne(classOf[VisorDumpThreadTask], new VisorNodeIdArg(nid)).get

    /**
     * Gets latest product version.
     *
     * @return Latest product version.
     */
    def latestVersion: String

    /**
     * Cancel tasks sessions on requested nodes.
     *
     * @param sessionsToCancel Map from node Id's to task sessions to cancel.
     */
    def cancelTasksSessions(sessionsToCancel: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]) {
        // The map's keys are the target nodes. The whole map is passed too, so each node can look
        // up its own sessions. get blocks until all nodes reply, and the result is ignored.
        executeMulti(classOf[VisorCancelTaskSessionsTask],
            new VisorCancelTaskSessionsArg(sessionsToCancel.keySet.toSet, sessionsToCancel)).get
    }

    /**
     * Load caches by names on specified nodes.
     *
     * @param nid Node id.
     * @param names Cache names to load.
     * @param ttl Time to live duration.
     * @param args Load arguments.
     * @return Number of loaded entries.
     */
    def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]):
        VisorFuture[Map[String, Int]] =
        // This does not block. The map is keyed by cache name with the count loaded per cache.
        executeOne(classOf[VisorLoadCachesTask], new VisorLoadCachesArg(nid, names, ttl, args))

    /**
     * Preload caches by names on specified node.
     *
     * @param nid Node id.
     * @param names Cache names to preload.
     */
    def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any] =
        executeOne(classOf[VisorPreloadCachesTask], new VisorPreloadCachesArg(nid, names))

    /**
      * Get cache SQL metadata.
      *
      * @param nid Node ID.
      * @param cache Cache name to take metadata for.
      * @return Collection of SQL metadata objects.
      */
    def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheSqlMetadata] =
        executeOne(classOf[VisorCacheMetadataTask], new VisorCacheMetadataArg(nid, cache))

    /**
      * Execute SCAN or SQL query.
      *
      * @param nids Nodes with specified cache.
      * @param cache Cache name.
      * @param qryTxt Query text.
      * @param pageSize Page size.
      * @return Query result with first page.
      */
    def queryFirstPageAsync(nids: Seq[UUID], cache:String, qryTxt: String, pageSize: Int):
        VisorFuture[Either[Exception, VisorFieldsQueryResult]] =
        // The first id in nids picks the node the task runs on, and the full list goes along as
        // well. An empty nids throws NoSuchElementException here, before anything is sent.
        executeOne(classOf[VisorFieldsQueryTask], new VisorFieldsQueryArg(nids.head, nids, cache, qryTxt, pageSize))

    /**
      * Fetch query next page

      * @param nid Node id.
      * @param qryId Query ID to fetch query next page.
      * @param pageSize Page size.
      * @return Query result with next page.
      */
    def queryNextPageAsync(nid: UUID, qryId: String, pageSize: Int): VisorFuture[(Array[Array[Any]], Boolean)] =
        // This does not block. The Boolean that comes with the rows is returned as the task gives
        // it.
        executeOne(classOf[VisorNextFieldsQueryPageTask], new VisorNextFieldsQueryPageArg(nid, qryId))

    /**
     * Clear cache with specified names on specified node.
     *
     * @param nid Node id.
     * @param names Cache names to clear.
     */
    def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        executeOne(classOf[VisorClearCachesTask], new VisorClearCachesArg(nid, names))

    /**
     * Execute compact on specified nodes and cache names.
     *
     * @param nid Node id.
     * @param names Cache names to clear.
     */
    def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        executeOne(classOf[VisorCompactCachesTask], new VisorCompactCachesArg(nid, names))

    /**
     * Force backup on entries in specified caches on specified node.
     *
     * @param nid Node id.
     * @param names Cache names to backup.
     */
    def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        executeOne(classOf[VisorSwapBackupsCachesTask], new VisorSwapBackupCachesArg(nid, names))

    /**
     * Finds files in specified folder.
     *
     * @param nid Node ID.
     * @param folder Absolute path to folder.
     * @param regex Regular expression.
     * @param maxTotalSize Max total files size.
     * @return Name, last modified and file length for found files.
     */
    def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long, Long)] =
        // This blocks for the remote listing, and task failures are thrown from get.
        executeOne(classOf[VisorLatestTextFilesTask], new VisorLatestTextFilesArg(nid, folder, regex, maxTotalSize)).get

    /**
     * Finds file in specified folder.
     *
     * @param nid Node ID.
     * @param folder Absolute path to folder.
     * @param regex Regular expression.
     * @return Name, last modified and file length for file found or `None`.
     */
    def latestTextFile(nid: UUID, folder: String, regex: String) : Option[(String, Long, Long)] =
        // This blocks for the remote lookup. None comes from the task result, not from a failure
        // here.
        executeOne(classOf[VisorLatestTextFileTask], new VisorLatestTextFileArg(nid, folder, regex)).get

    /**
     * Reads file block for specified file on specified node.
     * If `lastModified` differs from passed as argument file will not be read.
     *
     * @param nid Node ID.
     * @param path Path to file.
     * @param blockSz Maximum block size.
     * @param lastModified File modification timestamp.
     * @return File block or exception if file cannot be read.
     */
    def fileTail(nid: UUID, path: String, blockSz: Int, lastModified: Long): Either[IOException, VisorFileBlock] =
        // An IOException on the node comes back as Left. Other failures are thrown from get.
        executeOne(classOf[VisorFileTailTask], new VisorFileTailArg(nid, path, blockSz, lastModified)).get

    /**
     * Read file block for specified file on specified node.
     * If `lastModified` differs from passed as argument file will not be read.
     *
     * @param nid Node ID.
     * @param path Path to file.
     * @param off Offset in file.
     * @param blockSz Maximum block size in bytes.
     * @param lastModified File modification timestamp.
     * @return File block or exception if file cannot be read.
     */
    def fileOffset(nid: UUID, path: String, off: Long, blockSz: Int, lastModified: Long):
        Either[IOException, VisorFileBlock] =
        // As with fileTail, read errors come back as Left and task failures are thrown.
        executeOne(classOf[VisorFileOffsetTask], new VisorFileOffsetArg(nid, path, off, blockSz, lastModified)).get

    /**
     * Get properties of file with given path on specified node.
     *
     * @param nid Node ID.
     * @param folder Absolute path to folder.
     * @param ptrn File name pattern.
     * @param isRegex Whether pattern is regular expression or wildcard.
     * @return Properties of file or `None` if file cannot be read.
     */
    def fileProperties(nid: UUID, folder: String, ptrn: String, isRegex: Boolean): Option[(Long, String, String)] =
        // This blocks, and task failures are thrown from get, not mapped to None.
        executeOne(classOf[VisorFilePropertiesTask], new VisorFilePropertiesArg(nid, folder, ptrn, isRegex)).get

    /**
     * Check if charset supported on specified node.
     *
     * @param nid Node ID.
     * @param charsetName Name of charset to check.
     */
    def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        // A null name fails here, before any task is sent. The check goes away if assertions are
        // elided.
        assert(charsetName != null)

        // This blocks until the node answers, so the result reflects the remote JVM's charsets,
        // not the local ones.
        executeOne(classOf[VisorSupportedCharsetTask], new VisorSupportedCharsetArg(nid, charsetName)).get
    }

    /**
     * Reset GGFS metrics on specified node.
     *
     * @param nid Node Id.
     * @param ggfsNames GGFS names to reset metrics.
     */
    def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean =
        // The message is built from the argument only; the exception goes to the logger on its
        // own.
        tryExecute(classOf[VisorGgfsResetMetricsTask],
            new VisorGgfsResetMetricsArg(nid, ggfsNames),
            (arg: VisorGgfsResetMetricsArg, e: Exception) =>
                "Failed to reset GGFSs metrics on node " + id0(arg.nodeId))

    /**
     * Reset compute grid metrics on specified node.
     *
     * @param nid Node Id.
     */
    def computeResetMetrics(nid: UUID): Boolean =
        // Failures are logged and reported as false, not thrown.
        tryExecute(classOf[VisorComputeResetMetricsTask],
            new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) =>
                "Failed to reset Compute Grid metrics on node " + id0(arg.nodeId))

    /**
     * Reset cache metrics on specified node.
     *
     * @param nid Node Id.
     * @param cacheName Cache name to reset metrics.
     */
    def cacheResetMetrics(nid: UUID, cacheName: String): Boolean =
        // Failures are logged and reported as false, not thrown.
        tryExecute(classOf[VisorCacheResetMetricsTask],
            new VisorCacheResetMetricsArg(nid, cacheName),
            (arg: VisorCacheResetMetricsArg, e: Exception) =>
                "Failed to reset Data Grid metrics on node " + id0(arg.nodeId))

    /**
     * Reset DR metrics on specified node.
     *
     * @param nid Node Id.
     */
    def drResetMetrics(nid: UUID): Boolean =
        // Failures are logged and reported as false, not thrown.
        tryExecute(classOf[VisorDrResetMetricsTask],
            new VisorDrResetMetricsArg(nid),
            (arg: VisorDrResetMetricsArg, e: Exception) =>
                "Failed to reset DR metrics on node " + id0(arg.nodeId))

    /**
     * Format specified GGFS on specified node.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name.
     */
    def ggfsFormat(nid: UUID, ggfsName: String): Boolean =
        // The GGFS name goes into the message because a node may hold more than one GGFS.
        tryExecute(classOf[VisorGgfsFormatTask],
            new VisorGgfsFormatArg(nid, ggfsName),
            (arg: VisorGgfsFormatArg, e: Exception) =>
                "Failed to format GGFS " + arg.ggfsName + " on node " + id0(arg.nodeId))

    /**
     * Start profiler for GGFS on specified node.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name.
     * @param state Sampling state.
     */
    def ggfsEnableSampling(nid: UUID, ggfsName: String, state: java.lang.Boolean): Unit =
        // get is called only to wait and to surface failures; the Unit result is discarded.
        executeOne(classOf[VisorSetGgfsSamplingStateTask],
            new VisorSetGgfsSamplingStateArg(nid, ggfsName, state)).get

    /**
     * Collect GGFS profiler information.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name.
     * @return GGFS profiler information
     */
    def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]] =
        executeOne(classOf[VisorGgfsProfilerTask], new VisorGgfsProfilerArg(nid, ggfsName))

    /**
     * Clear GGFS profiler logs.
     *
     * @param nid Node Id.
     * @param ggfsName GGFS name.
     * @return Result of logs clearing or `None` if it failed.
     */
    def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)] =
        // The parameters here are name first, then node. The task argument is still built as (nid,
        // ggfsName), so callers must not swap them by analogy with the other methods.
        try {
            // A failure of the blocking get becomes None after logging, so callers see no
            // exception from this method.
            Some(executeOne(classOf[VisorGgfsProfilerClearTask], new VisorGgfsProfilerClearArg(nid, ggfsName)).get)
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to clear GGFS " + ggfsName + " profiler logs on node " + id0(nid), e)

                None
        }

    /**
     * Reset data streamers on specified node.
     *
     * @param nid Node Id.
     * @param streamerName Data streamer name.
     */
    def streamerReset(nid: UUID, streamerName: String): Boolean =
        try {
            // This works like tryExecute but keeps the task's own Boolean. false means either the
            // node's answer or a failure that was logged here.
            executeOne(classOf[VisorStreamerResetTask], new VisorStreamerResetArg(nid, streamerName)).get
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " + streamerId(streamerName) + " on node " + id0(nid), e)

                false
        }

    /**
     * Reset data streamers metrics on specified node.
     *
     * @param nid Node Id.
     * @param streamerName Data streamer name.
     */
    def streamerMetricsReset(nid: UUID, streamerName: String): Boolean =
        try {
            // Same handling as streamerReset: any Exception is logged and turned into false.
            executeOne(classOf[VisorStreamerMetricsResetTask],
                new VisorStreamerMetricsResetArg(nid, streamerName)).get
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " + streamerId(streamerName) + " metrics on node " +
                    id0(nid), e)

                false
        }

    /**
     * Enable/disable task monitoring on nodes.
     *
     * @param nids Node IDs.
     * @param newState `true` to enable and `false` to disable.
     * @return Success or fail.
     */
    def toggleTaskMonitoring(nids: Seq[UUID], newState: Boolean): Boolean =
        // The per-process EVT_LAST_ORDER_KEY goes to every node. Each Visor instance then keeps
        // its own event order on a node and does not disturb another console's order.
        executeMulti(classOf[VisorToggleTaskMonitoringTask],
            new VisorToggleTaskMonitoringArg(nids.toSet, EVT_LAST_ORDER_KEY, newState)
        ).get

    /**
     * Starts sender data center replication for specified cache.
     *
     * @param nid Node Id.
     * @param cacheName Cache name.
     * @param resume Flag defining whether to start or resume.
     */
    def drSenderCacheChangeReplicationState(nid: UUID, cacheName: String, resume: Boolean): GridDrStatus =
        // This blocks, and the node's replication status is returned as it is.
        executeOne(classOf[VisorDrSenderCacheChangeReplicationStateTask],
            new VisorDrSenderCacheChangeReplicationStateArg(nid, cacheName, resume)).get

    /**
     * Starts sender data center cache bootstrap process.
     *
     * @param nid Node Id.
     * @param cacheName Cache name.
     * @param dataCenterIds Data center IDs.
     */
    def drSenderCacheBootstrap(nid: UUID, cacheName: String, dataCenterIds: Seq[Byte]) {
        // This blocks until the node's state transfer ends, and its failure is thrown from get.
        executeOne(classOf[VisorDrSenderCacheBootstrapTask],
            new VisorDrSenderCacheBootstrapArg(nid, cacheName, dataCenterIds)).get
    }

    /**
     * Execute task on specified node.
     *
     * @param task Class of task to execute.
     * @param arg Task argument.
     * @return Task future.
     */
    def executeOne[A <: VisorOneNodeArgument, R](task: Class[_ <: VisorOneNodeTask[A, R]], arg: A):
        // Implementations send the task to the node named in arg and return without waiting. The
        // blocking defaults above rely on get to wait.
        VisorFuture[R]

    /**
     * Execute task on specified nodes.
     *
     * @param task Class of task to execute.
     * @param arg Task argument.
     * @return Task future.
     */
    def executeMulti[A <: VisorMultiNodeArgument, R](task: Class[_ <: VisorMultiNodeTask[A, R]], arg: A):
        // Implementations send the task to all nodes named in arg. get gives the combined result.
        VisorFuture[R]

    /**
     * Execute task that not return result.
     *
     * @param task Task class.
     * @param arg Task argument.
     * @param errMsg Error message producer.
     * @return `True` if task executed successfully.
     */
    def tryExecute[A <: VisorOneNodeArgument, T <: VisorOneNodeTask[A, Unit]](task: Class[T], arg: A,
        errMsg: (A, Exception) => String): Boolean = {
        // This is only for tasks with a Unit result. get blocks until the task ends, so reaching
        // true means the remote call finished without an exception.
        try {
            executeOne(task, arg).get

            true
        }
        catch {
            // Only Exception is caught; an Error still propagates. errMsg gets the argument, so
            // the log line can name the node and target without capturing them in a closure.
            case e: Exception =>
                VisorLogger.omg(errMsg(arg, e), e)

                false
        }
    }

    /**
     * Do disconnect from grid.
     */
    def disconnect()
}

/**
 * Both keys are new random UUIDs made once per JVM, when this object is first used. So two Visor
 * processes never share a key, and after a restart the new key cannot find values stored under the
 * old one.
 */
object VisorGuiModelDriver {
    /** Unique key for node-local variable for events last order. */
    final val EVT_LAST_ORDER_KEY = UUID.randomUUID().toString

    /** Unique key for node-local variable for events throttle counter. */
    final val EVT_THROTTLE_CNTR_KEY = UUID.randomUUID().toString
}

/**
 * Exception thrown when node managed by driver was not found.
 *
 * @param msg Error message.
 */
class VisorNodeMissingException(msg: String) extends Exception(msg)

/**
 * Companion object Visor node missing exception.
 */
object VisorNodeMissingException extends Serializable {
    /**
     * Create Visor node missing exception.
     *
     * @param msg Error message.
     */
    def apply(msg: String) = new VisorNodeMissingException(msg)

    /**
     * Create Visor node missing exception.
     *
     * @param nid ID of node that was not found.
     */
    def apply(nid: UUID) = new VisorNodeMissingException(s"Node not found: $nid")
}

/**
 * Exception thrown when driver was disconnected.
 *
 * @param msg Error message.
 */
class VisorDriverDisconnectedException(msg: String) extends Exception(msg)

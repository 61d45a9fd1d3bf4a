/*
 * Implements the GUI model driver against a grid running in the same process, answering queries
 * either from the grid API directly or by sending Visor tasks to chosen nodes. Most operations go
 * through the private execute overloads, which take the target node or node set from the task
 * argument, run the task and wrap the grid future in a VisorInProcFuture. Methods that call get on
 * that future hand back the plain result, and tryExecute turns a Unit task into a Boolean, logging
 * failures. Discovery events reach at most one topology listener, through a local event listener
 * added and removed by the install and uninstall methods. collectAll builds refresh data from
 * remote nodes and appends events collected from the grid.
 */
package org.renvano.visor.gui.model.impl.inproc

import java.util.{Collection => JCollection, Map => JMap, UUID}

import org.renvano.grid._
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.lang.GridTuple3
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.visor
import org.renvano.visor.gui.log.{VisorLogFormatter, VisorLogger}
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.data.{VisorHostImpl, VisorHostInProcImpl, VisorLicenseImpl, VisorNodeImpl}
import org.renvano.visor.gui.model.impl.tasks._
import org.renvano.visor.gui.model.impl.VisorRefreshData

import scala.collection.mutable
import scala.collection.JavaConversions._

import VisorModelUtils._

/**
 * Visor in-process model driver implementation.
 */
class VisorInProcModelDriver(g: Grid) extends VisorGuiModelDriver {
    assert(g != null)

    /**
     * The cast to GridEx gives access to calls used below, such as enableEvents, remoteProjection
     * and latestVersion; construction fails if the grid passed in is not a GridEx.
     */
    private[this] val grid = g.asInstanceOf[GridEx]

    // Runs once, when the driver is built, so the event types in VISOR_TASK_EVTS are switched on
    // before the first collectAll.
    grid.enableEvents(VisorDataCollectorTask.VISOR_TASK_EVTS: _*)

    /** Task execution timeout. */
    private[this] final val TASK_TIMEOUT = 30 * 1000

    /**
     * Marks this driver as an internal, in-process connection, which is also why connectAddress is
     * always None.
     */
    @impl val kind = VisorConnectionKind.INTERNAL

    /**
     * Volatile because install and uninstall write it while discovery events are delivered on grid
     * threads that read it; None means events are received but dropped.
     */
    @volatile private[this] var topologyLsnr: Option[VisorTopologyListener] = None

    /**
     * One shared listener object, so the same instance can be passed to both addLocalEventListener
     * and removeLocalEventListener.
     */
    private[this] val topologyLsnrImpl = new GridLocalEventListener {
        @impl def onEvent(evt: GridEvent) {
            evt match {
                case de: GridDiscoveryEvent =>
                    // Each event type code is mapped to one listener callback, in the same set
                    // that installTopologyListener registers; for example, type 11 becomes
                    // onNodeLeft with the event's node id.
                    de.`type`() match {
                        case 10 =>
                            // The for over an Option calls the listener only when one is
                            // installed, so an event that races with uninstall is simply skipped.
                            for (lsnr <- topologyLsnr)
                                lsnr.onNodeJoin(de.eventNodeId())

                        case 11 =>
                            for (lsnr <- topologyLsnr)
                                lsnr.onNodeLeft(de.eventNodeId())

                        case 12 =>
                            for (lsnr <- topologyLsnr)
                                lsnr.onNodeFailed(de.eventNodeId())

                        case 14 =>
                            for (lsnr <- topologyLsnr)
                                lsnr.onNodeSegmented(de.eventNodeId())

                        case 15 =>
                            for (lsnr <- topologyLsnr)
                                lsnr.onNodeReconnected(de.eventNodeId())

                        case _ => // Ignore.
                    }

                case _ => // Ignore.
            }
        }
    }

    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        // Option guards against null, so passing null leaves no listener set while the grid
        // listener is still registered.
        topologyLsnr = Option(lsnr)

        // Node joined, left, failed, segmented and reconnected events.
        grid.addLocalEventListener(topologyLsnrImpl,
            10, 11, 12, 14, 15
        )
    }

    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        // Clears the listener whatever argument is passed, then stops delivery for the same five
        // event types.
        topologyLsnr = None

        grid.removeLocalEventListener(topologyLsnrImpl,
            10, 11, 12, 14, 15
        )

    }

    /**
     * Wrapped in Option because the configuration path may be null, which connectedTo turns into
     * "not connected".
     */
    @impl def cfgPath = Option(visor.configPath())

    @impl def connectAddress: Option[VisorServerAddress] = None

    @impl def connectedTo: String = cfgPath.getOrElse("not connected")

    /** Grid name. */
    @impl def gridName: Option[String] = Option(grid.name())

    /**
     * Collects refresh data from grid nodes.
     *
     * @param taskMonitoringEnabled `True` when task monitoring should be enabled.
     *
     * @return Collected data.
     */
    @impl def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData = {
        assert(grid != null)

        // The outer try turns any failure into VisorRefreshData.EMPTY, so callers always get a
        // value.
        try {
            val prj = grid.remoteProjection()

            // With no remote nodes no task is sent, and only events collected from the grid are
            // returned.
            if (prj.isEmpty) {
                val localEvts = collectEvents(grid)

                if (localEvts.isEmpty)
                    // The shared EMPTY instance is returned only when there is nothing to add; a
                    // new instance is built whenever events must be appended, so EMPTY itself is
                    // never changed.
                    VisorRefreshData.EMPTY
                else {
                    val data = new VisorRefreshData()

                    data.events ++= localEvts

                    data
                }
            }
            else {
                val data =
                    try {
                        // Targets every node that nodes reports, the local one included, not only
                        // the remote projection tested above.
                        val nids: Set[UUID] = nodes.map(_.id).toSet

                        // The only call that passes TASK_TIMEOUT; get waits here so the data can
                        // be extended before it is returned.
                        execute(new VisorDataCollectorTask(),
                            new VisorDataCollectorTaskArg(nids, taskMonitoringEnabled), TASK_TIMEOUT).get
                    }
                    catch {
                        // Nodes leaving between the check and the call, or a slow collection, give
                        // a fresh empty result instead of an error, so local events are still
                        // added below.
                        case _: GridEmptyProjectionException =>
                            new VisorRefreshData()
                        
                        case _: GridTaskTimeoutException =>
                            new VisorRefreshData()
                    }

                // Events are appended after the task result, so they reach the caller even when
                // the task itself produced nothing.
                data.events ++= collectEvents(grid)
                
                data
            }
        }
        catch {
            // An IllegalStateException gives empty data without logging, while any other exception
            // is logged first.
            case ignore: IllegalStateException => VisorRefreshData.EMPTY
            case e: Exception =>
                VisorLogger.omg("Failed to fetch model refresh information.", e)

                VisorRefreshData.EMPTY
        }
    }

    /**
     * Connected only while the grid factory reports STARTED for this grid's name.
     */
    @impl def connected: Boolean = GridFactory.state(grid.name) == GridFactoryState.STARTED

    @impl def visorNode(nid: UUID): Boolean = {
        if (grid == null)
            false
        else {
            val node = grid.node(nid)

            if (node == null)
                false
            else
                // A node counts as a Visor node only when its daemon attribute is the string
                // "true"; a missing node or attribute gives false.
                node.attribute[String]("org.renvano.daemon") == "true"
        }
    }

    @impl def collectConfig(nid: UUID): VisorFuture[VisorNodeConfig] = {
        // The one-node execute is used, so a node id not in the topology gives a failed future
        // instead of a throw.
        val fut = execute(new VisorConfigCollectorTask(), new VisorNodeIdArg(nid))

        // Success is ignored and failure is only logged with the node id; the caller still
        // receives the same future.
        fut.listen(res => () , e =>
            VisorLogger.omg("Failed to fetch configuration for: " + VisorLogFormatter.nodeId(nid), e, nid)
        )

        fut
    }

    @impl def license: VisorLicense = VisorLicenseImpl(grid)

    @impl def nodes: Seq[VisorNode]= {
        // Local to each call, so hosts are rebuilt every time nodes is called and host objects are
        // not shared across calls.
        var hostMap = Map.empty[String, VisorHostImpl]

        grid.nodes().map(node => {
            // Nodes are grouped into hosts by their MAC attribute string; every node must carry
            // it, as the assert demands.
            val macs = node.attribute[String]("org.renvano.macs")

            assert(macs != null)

            // The first node with a given MAC string creates the host, and later ones reuse it;
            // for three nodes where two share a MAC string, two hosts result, one linked to two
            // nodes.
            val host = hostMap.getOrElse(macs, {
                val h = new VisorHostInProcImpl(node)

                hostMap = hostMap + (macs -> h)

                h
            })

            val n = VisorNodeImpl(node, host)

            // Links each node to its host, so a host ends up knowing every node grouped under it.
            host.linkNode(n)

            n
        }).toSeq
    }

    @impl def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]] = {
        assert(licTxt != null)

        // The argument's node id chooses the single node that receives the license text.
        execute(new VisorUpdateLicenseTask(), new VisorLicenseUpdateArg(nid, licTxt))
    }

    @impl def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int) =
        execute(new VisorSearchLogsTask(), new VisorSearchLogsArg(nids.toSet, searchStr, folder, limit))

    @impl def pingNode(nid: UUID): Boolean = grid.pingNode(nid)

    @impl def startNodes(hosts: JCollection[JMap[String, Object]], dflts: JMap[String, Object], restart: Boolean,
        timeout: Int, maxConn: Int): VisorFuture[JCollection[GridTuple3[String, Boolean, String]]] =
        // Node start is delegated to the grid and its future wrapped unchanged, with no task
        // involved.
        new VisorInProcFuture(grid.startNodes(hosts, dflts, restart, timeout, maxConn))

    /**
     * An empty id list skips the grid call entirely; restartNodes below follows the same rule.
     */
    @impl def stopNodes(nids: Seq[UUID]) { if (nids.nonEmpty) grid.stopNodes(nids) }

    @impl def restartNodes(nids: Seq[UUID]) { if (nids.nonEmpty) grid.restartNodes(nids) }

    @impl def neighbors: Seq[VisorNode] = {
        // Neighbors come from the local node, then are matched by id against the rebuilt node
        // list, so a neighbor missing from nodes is dropped.
        val gridNeighbors = grid.localNode.neighbors.map(_.id)

        nodes.filter(node => gridNeighbors.contains(node.id))
    }

    /**
     * Runs on every listed node; the result comes from get rather than being returned as a future.
     */
    @impl def runGc(nids: Seq[UUID]) = execute(new VisorRunGcTask(), new VisorNodeIdsArg(nids.toSet)).get

    @impl def dumpThreads(nid: UUID) = execute(new VisorDumpThreadTask(), new VisorNodeIdArg(nid)).get

    @impl def latestVersion: String = grid.latestVersion

    /**
     * The target nodes are the map's keys, and the whole map goes along so each node can find its
     * own sessions.
     */
    @impl def cancelTasksSessions(sesByNode: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]) {
        execute(new VisorCancelTaskSessionsTask(),
            new VisorCancelTaskSessionsArg(sesByNode.keySet.toSet, sesByNode)
        ).get
    }

    @impl def loadCachesAsync(nid: UUID, names: Seq[String], ttl: Long, args: Array[Any]) =
        execute(new VisorLoadCachesTask(), new VisorLoadCachesArg(nid, names, ttl, args))

    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]) =
        execute(new VisorPreloadCachesTask(), new VisorPreloadCachesArg(nid, names))

    @impl def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata] =
        execute(new VisorCacheMetadataTask(), new VisorCacheMetadataArg(nid, cache))

    @impl def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)]  = {
        // The same key, local node id plus "_" plus QUERY_NAME, is built in queryFirstPageAsync,
        // so both calls name one query per local node.
        val nodeLclKey = grid.localNode.id() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        execute(new VisorNextFieldsQueryPageTask(), new VisorNextFieldsQueryPageArg(nid, nodeLclKey))
    }

    @impl def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int): VisorFuture[VisorFieldsQueryUtils.CallType] = {
        val nodeLclKey = grid.localNode.id() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        // nids must not be empty, since its head is passed as the node id of the argument and the
        // full list as the nodes to query.
        execute(new VisorFieldsQueryTask(), new VisorFieldsQueryArg(nids.head, nids, nodeLclKey, cache, qryTxt, pageSize))
    }

    @impl def clearCachesAsync(nid: UUID, names: Seq[String]) =
        execute(new VisorClearCachesTask(), new VisorClearCachesArg(nid, names))

    @impl def compactCachesAsync(nid: UUID, names: Seq[String]) =
        execute(new VisorCompactCachesTask(), new VisorCompactCachesArg(nid, names))

    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]) =
        execute(new VisorSwapBackupsCachesTask(), new VisorSwapBackupCachesArg(nid, names))

    /**
     * This method and the file, log and charset methods after it call get and return the task's
     * value, not a future.
     */
    @impl def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)] =
        execute(new VisorLatestTextFilesTask(),
            new VisorLatestTextFilesArg(nid, folder, regex, maxTotalSize)
        ).get

    @impl def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)] =
        execute(new VisorLatestTextFileTask(), new VisorLatestTextFileArg(nid, folder, regex)).get

    @impl def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long, lastMod: Long) =
        execute(new VisorLogTailTask(), new VisorLogTailArg(nid, path, bufSize, charset, markerPos, lastMod)).get

    @impl def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long): VisorFuture[Option[VisorFileBlock]] =
        execute(new VisorReadFileBlockTask(), new VisorReadFileBlockArg(nid, path, netBufSize, pos, len))

    @impl def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)] =
        execute(new VisorFilePropertiesTask(), new VisorFilePropertiesArg(nid, folder, pattern, isRegex)).get

    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        assert(charsetName != null)

        execute(new VisorSupportedCharsetTask(), new VisorSupportedCharsetArg(nid, charsetName)).get
    }

    @impl def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]) =
        // tryExecute returns true when the reset task finishes and false after logging the message
        // built from the argument's node id.
        tryExecute(new VisorGgfsResetMetricsTask(), new VisorGgfsResetMetricsArg(nid, ggfsNames),
            (arg: VisorGgfsResetMetricsArg, e: Exception) =>
                "Failed to reset GGFSs metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    @impl def computeResetMetrics(nid: UUID) =
        tryExecute(new VisorComputeResetMetricsTask(), new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) =>
                "Failed to reset Compute Grid metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    @impl def cacheResetMetrics(nid: UUID, cacheName: String) =
        tryExecute(new VisorCacheResetMetricsTask(),
            new VisorCacheResetMetricsArg(nid, cacheName), (arg: VisorCacheResetMetricsArg, e: Exception) =>
            "Failed to reset Database metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    @impl def ggfsFormat(nid: UUID, ggfsName: String) =
        tryExecute(new VisorGgfsFormatTask(),
            new VisorGgfsFormatArg(nid, ggfsName), (arg: VisorGgfsFormatArg, e: Exception) =>
            "Failed to format GGFS " + arg.ggfsName + " on node " + VisorLogFormatter.nodeId(arg.nodeId))

    @impl def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]] =
        execute(new VisorGgfsProfilerTask(), new VisorGgfsProfilerArg(nid, ggfsName))

    @impl def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)]  = {
        // The result is wrapped in Some on success; any exception is logged with the GGFS name and
        // node id and gives None.
        try
            Some(execute(new VisorGgfsProfilerClearTask(),
                new VisorGgfsProfilerClearArg(nid, ggfsName)).get)
        catch {
            case e: Exception =>
                VisorLogger.omg(
                    "Failed to clear GGFS " + ggfsName + " profiler logs on node " + VisorLogFormatter.nodeId(nid), e)

                None
        }
    }

    @impl def ggfsEnableSampling(nid: UUID, ggfsName: String, state: Boolean) {
        // No try here, so a failure from get reaches the caller as an exception.
        execute(new VisorSetGgfsSamplingStateTask(),
            new VisorSetGgfsSamplingStateArg(nid, ggfsName, state)).get
    }

    @impl def streamerReset(nid: UUID, streamerName: String): Boolean =
        try
            // Returns the task's own Boolean, and false after logging when the task throws.
            execute(new VisorStreamerResetTask(), new VisorStreamerResetArg(nid, streamerName)).get
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " +
                    VisorLogFormatter.streamerId(streamerName) + " on node " + VisorLogFormatter.nodeId(nid), e)

                false
        }

    @impl def streamerMetricsReset(nid: UUID, streamerName: String): Boolean = {
        try
            execute(new VisorStreamerMetricsResetTask(),
                new VisorStreamerMetricsResetArg(nid, streamerName)).get
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " +
                    VisorLogFormatter.streamerId(streamerName) + " metrics on node " +
                    VisorLogFormatter.nodeId(nid), e)

                false
        }
    }

    @impl def mongoMetricsReset(nid: UUID) =
        tryExecute(new VisorMogoMetricsResetTask(), new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) =>
                "Failed to reset Mongo metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    @impl def mongoRanges(nid: UUID): Map[String, Seq[VisorMongoRange]] = {
        try
            // A failure gives an empty map after logging, so callers cannot tell it apart from a
            // node that has no ranges.
            execute(new VisorMongoRangesTask(), new VisorNodeIdArg(nid)).get
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to collect Mongo ranges on node: " + VisorLogFormatter.nodeId(nid), e)

                Map.empty
        }
    }

    @impl def toggleTaskMonitoring(nids: Seq[UUID], newState: Boolean): Boolean =
        // Sent to every listed node together, and the task's Boolean result is returned directly.
        execute(new VisorToggleTaskMonitoringTask(),
            new VisorToggleTaskMonitoringTaskArg(nids.toSet, newState)).get

    /**
     * Disconnecting closes visor itself; this driver holds no connection of its own to release.
     */
    @impl def disconnect() { visor.close() }

    /**
      * Execute task on the node from argument.
      *
      * @param task Task.
      * @param arg Task argument.
      */
    private def execute[T <: VisorOneNodeArgument, R](
        task: VisorOneNodeTask[T, R],
        arg: T
    ): VisorFuture[R] = {
        // Looks the node up by the argument's id before running anything, so an id absent from the
        // topology gives a failed future holding VisorNodeMissingException and no task is sent.
        val node = grid.node(arg.nodeId)

        if (node == null)
            new VisorExceptionFuture(VisorNodeMissingException(arg.nodeId))
        else
            // The task runs through the single node's own execute.
            new VisorInProcFuture(node.execute(task, arg))
    }

    /**
     * Execute task on the nodes from argument.
     *
     * @param task Task.
     * @param arg Task argument.
     */
    private def execute[T <: VisorMultiNodeArgument, R](
        task: VisorMultiNodeTask[T, R],
        arg: T): VisorFuture[R] = {
        // A projection over the argument's node ids carries the task; no check is made here that
        // the ids are still in the topology.
        new VisorInProcFuture(
            grid.projectionForNodeIds(arg.nodeIds).execute(task, arg)
        )
    }

    /**
     * Execute task on the nodes from argument with given timeout.
     *
     * @param task Task.
     * @param arg Task argument.
     * @param timeout Timeout.
     */
    private def execute[T <: VisorMultiNodeArgument, R](
        task: VisorMultiNodeTask[T, R],
        arg: T,
        timeout: Long): VisorFuture[R] = {
        // Same as the two-argument overload, with the timeout passed on to the projection's
        // execute.
        new VisorInProcFuture(
            grid.projectionForNodeIds(arg.nodeIds).execute(task, arg, timeout)
        )
    }
    
    /**
     * Try to execute task.
     *
     * @param task Task.
     * @param arg Task argument.
     * @param errMsg Builds the error message to log on failure.
     */
    private def tryExecute[T <: VisorOneNodeArgument](task: VisorOneNodeTask[T, Unit], arg: T,
        errMsg: (T, Exception) => String): Boolean = {
        // Exceptions from execute or get are caught, so a caller only ever sees true or false.
        try {
            execute(task, arg).get

            true
        }
        catch {
            case e: Exception =>
                // The message is built from the argument and the exception, letting each caller
                // name its own node, cache or file system in the log line.
                VisorLogger.omg(errMsg(arg, e), e)

                false
        }
    }
}

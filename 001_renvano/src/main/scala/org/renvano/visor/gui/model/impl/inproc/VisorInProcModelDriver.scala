/*
 * Serves the GUI model from a grid node that runs in the same process, so every model query
 * becomes a direct call on that local grid instance. Most methods build a task argument and pass
 * it to one of the private execute overloads, which send the task to a single node or to a
 * projection of nodes and wrap the result in a VisorFuture. Some methods return that future as is,
 * some block on get and let errors propagate, and tryExecute and the try blocks turn failures into
 * a logged false, None or empty value. Topology changes arrive through one local event listener
 * that forwards to whichever VisorTopologyListener is currently installed.
 */
package org.renvano.visor.gui.model.impl.inproc

import org.renvano.grid._
import java.util.{Collection => JavaCollection, Map => JavaMap, UUID}
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.impl._
import scala.collection.JavaConversions._
import org.renvano.visor.gui.model.impl.tasks._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.data.{VisorHostImpl, VisorHostInProcImpl, VisorLicenseImpl, VisorNodeImpl}
import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.lang.GridTuple3
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.scalar.scalar._
import scala.collection.mutable
import org.renvano.visor.visor
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.log.VisorLogFormatter._
import org.renvano.grid.util.scala.impl

import VisorFieldsQueryUtils._

/**
 * In-proc model provider.
 *
 * @param grid Local in-proc node.
 */
class VisorInProcModelDriver(grid: Grid) extends VisorGuiModelDriver {
    assert(grid != null)

    /**
     * Thirty seconds in milliseconds (30 * 1000 = 30000), passed only to the timed execute
     * overload used by collectAll.
     */
    private[this] final val TASK_TIMEOUT = 30 * 1000

    // Runs once at construction, so the events that VisorDataCollectorTask relies on are recorded
    // before the first collectAll.
    grid.asInstanceOf[GridEx].enableEvents(VisorDataCollectorTask.VISOR_TASK_EVTS: _*)

    @impl val kind = VisorConnectionKind.INTERNAL

    /**
     * Holds at most one listener. It is volatile because the GUI thread writes it while grid event
     * threads read it in onEvent.
     */
    @volatile private[this] var topologyLsnr: Option[VisorTopologyListener] = None

    /**
     * Created once and reused, so the same instance is passed to both add and remove and
     * unregistering matches the registration.
     */
    private[this] val topologyLsnrImpl = new GridLocalEventListener {
        @impl def onEvent(evt: GridEvent) {
            evt match {
                case de: GridDiscoveryEvent =>
                    // Each handled type code goes to exactly one callback with the event's node
                    // ID; codes outside this set are ignored. Nothing is sent while topologyLsnr
                    // is None.
                    de.`type`() match {
                        case 10 => topologyLsnr.foreach(_.onNodeJoin(de.eventNodeId()))
                        case 11 => topologyLsnr.foreach(_.onNodeLeft(de.eventNodeId()))
                        case 12 => topologyLsnr.foreach(_.onNodeFailed(de.eventNodeId()))
                        case 14 => topologyLsnr.foreach(_.onNodeSegmented(de.eventNodeId()))
                        case 15 => topologyLsnr.foreach(_.onNodeReconnected(de.eventNodeId()))

                        case _ => // No-op.
                    }

                case _ => // No-op.
            }
        }
    }

    /**
     * @param lsnr Topology change listener.
     */
    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        // A second install replaces the previous listener, because only one reference is kept.
        topologyLsnr = Option(lsnr)

        // Node joined, left, failed, segmented and reconnected events.
        grid.addLocalEventListener(topologyLsnrImpl, 10, 11, 12, 14, 15)
    }

    /**
     * @param lsnr Topology change listener.
     */
    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        // Clears whatever listener is installed, even if it differs from lsnr, then stops event
        // delivery for the same five codes used at install.
        topologyLsnr = None

        grid.removeLocalEventListener(topologyLsnrImpl, 10, 11, 12, 14, 15)
    }

    @impl def cfgPath: Option[String] = Option(visor.configPath())

    @impl def connectAddress: Option[VisorServerAddress] = None

    /**
     * Reports the configuration path, or the fixed text when visor has no path.
     */
    @impl def connectedTo: String = cfgPath.getOrElse("not connected")

    @impl def gridName: Option[String] = Option(grid.name)

    /**
     * Builds one refresh snapshot. Failures never reach the caller: an IllegalStateException
     * yields EMPTY quietly, and any other exception is logged first.
     */
    @impl def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData = {
        assert(grid != null)

        try {
            val prj = grid.remoteProjection()

            // With no remote nodes, only locally recorded events are returned. A fresh instance is
            // created so that events are never appended to the shared EMPTY value.
            if (prj.isEmpty) {
                val evts = VisorModelUtils.collectEvents(grid)

                if (evts.isEmpty)
                    VisorRefreshData.EMPTY
                else {
                    val data = new VisorRefreshData()

                    data.events ++= evts

                    data
                }
            }
            else {
                // Targets every node currently in the topology, the local one included, because
                // nodes reads grid.nodes().
                val nids = nodes.map(_.id).toSet

                val taskArg = new VisorDataCollectorTaskArg(nids, taskMonitoringEnabled)

                // Blocks for up to TASK_TIMEOUT. An empty projection or a timeout falls back to
                // empty data, so local events are still reported.
                val data = try
                     execute(new VisorDataCollectorTask(), taskArg, TASK_TIMEOUT).get
                catch {
                    // Cluster is empty or does not have matching nodes.
                    case ignore @ (_: GridEmptyProjectionException | _: GridTaskTimeoutException) => new VisorRefreshData()
                }

                data.events ++= VisorModelUtils.collectEvents(grid)

                data
            }
        }
        catch {
            case ignored: IllegalStateException => VisorRefreshData.EMPTY

            case e: Exception =>
                VisorLogger.omg("Failed to fetch model refresh information.", e)

                VisorRefreshData.EMPTY
        }
    }

    /**
     * True only while the factory reports STARTED for this grid's name.
     */
    @impl def connected = GridFactory.state(grid.name()) == GridFactoryState.STARTED

    /**
     * @param nid Node ID.
     * @return `True` if node is Visor daemon node.
     */
    @impl def visorNode(nid: UUID): Boolean = {
        if (grid == null)
            false
        else {
            val node = grid.node(nid)

            if (node == null)
                false
            else
                // The attribute is compared with the string "true" by equality, so a missing
                // attribute gives false.
                node.attribute[AnyRef]("org.renvano.daemon") == "true"
        }
    }

    /**
     * @param nid Node ID.
     * @return Future with configuration of the specified node.
     */
    @impl def collectConfig(nid: UUID) = {
        // The failure is logged through a listener while the same future goes back to the caller,
        // who still sees the error.
        val fut = execute(new VisorConfigCollectorTask(), new VisorNodeIdArg(nid))

        fut.listen(
            _ => (),
            (e: Exception) => {
                VisorLogger.omg("Failed to fetch configuration for: " + nodeId(nid), e, nid)
            }
        )

        fut
    }

    @impl def license: VisorLicense = {
        new VisorLicenseImpl(grid.license())
    }

    /**
     * Gets list of online topology nodes.
     */
    @impl def nodes: Seq[VisorNode] = {
        // Groups nodes by their macs attribute, so nodes with equal values share one host object.
        // For example, nodes n1 and n2 with macs "A" and n3 with "B" give two hosts, with host "A"
        // linked to both n1 and n2.
        var hostMap = Map.empty[String, VisorHostImpl]

        grid.nodes().map(node => {
            val macs = node.attribute[String]("org.renvano.macs")

            // Every node is expected to publish this attribute, because it is the grouping key.
            assert(macs != null)

            val host = hostMap.getOrElse(macs, {
                val h = new VisorHostInProcImpl(node)

                hostMap += macs -> h

                h
            })

            val n = VisorNodeImpl(node, host)

            // Links the node to its host, which may already hold nodes from earlier iterations.
            host.linkNode(n)

            n
        }).toSeq
    }

    /**
     * @param nid Node ID.
     * @param licTxt License content.
     */
    @impl def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]] = {
        assert(licTxt != null)

        execute(new VisorUpdateLicenseTask(), new VisorLicenseUpdateArg(nid, licTxt))
    }

    @impl def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int) = {
        execute(new VisorSearchLogsTask(), new VisorSearchLogsArg(nids.toSet, searchStr, folder, limit))
    }

    /**
     * @param nid Node ID.
     */
    @impl def pingNode(nid: UUID): Boolean = {
        grid.pingNode(nid)
    }

    /**
     * @param hosts Hosts to look at.
     * @param dflts Default values.
     * @param restart Whether to stop existing.
     * @param timeout Timeout.
     * @param maxConn Max connections.
     */
    @impl def startNodes(
        hosts: JavaCollection[JavaMap[String, Object]],
        dflts: JavaMap[String, Object],
        restart: Boolean,
        timeout: Int,
        maxConn: Int
    ): VisorFuture[JavaCollection[GridTuple3[String, java.lang.Boolean, String]]] =
        new VisorInProcFuture(grid.startNodes(hosts, dflts, restart, timeout, maxConn))

    /**
     * @param nids Node IDs.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        // An empty list returns without calling the grid.
        if (!nids.isEmpty)
            grid.stopNodes(nids)
    }

    /**
     * @param nids Node IDs.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        if (!nids.isEmpty)
            grid.restartNodes(nids)
    }

    @impl def neighbors: Seq[VisorNode] = {
        // Collects the IDs of the local node's neighbors, then keeps the freshly built VisorNode
        // entries whose ID is among them.
        val gridNeighbors = grid.localNode().neighbors().map(_.id())

        nodes.filter((node: VisorNode) => gridNeighbors.contains(node.id))
    }

    /**
     * @param nids Node IDs call on.
     */
    @impl def runGc(nids: Seq[UUID]): Map[UUID, (Long, Long)] = {
        // Blocks until the task completes, and any task failure propagates to the caller. runGc,
        // dumpThreads, cancelTasksSessions and the other direct get calls behave the same way.
        execute(new VisorRunGcTask(), new VisorNodeIdsArg(nids.toSet)).get
    }

    /**
     * @param nid Node ID.
     */
    @impl def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long]) = {
        execute(new VisorDumpThreadTask(), new VisorNodeIdArg(nid)).get
    }

    @impl def latestVersion: String = grid.latestVersion

    /**
     * @param sesByNode Sessions to cancel.
     */
    @impl def cancelTasksSessions(sesByNode: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]) {
        // The key set of sesByNode selects the target nodes, and the full map goes along so each
        // node can find its own sessions.
        val taskArg = new VisorCancelTaskSessionsArg(sesByNode.keySet.toSet, sesByNode)

        execute(new VisorCancelTaskSessionsTask(), taskArg).get
    }

    /**
     * @param nid Node ID.
     * @param names Cache names to load.
     * @param ttl Load entries time to live.
     * @param args User arguments.
     * @return Future for entries count loaded from underlying persistent storage.
     */
    @impl def loadCachesAsync(
        nid: UUID,
        names: Seq[String],
        ttl: Long,
        args: Array[Any]): VisorFuture[Map[String, Int]] = {
        execute(new VisorLoadCachesTask(), new VisorLoadCachesArg(nid, names, ttl, args))
    }

    /**
     * @param nid Node ID.
     * @param names Cache names to preload.
     */
    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]) = {
        execute(new VisorPreloadCachesTask(), new VisorPreloadCachesArg(nid, names))
    }

    /**
     * Gets cache metadata asynchronously.
     *
     * @param nid Node ID.
     * @param cache Cache name.
     * @return Future with cache metadata.
     */
    @impl def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata] = {
        execute(new VisorCacheMetadataTask(), new VisorCacheMetadataArg(nid, cache))
    }

    /**
     * @param nid Node ID.
     * @return Future with next query page.
     */
    @impl def queryNextPageAsync(
        nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)] = {
        // The key is the local node ID, an underscore and QUERY_NAME. It must match the key built
        // in queryFirstPageAsync so the next page finds the query started there.
        val nodeLclKey = grid.localNode().id() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        execute(new VisorNextFieldsQueryPageTask(), new VisorNextFieldsQueryPageArg(nid, nodeLclKey))
    }

    /**
     * @param nids Node IDs.
     * @param cache Cache name.
     * @param qryTxt Query text.
     * @param pageSize Page size.
     * @return Query future.
     */
    @impl def queryFirstPageAsync(
        nids: Seq[UUID],
        cache: String,
        qryTxt: String,
        pageSize: Int): VisorFuture[CallType] = {
        val nodeLclKey = grid.localNode().id() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        // The first element of nids is the argument's node ID, so nids must not be empty; head on
        // an empty Seq throws NoSuchElementException.
        execute(
            new VisorFieldsQueryTask(),
            new VisorFieldsQueryArg(nids.head, nids, nodeLclKey, cache, qryTxt, pageSize)
        )
    }

    /**
     * Clear the cache with specified names.
     *
     * @param nid Node ID.
     * @param names Cache names to clear.
     * @return Future with cleared caches: (name, (entries before clear, entries after clear)).
     */
    @impl def clearCachesAsync(nid: UUID, names: Seq[String]) = {
        execute(new VisorClearCachesTask(), new VisorClearCachesArg(nid, names))
    }

    /**
     * Compact the cache with specified names.
     *
     * @param nid Node ID.
     * @param names Cache names to compact.
     * @return Future with result for each cache.
     */
    @impl def compactCachesAsync(nid: UUID, names: Seq[String]) =
        execute(new VisorCompactCachesTask(), new VisorCompactCachesArg(nid, names))

    /**
     * Swap backup cache with specified names.
     *
     * @param nid Node ID.
     * @param names Cache names to swap.
     * @return Future with result for each cache.
     */
    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]) =
        execute(new VisorSwapBackupsCachesTask(), new VisorSwapBackupCachesArg(nid, names))

    @impl def latestTextFiles(
        nid: UUID,
        folder: String,
        regex: String,
        maxTotalSize: Long
    ): Seq[(String, Long)] =
        execute(
            new VisorLatestTextFilesTask(),
            new VisorLatestTextFilesArg(nid, folder, regex, maxTotalSize)
        ).get

    @impl def latestTextFile(
        nid: UUID,
        folder: String,
        regex: String
    ): Option[(String, Long)] = execute(new VisorLatestTextFileTask(),
        new VisorLatestTextFileArg(nid, folder, regex)).get

    @impl def logTail(
        nid: UUID,
        path: String,
        bufSize: Int,
        charset: String,
        markerPos: Long,
        lastMod: Long
    ): Option[VisorFileBlock] = execute(
        new VisorLogTailTask(),
        new VisorLogTailArg(nid, path, bufSize, charset, markerPos, lastMod)
    ).get

    @impl def readFileBlock(
        nid: UUID,
        path: String,
        netBufSize: Int,
        pos: Long,
        len: Long
    ): VisorFuture[Option[VisorFileBlock]] =
        execute(new VisorReadFileBlockTask(), new VisorReadFileBlockArg(nid, path, netBufSize, pos, len))

    @impl def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)] =
        execute(new VisorFilePropertiesTask(), new VisorFilePropertiesArg(nid, folder, pattern, isRegex)).get

    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        assert(charsetName != null)

        execute(new VisorSupportedCharsetTask(), new VisorSupportedCharsetArg(nid, charsetName)).get
    }

    @impl def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]) =
        // Each tryExecute message function receives the argument, so the node ID in the log text
        // comes from the argument actually sent.
        tryExecute(new VisorGgfsResetMetricsTask(), new VisorGgfsResetMetricsArg(nid, ggfsNames),
            (arg: VisorGgfsResetMetricsArg, e: Exception) => "Failed to reset GGFSs metrics on node " + nodeId(arg.nodeId)
        )

    @impl def computeResetMetrics(nid: UUID) =
        tryExecute(new VisorComputeResetMetricsTask(), new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) => "Failed to reset Compute Grid metrics on node " + nodeId(arg.nodeId)
        )

    @impl def cacheResetMetrics(nid: UUID, cacheName: String) = {
        tryExecute(new VisorCacheResetMetricsTask(), new VisorCacheResetMetricsArg(nid, cacheName),
            (arg: VisorCacheResetMetricsArg, e: Exception) => "Failed to reset Database metrics on node " + nodeId(arg.nodeId)
        )
    }

    @impl def ggfsFormat(nid: UUID, ggfsName: String) = {
        tryExecute(new VisorGgfsFormatTask(), new VisorGgfsFormatArg(nid, ggfsName),
            (arg: VisorGgfsFormatArg, e: Exception) =>
                "Failed to format GGFS " + arg.ggfsName + " on node " + nodeId(arg.nodeId)
        )
    }

    @impl def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]] = {
        execute(new VisorGgfsProfilerTask(), new VisorGgfsProfilerArg(nid, ggfsName))
    }

    /**
     * The parameter order is name then node ID, the reverse of the neighboring methods. Returns
     * Some(result), or None after logging on any failure.
     */
    @impl def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)] =
        try {
            Some(execute(new VisorGgfsProfilerClearTask(), new VisorGgfsProfilerClearArg(nid, ggfsName)).get)
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to clear GGFS " + ggfsName + " profiler logs on node " + nodeId(nid), e)

                None
        }

    @impl def ggfsEnableSampling(nid: UUID, ggfsName: String, state: Boolean) {
        execute(new VisorSetGgfsSamplingStateTask(), new VisorSetGgfsSamplingStateArg(nid, ggfsName, state)).get
    }

    /**
     * Returns the task result, or false after logging if the task fails or the node is missing.
     */
    @impl def streamerReset(nid: UUID, streamerName: String) = {
        try
            execute(new VisorStreamerResetTask(), new VisorStreamerResetArg(nid, streamerName)).get
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " + streamerId(streamerName) + " on node " +
                    nodeId(nid), e)

                false
        }
    }

    @impl def streamerMetricsReset(nid: UUID, streamerName: String) =
        try
            execute(new VisorStreamerMetricsResetTask(), new VisorStreamerMetricsResetArg(nid, streamerName)).get
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " + streamerId(streamerName) + " metrics on node " +
                    nodeId(nid), e)

                false
        }

    /**
     * Reset Mongo metrics.
     *
     * @param nid Node ID.
     * @return `True` on success `false` otherwise.
     */
    @impl def mongoMetricsReset(nid: UUID) =
        // Yields true when the task completes and false after logging otherwise.
        tryExecute(new VisorMogoMetricsResetTask(), new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) => "Failed to reset Mongo metrics on node " + nodeId(arg.nodeId))

    /**
     * Collect ranges.
     * @param nid Node ID.
     * @return Collection of collected ranges.
     */
    @impl def mongoRanges(nid: UUID): Map[String, Seq[VisorMongoRange]] = {
        // A failure is logged and becomes an empty map, so callers cannot tell it apart from a
        // node with no ranges.
        try
            execute(new VisorMongoRangesTask(), new VisorNodeIdArg(nid)).get
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to collect Mongo ranges on node: " + nodeId(nid), e)

                Map.empty
        }
    }

    @impl def toggleTaskMonitoring(nids: Seq[UUID], newState: Boolean) = {
        execute(new VisorToggleTaskMonitoringTask(), new VisorToggleTaskMonitoringTaskArg(nids.toSet, newState)).get
    }

    /**
     * Disconnect from Visor.
     */
    @impl def disconnect() {
        // Closes visor itself rather than this driver, because the grid runs in the same process.
        visor.close()
    }

    /**
     * Execute task on node.
     *
     * @param task Task to execute.
     * @param arg Task argument.
     * @return Task future.
     */
    private def execute[T <: VisorOneNodeArgument, R](
        task: VisorOneNodeTask[T, R],
        arg: T
    ): VisorFuture[R] = {
        // Resolves the node from the local topology. A node that has left gives a future already
        // failed with VisorNodeMissingException, so a later get throws that exception.
        val node = grid.node(arg.nodeId)

        if (node != null)
            new VisorInProcFuture(node.execute(task, arg))
        else
            new VisorExceptionFuture(VisorNodeMissingException(arg.nodeId))
    }

    /**
     * Execute task on nodes.
     *
     * @param task Task to execute.
     * @param arg Task argument.
     * @return Task future.
     */
    private def execute[T <: VisorMultiNodeArgument, R](
        task: VisorMultiNodeTask[T, R],
        arg: T
    ): VisorFuture[R] = new VisorInProcFuture(
        grid.projectionForNodeIds(arg.nodeIds).execute(task, arg)
    )

    /**
     * Execute task on nodes.
     *
     * @param task Task to execute.
     * @param arg Task argument.
     * @param timeout Task timeout.
     * @return Task future.
     */
    private def execute[T <: VisorMultiNodeArgument, R](
        task: VisorMultiNodeTask[T, R],
        arg: T,
        timeout: Long
    ): VisorFuture[R] = new VisorInProcFuture(
        grid.projectionForNodeIds(arg.nodeIds).execute(task, arg, timeout)
    )

    /**
     * Try to execute task on node and log any errors.
     *
     * @param task Task to execute.
     * @param arg Task argument.
     * @param errMsg Error message on execution failure.
     * @return `True` on success, `false` otherwise.
     */
    private def tryExecute[T <: VisorOneNodeArgument](
        task: VisorOneNodeTask[T, Unit],
        arg: T,
        errMsg: (T, Exception) => String
    ) = {
        // Blocks on get, so the error message function runs only when execution fails. Any
        // Exception, including a missing node, becomes a logged false.
        try {
            execute(task, arg).get

            true
        }
        catch {
            case e: Exception =>
                VisorLogger.omg(errMsg(arg, e), e)

                false
        }
    }
}

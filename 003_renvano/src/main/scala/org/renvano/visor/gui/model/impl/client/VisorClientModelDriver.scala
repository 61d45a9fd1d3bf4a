/*
 * Acts as the GUI model's driver for a grid reached through a remote GridClient, turning each
 * model request into a named Visor task run on the grid. Requests go through the two `execute`
 * overloads, which check that target nodes are in the client's topology and send the task through
 * a projection of command nodes, returning a future; the synchronous methods block on `get`.
 * Client topology events are forwarded to one installable listener. Remote node starts are built
 * as per-host job queues, drained by worker threads into a `VisorCompoundFuture`. The task classes
 * at the bottom run on grid nodes.
 */
package org.renvano.visor.gui.model.impl.client

import org.renvano.client._
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridTuple3
import org.renvano.grid.util.nodestart.{GridNodeCallable, GridNodeStartUtils, GridRemoteStartSpecification}
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.{kernal, _}
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.impl._
import org.renvano.visor.gui.model.data._
import org.renvano.visor.gui.model.impl.data.{VisorHostImpl, VisorHostClientImpl, VisorLicenseImpl, VisorNodeImpl}
import kernal.GridEx
import org.renvano.visor.gui.log.VisorLogFormatter
import org.renvano.visor.gui.VisorGuiUtils
import scala.collection.JavaConversions._
import org.renvano.visor.gui.model.impl.tasks._
import java.util.{Collection => JavaCollection, Collections, List => JavaList, Map => JavaMap, UUID}
import scala.collection.mutable
import org.renvano.grid.util.scala.impl
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import java.net.{UnknownHostException, InetAddress}
import org.renvano.visor.gui.log.VisorLogger

/**
 * Visor client model driver.
 *
 * @param connAddr Server address.
 * @param client Grid client connected.
 */
class VisorClientModelDriver(
    connAddr: VisorServerAddress,
    client: GridClient) extends VisorGuiModelDriver {
    // Both constructor arguments must be non-null: every remote call goes through `client`, and
    // `connectAddress` and `connectedTo` are built from `connAddr`.
    assert(connAddr != null)
    assert(client != null)

    /** Connection kind. */
    @impl val kind = VisorConnectionKind.EXTERNAL

    /** Topology listener. */
    @volatile private[this] var topologyLsnr: Option[VisorTopologyListener] = None

    /** Topology listener implementation. */
    private[this] val topologyLsnrImpl = new GridClientTopologyListener{
        // The client's callbacks are forwarded by node id to whichever listener is held at that
        // moment; with `None` held, the event is dropped. The field is volatile so callback
        // threads see the latest install or uninstall.
        override def onNodeAdded(node: GridClientNode) = {
            topologyLsnr foreach(_.onNodeJoin(node.nodeId))
        }

        override def onNodeRemoved(node: GridClientNode) = {
            topologyLsnr foreach(_.onNodeLeft(node.nodeId))
        }
    }

    /**
     * Only one listener is held, so installing another replaces the previous one; the client is
     * always given the same adapter object, never `lsnr` itself.
     */
    @impl def installTopologyListener(lsnr: VisorTopologyListener) = {
        topologyLsnr = Option(lsnr)

        client.addTopologyListener(topologyLsnrImpl)
    }

    /**
     * The argument is not compared with the held listener: whatever is held is cleared and the
     * adapter is unregistered.
     */
    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) = {
        topologyLsnr = None

        client.removeTopologyListener(topologyLsnrImpl)
    }

    /** Connect address. */
    @impl val connectAddress = Some(connAddr)

    /** */
    @impl def cfgPath: Option[String] = None

    /** */
    @impl def connectedTo = connAddr.toString

    /** Grid name. */
    @volatile private var gridNameVal: Option[String] = None

    /** */
    @impl def gridName: Option[String] = {
        // A cached name is returned at once. Otherwise the first command node runs
        // `VisorGridNameTask` and this call blocks on the result, which is then cached. With no
        // nodes it returns `None` without caching, so a later call tries again; an exception from
        // `get` reaches the caller and nothing is cached.
        if (gridNameVal.nonEmpty)
            gridNameVal
        else {
            val node = commandNodes().headOption match {
                case Some(node) => node
                case None => return None
            }

            gridNameVal = Some(execute(node.nodeId, classOf[VisorGridNameTask], new VisorNodeIdArg(node.nodeId)).get)

            gridNameVal
        }
    }

    /** */
    @impl def connected = client.connected

    /** */
    @impl def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData = {
        try {
            // Every node currently in the topology is targeted, and the call blocks until the
            // collector task returns. Any exception, including one raised while building the node
            // list or waiting, is logged and turned into `VisorRefreshData.EMPTY`, so callers
            // never see a failure here.
            val nids = nodes.map(_.id).toSet

            val data = execute(nids, classOf[VisorDataCollectorTask],
                new VisorDataCollectorTaskArg(nids, taskMonitoringEnabled)).get

            // Each collected GGFS entry is given the host of the server address this driver
            // connected to. `connectAddress` is always `Some`, so this runs for every entry.
            for ((id, ggfss) <- data.ggfss) {
                ggfss.foreach(ggfs => {
                    connectAddress.map(_.host).foreach(ggfs.connectionHost)
                })
            }

            data
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to fetch model refresh information.", e)

                VisorRefreshData.EMPTY
        }
    }

    /** */
    @impl def collectConfig(nid: UUID) = {
        // Returns the future without waiting, unlike most single-node getters here.
        execute(nid, classOf[VisorConfigCollectorTask], new VisorNodeIdArg(nid))
    }

    /** */
    @impl def visorNode(nid: UUID) = {
        // Always `false` for this client-based driver, whatever the id.
        false
    }

    /** */
    @impl def license: VisorLicense = {
        // The license is read from the first command node. With no nodes it logs and returns
        // `null`, so callers must check for it; failures raised by `get` propagate.
        val node = commandNodes().headOption match {
            case Some(node) => node
            case None =>
                VisorLogger.wtf("Failed to collect license: remote client node not found")

                return null
        }

        execute(node.nodeId, classOf[VisorLicenseCollectorTask], new VisorNodeIdArg(node.nodeId)).get
    }

    /** */
    @impl def nodes: Seq[VisorNode] = {
        // Hosts are rebuilt on each call and keyed by the node's "org.renvano.macs" attribute
        // string. Nodes with equal strings share one `VisorHostClientImpl`, built from the first
        // such node, and each node is linked to its host. Example: nodes with macs A, A, B give
        // two hosts, the first linked to two nodes. A disconnected client yields an empty
        // sequence.
        var hosts = Map.empty[String, VisorHostImpl]

        try {
            client.compute().nodes().map(node => {
                val macs = node.attribute[String]("org.renvano.macs")

                assert(macs != null)

                val host = hosts.getOrElse(macs, {
                    val host = new VisorHostClientImpl(node)

                    hosts += macs -> host

                    host
                })

                val n = VisorNodeImpl(node, host)

                host.linkNode(n)

                n
            }).toSeq
        }
        catch {
            case e: GridClientDisconnectedException => Seq.empty[VisorNode]
        }
    }

    /** */
    @impl def uploadLicenseAsync(nid: UUID, licTxt: String): VisorFuture[Either[GridLicenseException, UUID]] = {
        // License text must be non-null; the future carries either the license error or a UUID
        // from the task.
        assert(licTxt != null)

        execute(nid, classOf[VisorUpdateLicenseTask], new VisorLicenseUpdateArg(nid, licTxt))
    }

    /** */
    @impl def searchLogs(nids: Seq[UUID], searchStr: String, folder: String, limit: Int): VisorFuture[JavaCollection[Seq[VisorLogSearchResult]]] = {
        // Duplicate ids collapse into one set, which is both the execution target and part of the
        // task argument.
        val nidsSet = nids.toSet

        execute(nids.toSet, classOf[VisorSearchLogsTask], new VisorSearchLogsArg(nidsSet, searchStr, folder, limit))
    }

    /** */
    @impl def pingNode(nid: UUID): Boolean = {
        // The first command node is passed as the node that does the pinging, while `execute`
        // checks that `nid` exists. No command node, a missing node or a client error while
        // waiting all give `false`; any other exception propagates.
        try {
            val commandNode = commandNodes().headOption match {
                case Some(node) => node
                case None => return false
            }

            execute(nid, classOf[VisorPingTask], new VisorPingTaskArg(commandNode.nodeId, nid)).get
        }
        catch {
            case ignored @ (_: VisorNodeMissingException | _: GridClientException)=> false
        }
    }

    /** */
    @impl def startNodes(
        hosts: JavaCollection[JavaMap[String, Object]],
        dflts: JavaMap[String, Object],
        restart: Boolean,
        timeout: Int,
        maxConn: Int
    ): VisorFuture[JavaCollection[GridTuple3[String, java.lang.Boolean, String]]] = {
        // Specifications are grouped per host, and each host gets its own job queue from
        // `hostRuns`. An unresolvable host name throws from this call, and on restart existing
        // nodes are stopped while the queues are built, before any job starts.
        val startJobs = GridNodeStartUtils.specifications(hosts, dflts).map(hostRuns(restart, timeout))

        // With no jobs at all, an already completed empty result is returned, so the compound
        // future below is never created with a count of zero.
        if (startJobs.forall(queue => queue.isEmpty)) {
            new VisorSuccessFuture[JavaCollection[GridTuple3[String, java.lang.Boolean, String]]](Collections.emptyList())
        }
        else {
            // The future completes after exactly the total number of queued jobs has reported.
            // Example: two hosts with 3 and 2 jobs give a count of 5.
            val fut = new VisorCompoundFuture[GridTuple3[String, java.lang.Boolean, String]](startJobs.foldLeft(0)(_ + _.size()))

            // Each host gets `maxConn` worker threads, which share that host's queue. Because
            // `poll` on the concurrent queue hands each job to one worker only, no job runs twice.
            // Example: maxConn 2 and two hosts start 4 workers. With `maxConn` below 1, no worker
            // starts.
            startJobs.foreach(queue => {
                (1 to maxConn).foreach(connIdx => {
                    VisorGuiUtils.spawn {
                        var next = queue.poll()

                        while (next != null) {
                            // Each job is given the GUI logger before it runs.
                            next.setLogger(VisorLogger)

                            try {
                                // The first job exception fails the whole future, but the workers
                                // keep draining their queues; later results and failures are
                                // ignored by the future.
                                fut.add(next.call())
                            }
                            catch {
                                case e: Exception => fut.fail(e)
                            }

                            next = queue.poll()
                        }
                    }
                })
            })

            fut
        }
    }

    /**
     * Prepares node start jobs for one host, stopping its running nodes first on restart.
     *
     * @param hostSpec Host name and its start specifications.
     * @return Queue of node start jobs.
     */
    private[this] def hostRuns(restart: Boolean, timeout: Int)
        (hostSpec: (String, JavaCollection[GridRemoteStartSpecification])): ConcurrentLinkedQueue[GridNodeCallable] = {
        // The method is curried so `hostRuns(restart, timeout)` can be mapped over the (host name,
        // specifications) pairs.
        val (h, rs) = hostSpec

        // An unknown host name becomes a `GridException` naming the host, ending the whole
        // `startNodes` call.
        val addr =
            try
                InetAddress.getByName(h)
            catch {
                case e: UnknownHostException =>
                    throw new GridException("Invalid host name: " + h, e)
            }

        var startIdx = 1

        // A loopback address means this machine, so its nodes are those whose MACs match a local
        // one. Otherwise the chosen group is the first host group whose first node's
        // "org.renvano.ips" attribute text contains the resolved address. When nothing matches,
        // `startIdx` stays 1.
        val nearNodes =
            if (addr.isLoopbackAddress)
                Some(neighbors)
            else
                neighborhoods.find(nodes => {
                    nodes.headOption match {
                        case Some(n) =>
                            n.attributes
                                .getOrElse("org.renvano.ips", "")
                                .asInstanceOf[String]
                                .contains(addr.getHostAddress)

                        case None =>
                            false
                    }
                })

        nearNodes match {
            case Some(nodes) =>
                 // On restart, the nodes already on the host are stopped and this thread waits for
                 // that before queuing jobs, so the full `spec.nodes` count is started afresh.
                 if (restart && nodes.nonEmpty)
                     stopNodes(nodes.map(_.id))

                 // Without restart, node indices continue after the nodes already found on the host, so spec.nodes
                 // acts as a target total. For example, with 2 nodes found and spec.nodes = 5,
                 // jobs are queued for indices 3 to 5, which is 3 jobs.
                 startIdx = if (restart) 1 else nodes.size + 1

            case None =>
        }

        // A concurrent queue is used because several worker threads poll it at once in
        // `startNodes`.
        val nodeRuns = new ConcurrentLinkedQueue[GridNodeCallable]()

        // Every specification on the host uses the same `startIdx`, and the jobs are identical
        // callables, since the index is only used for counting. When `startIdx` exceeds
        // `spec.nodes`, that specification adds no jobs. Example: restart with spec.nodes = 3
        // queues 3 jobs.
        rs foreach (spec => for (i <- startIdx to spec.nodes) nodeRuns.add(new GridNodeCallable(spec, timeout)))

        nodeRuns
    }

    /** */
    private[this] def neighborhoods: Seq[Seq[VisorNode]] = {
        // One node sequence per distinct host, where hosts come from the MAC grouping in `nodes`.
        nodes.map(_.host).toSet.map((h: VisorHost) => h.nodes).toSeq
    }

    /**
     * Stop nodes.
     *
     * @param nids Nodes ids.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        // Ids not in the current topology are dropped. If none remain, no task is sent; otherwise
        // this blocks until the stop task reports back.
        val nidsSet = nodes.map(_.id).intersect(nids).toSet

        if (nidsSet.nonEmpty)
            execute(nidsSet, classOf[VisorStopNodesTask], new VisorNodeIdsArg(nidsSet)).get
    }

    /**
     * Restart nodes.
     *
     * @param nids Nodes ids.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        // Same filtering as `stopNodes`, and it blocks until the restart task reports back.
        val nidsSet = nodes.map(_.id).intersect(nids).toSet

        if (nidsSet.nonEmpty)
            execute(nidsSet, classOf[VisorRestartNodesTask], new VisorNodeIdsArg(nidsSet)).get
    }

    @impl def neighbors: Seq[VisorNode] = {
        // A node counts as local when its "org.renvano.macs" attribute text contains any MAC of
        // this machine, matched as a substring.
        val macs = U.allLocalMACs()

        nodes.filter(n => macs.exists(m => n.attributes("org.renvano.macs").toString.contains(m)))
    }

    @impl def runGc(nids: Seq[UUID]): scala.collection.immutable.Map[UUID, (Long, Long)] = {
        // Blocks until every node in the set has answered, and returns the task's pair of longs
        // per node id.
        val nidsSet = nids.toSet

        execute(nidsSet, classOf[VisorRunGcTask], new VisorNodeIdsArg(nidsSet)).get
    }

    /**
     * Blocks for the single node's thread infos and the array of longs returned with them.
     */
    @impl def dumpThreads(nid: UUID): (Array[VisorThreadInfo], Array[Long]) =
        execute(nid, classOf[VisorDumpThreadTask], new VisorNodeIdArg(nid)).get

    /** */
    @impl def latestVersion: String = {
        // Returns `null`, not an exception, when the topology has no node to ask.
        val commandNode = commandNodes().headOption match {
            case Some(node) => node
            case None => return null
        }

        execute(commandNode.nodeId, classOf[VisorLatestVersionTask], new VisorNodeIdArg(commandNode.nodeId)).get
    }

    @impl def cancelTasksSessions(sesByNode: mutable.HashMap[UUID, mutable.Set[VisorTaskSession]]) {
        // The nodes targeted are the map keys, and the whole map goes in the argument. The
        // returned future is not awaited, so failures are not reported to the caller.
        val nidsSet = sesByNode.keySet.toSet

        execute(nidsSet, classOf[VisorCancelTaskSessionsTask], new VisorCancelTaskSessionsArg(nidsSet, sesByNode))
    }

    /**
      * @return Cache loading result future.
      */
    @impl def loadCachesAsync(
        nid: UUID,
        names: Seq[String],
        ttl: Long,
        args: Array[Any]
    ): VisorFuture[Map[String, Int]] =
        execute(nid, classOf[VisorLoadCachesTask], new VisorLoadCachesArg(nid, names, ttl, args))

    /**
      * @return Cache preloading result future.
      */
    @impl def preloadCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Any] =
        execute(nid, classOf[VisorPreloadCachesTask], new VisorPreloadCachesArg(nid, names))

    @impl def cacheMetadataAsync(nid: UUID, cache: String): VisorFuture[GridCacheMetadata] =
        execute(nid, classOf[VisorCacheMetadataTask], new VisorCacheMetadataArg(nid, cache))

    /**
      * @return Query execution result future.
      */
    @impl def queryFirstPageAsync(nids: Seq[UUID], cache: String, qryTxt: String, pageSize: Int):
    VisorFuture[VisorFieldsQueryUtils.CallType] = {
        // The key is the client id plus a fixed query name; `queryNextPageAsync` builds the same
        // key, which ties its page requests to the query started here. `nids.head` is the
        // executing node, and an empty sequence throws `NoSuchElementException`.
        val nodeLclKey = client.id() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        execute(nids.head, classOf[VisorFieldsQueryTask],
            new VisorFieldsQueryArg(nids.head, nids, nodeLclKey, cache, qryTxt, pageSize))
    }

    /**
      * @return Query execution result future.
      */
    @impl def queryNextPageAsync(nid: UUID): VisorFuture[(Array[Array[Any]], Boolean)] = {
        // Builds the same per-client key as `queryFirstPageAsync`.
        val nodeLclKey = client.id() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        execute(nid, classOf[VisorNextFieldsQueryPageTask], new VisorNextFieldsQueryPageArg(nid, nodeLclKey))
    }

    /**
      * @return Operation execution result future.
      */
    @impl def clearCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        execute(nid, classOf[VisorClearCachesTask], new VisorClearCachesArg(nid, names))

    /**
      * @return Operation execution result future.
      */
    @impl def compactCachesAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        execute(nid, classOf[VisorCompactCachesTask], new VisorCompactCachesArg(nid, names))

    /**
      * @return Operation execution result future.
      */
    @impl def swapCacheBackupsAsync(nid: UUID, names: Seq[String]): VisorFuture[Map[String, (Int, Int)]] =
        execute(nid, classOf[VisorSwapBackupsCachesTask], new VisorSwapBackupCachesArg(nid, names))

    /** */
    @impl def latestTextFiles(nid: UUID, folder: String, regex: String, maxTotalSize: Long): Seq[(String, Long)] =
        execute(nid, classOf[VisorLatestTextFilesTask], new VisorLatestTextFilesArg(nid, folder, regex, maxTotalSize)).get

    /** */
    @impl def latestTextFile(nid: UUID, folder: String, regex: String): Option[(String, Long)] =
        execute(nid, classOf[VisorLatestTextFileTask], new VisorLatestTextFileArg(nid, folder, regex)).get

    /** */
    @impl def logTail(nid: UUID, path: String, bufSize: Int, charset: String, markerPos: Long, lastMod: Long): Option[VisorFileBlock] =
        execute(nid, classOf[VisorLogTailTask], new VisorLogTailArg(nid, path, bufSize, charset, markerPos, lastMod)).get

    /** */
    @impl def readFileBlock(nid: UUID, path: String, netBufSize: Int, pos: Long, len: Long): VisorFuture[Option[VisorFileBlock]] =
        execute(nid, classOf[VisorReadFileBlockTask], new VisorReadFileBlockArg(nid, path, netBufSize, pos, len))

    /** */
    @impl def fileProperties(nid: UUID, folder: String, pattern: String, isRegex: Boolean): Option[(Long, String, String)] =
        execute(nid, classOf[VisorFilePropertiesTask], new VisorFilePropertiesArg(nid, folder, pattern, isRegex)).get

    /** */
    @impl def isCharsetSupported(nid: UUID, charsetName: String): Boolean = {
        assert(charsetName != null)

        execute(nid, classOf[VisorSupportedCharsetTask], new VisorSupportedCharsetArg(nid, charsetName)).get
    }

    /** */
    @impl def ggfsResetMetrics(nid: UUID, ggfsNames: Seq[String]): Boolean =
        // Like the other `tryExecute` wrappers, this returns `true` once the task finishes and
        // `false` after logging the formatted message on any exception.
        tryExecute(nid, classOf[VisorGgfsResetMetricsTask], new VisorGgfsResetMetricsArg(nid, ggfsNames),
            (arg: VisorGgfsResetMetricsArg, e: Exception) =>
                "Failed to reset GGFSs metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    /** */
    @impl def computeResetMetrics(nid: UUID): Boolean =
        tryExecute(nid, classOf[VisorComputeResetMetricsTask], new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) =>
                "Failed to reset Compute Grid metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    /** */
    @impl def cacheResetMetrics(nid: UUID, cacheName: String): Boolean =
        tryExecute(nid, classOf[VisorCacheResetMetricsTask], new VisorCacheResetMetricsArg(nid, cacheName),
            (arg: VisorCacheResetMetricsArg, e: Exception) =>
                "Failed to reset Database metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))

    /** */
    @impl def ggfsFormat(nodeId: UUID, ggfsName: String): Boolean =
        tryExecute(nodeId, classOf[VisorGgfsFormatTask], new VisorGgfsFormatArg(nodeId, ggfsName),
            (arg: VisorGgfsFormatArg, e: Exception) =>
                "Failed to format GGFS " + arg.ggfsName + " on node " + VisorLogFormatter.nodeId(arg.nodeId))

    /** */
    @impl def ggfsProfilerData(nid: UUID, ggfsName: String): VisorFuture[List[VisorGgfsProfilerEntry]] =
        execute(nid, classOf[VisorGgfsProfilerTask], new VisorGgfsProfilerArg(nid, ggfsName))

    /** */
    @impl def ggfsProfilerClearLogs(ggfsName: String, nid: UUID): Option[(Int, Int)] = {
        // `Some` with the task's pair of ints on success; any failure is logged and gives `None`.
        try {
            Some(execute(nid, classOf[VisorGgfsProfilerClearTask], new VisorGgfsProfilerClearArg(nid, ggfsName)).get)
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to clear GGFS " + ggfsName + " profiler logs on node " + VisorLogFormatter.nodeId(nid), e)

                None
        }
    }

    /** */
    @impl def ggfsEnableSampling(nid: UUID, ggfsName: String, state: Boolean) {
        // The future is dropped, so the call does not wait and failures go unreported.
        execute(nid, classOf[VisorSetGgfsSamplingStateTask], new VisorSetGgfsSamplingStateArg(nid, ggfsName, state))
    }

    /** */
    @impl def streamerReset(nid: UUID, streamerName: String): Boolean = {
        try {
            // Returns the task's own Boolean; any exception is logged with the streamer and node
            // and becomes `false`.
            execute(nid, classOf[VisorStreamerResetTask], new VisorStreamerResetArg(nid, streamerName)).get
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " + VisorLogFormatter.streamerId(streamerName) +
                    " on node " + VisorLogFormatter.nodeId(nid), e)

                false
        }
    }

    /** */
    @impl def streamerMetricsReset(nid: UUID, streamerName: String): Boolean = {
        try {
            // Same handling as `streamerReset`, but it runs the metrics reset task.
            execute(nid, classOf[VisorStreamerMetricsResetTask], new VisorStreamerMetricsResetArg(nid, streamerName)).get
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to reset streamer " + VisorLogFormatter.streamerId(streamerName) +
                    " metrics on node " + VisorLogFormatter.nodeId(nid), e)

                false
        }
    }

    /** */
    @impl def mongoMetricsReset(nid: UUID): Boolean = {
        tryExecute(nid, classOf[VisorMogoMetricsResetTask], new VisorNodeIdArg(nid),
            (arg: VisorNodeIdArg, e: Exception) =>
                "Failed to reset Mongo metrics on node " + VisorLogFormatter.nodeId(arg.nodeId))
    }

    /** */
    @impl def mongoRanges(nid: UUID): Map[String, Seq[VisorMongoRange]] = {
        try {
            // Any failure is logged and turned into an empty map rather than thrown.
            execute(nid, classOf[VisorMongoRangesTask], new VisorNodeIdArg(nid)).get
        }
        catch {
            case e: Exception =>
                VisorLogger.omg("Failed to collect Mongo ranges on node: " + VisorLogFormatter.nodeId(nid), e)

                Map.empty
        }
    }

    @impl def toggleTaskMonitoring(nids: Seq[UUID], newState: Boolean): Boolean = {
        val nodeIds = nids.toSet

        // Blocks until every node has applied the new state, and returns the task's combined
        // Boolean.
        execute(nodeIds, classOf[VisorToggleTaskMonitoringTask], new VisorToggleTaskMonitoringTaskArg(nodeIds, newState)).get
    }

    /** */
    @impl def disconnect(): Unit = GridClientFactory.stop(client.id(), false)

    /** Connectable nodes, or all nodes when none is connectable. */
    private[this] def commandNodes(): Seq[GridClientNode] = {
        // Connectable nodes are preferred, with all nodes as the fallback. Example: of 3 nodes, if
        // 1 is connectable only it is used; if none are, all 3 are.
        val allNodes = client.compute().nodes().toSeq

        val cmdNodes = allNodes.filter(_.connectable)

        if (cmdNodes.nonEmpty) cmdNodes else allNodes
    }

    /** */
    private[this] def projection() = {
        // Tasks are sent through this projection of command nodes. The actual target node is
        // carried inside the task argument, not chosen by the projection.
        client.compute().projection(seqAsJavaList(commandNodes()))
    }

    /** */
    private[this] def hasNode(nid: UUID) = {
        try
            // A disconnected client counts as lacking every node, so `execute` returns a
            // missing-node future instead of throwing.
            client.compute().nodes().exists(_.nodeId() == nid)
        catch {
            case ignored: GridClientDisconnectedException => false
        }
    }

    private[this] def execute[A <: VisorOneNodeArgument, R, T <: VisorOneNodeTask[A, R]]
    (nid: UUID, task: Class[T], arg: A): VisorFuture[R] = {
        // Errors never escape synchronously. A node absent from the topology, an empty command
        // projection, or an exception thrown while submitting each becomes a failed future, which
        // surfaces when the caller waits on it. The task is submitted by class name, so that name
        // must be loadable on the grid side.
        if (!hasNode(nid))
            new VisorExceptionFuture[R](VisorNodeMissingException(nid))
        else {
            val prj = projection()

            if (prj.nodes().nonEmpty) {
                try
                    new VisorClientFuture[R](prj.executeAsync(task.getName, arg))
                catch {
                    case e: Exception => new VisorExceptionFuture[R](e)
                }
            }
            else
                new VisorExceptionFuture[R](VisorNodeMissingException("Command node not found"))
        }
    }

    /** */
    private[this] def execute[A <: VisorMultiNodeArgument, R, T <: VisorMultiNodeTask[A, R]](nids: Set[UUID],
        task: Class[T], arg: A): VisorFuture[R] = {
        // The first id found missing is reported; with a `Set`, that depends on its iteration
        // order. An empty set passes the check and goes on to projection.
        nids.find(nid => !hasNode(nid)) match {
            case Some(node) => new VisorExceptionFuture[R](VisorNodeMissingException(node))
            case None =>
                val prj = projection()

                if (prj.nodes().nonEmpty) {
                    try
                        new VisorClientFuture[R](prj.executeAsync(task.getName, arg))
                    catch {
                        case e: Exception => new VisorExceptionFuture[R](e)
                    }
                }
                else
                    new VisorExceptionFuture[R](VisorNodeMissingException("Command node not found"))
        }
    }

    /** */
    private[this] def tryExecute[A <: VisorOneNodeArgument, T <: VisorOneNodeTask[A, Unit]]
    (nid: UUID, task: Class[T], arg: A, errMsg: (A, Exception) => String): Boolean = {
        // Waits for the task. Any exception, including one stored in a failed future, is logged
        // with the caller's message built from the argument and turned into `false`.
        try {
            execute(nid, task, arg).get

            true
        }
        catch {
            case e: Exception =>
                VisorLogger.omg(errMsg(arg, e), e)

                false
        }
    }
}

/**
 * Arguments for `VisorPingTask`.
 *
 * @param nodeToPing Node to ping.
 */
case class VisorPingTaskArg(@impl nodeId: UUID, nodeToPing: UUID)
    extends VisorOneNodeArgument

/** Latest license collector task. */
@GridInternal
private class VisorLicenseCollectorTask extends VisorOneNodeTask[VisorNodeIdArg, VisorLicense] {
    /**
     * Runs on the target grid node and builds the license view from that node's own grid instance.
     */
    @impl def run(g: GridEx, arg: VisorNodeIdArg): VisorLicense = VisorLicenseImpl(g)
}

/** Grid name collector task. */
@GridInternal
private class VisorGridNameTask extends VisorOneNodeTask[VisorNodeIdArg, String] {
    @impl def run(g: GridEx, arg: VisorNodeIdArg): String = g.name()
}

/** Latest version collector task. */
@GridInternal
private class VisorLatestVersionTask extends VisorOneNodeTask[VisorNodeIdArg, String] {
    @impl def run(g: GridEx, arg: VisorNodeIdArg): String = g.latestVersion()
}

/**
 * Ping node.
 */
@GridInternal
private class VisorPingTask extends VisorOneNodeTask[VisorPingTaskArg, Boolean] {
    /**
     * Runs on the command node, which pings `nodeToPing` itself.
     */
    @impl def run(g: GridEx, arg: VisorPingTaskArg): Boolean = g.pingNode(arg.nodeToPing)

    /** Returns `false` on empty projection or topology errors. */
    override def reduce(result: GridJobResult): Boolean = {
        // These two exception types give `false` instead of failing the reduce step; other
        // exceptions still propagate.
        try
            super.reduce(result)
        catch {
            case ignored @ (_: GridEmptyProjectionException | _: GridTopologyException) => false
        }
    }
}

/**
 * Stop nodes.
 */
@GridInternal
class VisorStopNodesTask extends VisorMultiNodeTask[VisorNodeIdsArg, Unit] {
    /**
     * The kill runs on its own named thread, so `execute` can return `VisorDummyObject` without
     * waiting for the shutdown it started.
     */
    @impl def job(nid: UUID, arg: VisorNodeIdsArg): GridJobAdapter = new GridJobAdapter {
        @impl def execute(): AnyRef = {
            new Thread(new Runnable {
                override def run() {
                    GridFactory.kill(true, false)
                }
            }, "grid-stopper").start()

            new VisorDummyObject
        }
    }

    /**
     * Job results are ignored; the caller only learns that the task was accepted and reduced.
     */
    @impl def reduce(results: JavaList[GridJobResult]) {
        // No-op.
    }
}

/**
 * Restart nodes.
 */
@GridInternal
class VisorRestartNodesTask extends VisorMultiNodeTask[VisorNodeIdsArg, Unit] {
    /**
     * Same pattern as the stop task: the restart runs on a separate thread so the job can return
     * its dummy result first.
     */
    @impl def job(nid: UUID, arg: VisorNodeIdsArg): GridJobAdapter = new GridJobAdapter {
        @impl def execute(): AnyRef = {
            new Thread(new Runnable {
                override def run() {
                    GridFactory.restart(true, false)
                }
            }, "grid-restarter").start()

            new VisorDummyObject
        }
    }

    /**
     * Nothing is collected from the jobs.
     */
    @impl def reduce(results: JavaList[GridJobResult]) {
        // No-op.
    }
}

/**
 * Future that completes when `totCnt` items are added or on the first failure.
 */
private class VisorCompoundFuture[T](totCnt: Int) extends VisorFuture[JavaCollection[T]] {
    /** */
    private val lock = new ReentrantLock()

    /** */
    private val done = lock.newCondition()

    /** */
    private var res: Either[java.util.ArrayList[T], Exception] =
        // `Left` holds results until `totCnt` are in; `Right` holds the single failure that ended
        // the future. The list is pre-sized to the expected count.
        Left(new java.util.ArrayList[T](totCnt))

    /** */
    private val succLsnrs = new mutable.ListBuffer[(JavaCollection[T]) => Unit]

    /** */
    private val failLsnrs = new mutable.ListBuffer[(Exception) => Unit]

    /**
     * Under the lock, an item is stored only while the future is neither failed nor full. On
     * reaching `totCnt`, it wakes the waiters and runs the success listeners on the adding thread
     * while still holding the lock.
     */
    def add(item: T) {
        lock.lock()

        try {
            res match {
                case Left(list) if list.size() < totCnt =>
                    list.add(item)

                    if (list.size() == totCnt) {
                        done.signalAll()

                        succLsnrs foreach(_(list))
                    }

                case _ =>
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Only the first failure before completion is recorded. Failures after success, or after an
     * earlier failure, are ignored, and any later `add` is ignored once `res` is `Right`.
     */
    def fail(ex: Exception) {
        lock.lock()

        try {
            res match {
                case Left(list) if list.size() < totCnt =>
                    res = Right(ex)

                    done.signalAll()

                    failLsnrs foreach(_(ex))

                case _ =>
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Synchronously wait for completeness of this future.
     *
     * @return Operation result.
     */
    @impl def get: JavaCollection[T] = {
        // Waits while results are still coming in. It then returns the full list or rethrows the
        // stored exception to every caller of `get`.
        lock.lock()

        try {
            while (res.left.toOption.exists(_.size() < totCnt))
                done.await()

            res match {
                case Left(list) => list
                case Right(ex) => throw ex
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Asynchronously listen for completion of this future.
     *
     * @param success Callback that will be called on success step.
     * @param failure Callback that will be called on failure step.
     */
    @impl def listen(success: (JavaCollection[T]) => Unit, failure: (Exception) => Unit) {
        // A future already completed or failed calls the matching callback at once on the caller's
        // thread. Otherwise both callbacks are stored, and `add` or `fail` will call exactly one
        // of them.
        lock.lock()

        try {
            res match {
                case Left(list) if list.size() == totCnt => success(list)
                case Left(list) =>
                    succLsnrs += success
                    failLsnrs += failure
                case Right(ex) => failure(ex)
            }
        }
        finally {
            lock.unlock()
        }
    }
}

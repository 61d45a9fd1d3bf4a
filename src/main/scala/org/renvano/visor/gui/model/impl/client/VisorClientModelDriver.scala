/*
 * Connects the Visor GUI model to a remote grid through a GridClient. It reads topology from the
 * client, forwards node join and leave events to one installed listener, and runs Visor tasks on
 * chosen nodes, returning their futures. Starting nodes turns host specifications into per-host
 * queues of start callables, stopping existing local or same-host nodes first when a restart is
 * requested. Those queues are drained by spawned threads into a VisorCompoundFuture, which
 * completes once every result arrives or on the first failure. The companion builds the client,
 * and the small internal tasks fetch the grid name and latest version, ping a node, or stop and
 * restart nodes.
 */
package org.renvano.visor.gui.model.impl.client

import org.renvano.client._
import org.renvano.grid._
import org.renvano.grid.compute.GridComputeJobAdapter
import java.util.concurrent._
import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import java.util.{ArrayList => JArrayList, Collection => JCollection, Collections, List => JList, Map => JMap, UUID}
import org.renvano.grid.util.{GridUtils => U}
import java.util.concurrent.locks.ReentrantLock
import org.renvano.grid.compute.GridComputeJobResult
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.{VisorExceptionFuture, VisorNodeMissingException, VisorSuccessFuture, _}
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode, VisorServerAddress, VisorConnectionKind}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.log.VisorLogger
import java.net.{InetAddress, UnknownHostException}
import org.renvano.grid.product.GridProductVersion
import org.renvano.visor.gui.model.impl.tasks._
import org.renvano.visor.gui.model.impl.data.{VisorHostImpl, VisorNodeImpl}
import org.renvano.client.impl.connection.GridClientConnectionResetException
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.grid.util.lang.GridTuple3
import org.renvano.grid.util.nodestart.{GridRemoteStartSpecification, GridNodeCallable, GridNodeStartUtils}

/**
 * Client (remote) model driver.
 *
 */
class VisorClientModelDriver(connAddr: VisorServerAddress, client: GridClient) extends VisorGuiModelDriver {
    // Both constructor arguments are required, but these checks run only when JVM assertions are
    // enabled.
    assert(connAddr != null)
    assert(client != null)

    @impl val kind = VisorConnectionKind.EXTERNAL

    /**
     * Holds at most one listener; volatile so client callback threads see the latest install or
     * uninstall.
     */
    @volatile private[this] var topLsnr: Option[VisorTopologyListener] = None

    /**
     * The single adapter registered with the client reads topLsnr on each event, so events
     * arriving after uninstallTopologyListener are dropped rather than delivered to the old
     * listener.
     */
    private[this] val topLsnrImpl = new GridClientTopologyListener {
        override def onNodeAdded(node: GridClientNode) {
            topLsnr foreach(_.onNodeJoin(node.nodeId()))
        }

        override def onNodeRemoved(node: GridClientNode) {
            topLsnr foreach(_.onNodeLeft(node.nodeId()))
        }
    }

    @impl val connectAddress = Some(connAddr)

    /**
     * Cache for gridName; it stays empty until a lookup succeeds, so later calls retry the remote
     * task.
     */
    @volatile private var gridNameVal: Option[String] = None

    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        topLsnr = Option(lsnr)

        client.addTopologyListener(topLsnrImpl)
    }

    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        topLsnr = None

        client.removeTopologyListener(topLsnrImpl)
    }

    @impl def configPath: None.type = None

    @impl def connectedTo: String = connAddr.toString

    /**
     * Returns the cached name if present, otherwise runs VisorGridNameTask on the first
     * connectable node and blocks on get; with no connectable node it returns None without
     * caching, and a task failure is thrown from get.
     */
    @impl def gridName: Option[String] =
        if (gridNameVal.nonEmpty)
            gridNameVal
        else
            connectableNodes().headOption match {
                case Some(node) =>
                    gridNameVal = Some(executeOne(classOf[VisorGridNameTask], new VisorNodeIdArg(node.nodeId())).get)

                    gridNameVal

                case None => None
            }

    @impl def connected: Boolean = client.connected()

    /**
     * One multi-node task over the whole client topology gathers all refresh data and is awaited
     * here; an empty topology, an unreachable server or a reset connection yields EMPTY silently,
     * and any other exception is logged and also yields EMPTY.
     */
    @impl def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData = {
        try {
            val prjNodes = clientNodes.map(_.id).toSet

            if (prjNodes.nonEmpty) {
                val r = executeMulti(
                    classOf[VisorDataCollectorTask],
                    new VisorDataCollectorTaskArg(
                        prjNodes,
                        taskMonitoringEnabled,
                        VisorGuiModelDriver.EVT_LAST_ORDER_KEY,
                        VisorGuiModelDriver.EVT_THROTTLE_CNTR_KEY
                    )
                ).get

                // Setup host to GGFS, loaded from remote nodes.
                for ((_, ggfss) <- r.ggfss)
                    // connectAddress is always Some, so every GGFS entry gets the host the GUI
                    // used to reach the grid.
                    ggfss foreach { ggfs =>
                        connectAddress.map(_.host) foreach (host => ggfs.connectionHost(host))
                    }

                r
            }
            else
                VisorRefreshData.EMPTY
        }
        catch {
            case _: GridServerUnreachableException | _: GridClientConnectionResetException=>
                VisorRefreshData.EMPTY

            case e: Exception =>
                VisorLogger.omg("Failed to collect information about grid.", e)

                VisorRefreshData.EMPTY
        }
    }

    /**
     * This driver never reports any node as the Visor node.
     */
    @impl def visorNode(nid: UUID): Boolean = {
        false
    }

    @impl def license: None.type = {
        None
    }

    /**
     * A disconnected client yields an empty list instead of an exception, which makes collectAll,
     * stopNodes and restartNodes do nothing.
     */
    private def clientNodes: Seq[VisorClientNode] = {
        try
            client.compute().nodes().map(new VisorClientNode(_)).toSeq
        catch {
            case _: GridClientDisconnectedException => Seq.empty[VisorClientNode]
        }
    }

    /**
     * Runs the ping from a connectable node other than the target, falling back to the target
     * itself; e.g. with connectable nodes A and B, pinging A runs on B. A missing node or client
     * error gives (false, current time, -1).
     */
    @impl def pingNode(nid: UUID): (Boolean, Long, Long) = {
        try {
            val taskNid = connectableNodes().collectFirst {
                case node if node.nodeId != nid => node.nodeId
            }.getOrElse(nid)

            executeOne(classOf[VisorPingTask], new VisorPingTaskArg(taskNid, nid)).get
        }
        catch {
            case _: VisorNodeMissingException | _: GridClientException =>
                // Failed to ping node.
                (false, System.currentTimeMillis(), -1)
        }
    }

    @impl def startNodes(hosts: JCollection[JMap[String, Object]], dflts: JMap[String, Object],
        restart: Boolean, timeout: Int, maxConn: Int): VisorFuture[JCollection[GridTuple3[String, java.lang.Boolean, String]]] = {

        /**
         * 1. Build hosts specifications.
         * 2. Stop nodes that should be restarted.
         * 3. Prepare node runners and populate queue per host with them.
         * 4. Run queued runners using up to `maxConn` threads per host.
         */
        val startJobs = GridNodeStartUtils.specifications(hosts, dflts).map(hostSpec => hostRuns(restart, timeout)(hostSpec))

        // When no host needs any new node, an already completed empty future is returned and no
        // thread is spawned.
        if (startJobs.forall(_.isEmpty))
            new VisorSuccessFuture(Collections.emptyList()) // Detected that all startJobs is empty.
        else {
            // The expected count is the sum of all queue sizes, e.g. hosts needing 3 and 2 nodes
            // give 5, so the future completes on the fifth add.
            val fut = new VisorCompoundFuture[GridTuple3[String, java.lang.Boolean, String]](
                startJobs.foldLeft(0) ((sum, queue) => sum + queue.size())
            )

            // For each host, maxConn threads poll the same concurrent queue until it is empty, so
            // each callable runs once and at most maxConn starts per host run at a time; an
            // exception fails the whole future, and later results are ignored by it.
            startJobs.foreach(queue => {
                (1 to maxConn).foreach(_ =>
                    spawn(Iterator.continually(queue.poll()).takeWhile(_ != null).foreach(job => {
                        try
                            fut.add(job.call())
                        catch {
                            case e: Exception => fut.fail(e)
                        }
                    }))
                )
            })

            fut
        }
    }

    /**
     * For one host, counts the nodes already running there that are kept, then queues one
     * GridNodeCallable for each node still missing in each spec. A loopback name uses neighbors;
     * other names use the node group whose first node's "org.renvano.ips" attribute contains the
     * resolved address.
     */
    private[this] def hostRuns(restart: Boolean, timeout: Int)(hostSpec: (String, JCollection[GridRemoteStartSpecification])) = {
        val (hostName, specs) = hostSpec

        val startNewNodes = try {
            val addr = InetAddress.getByName(hostName)

            if (addr.isLoopbackAddress) {
                val nearNodes = neighbors

                if (restart && nearNodes.nonEmpty) {
                    // Non-connectable nodes are stopped before connectable ones; stopNodes does
                    // not wait, so the stops are only requested here.
                    stopNodes(nearNodes.filterNot(_.connectable).map(_.id))
                    stopNodes(nearNodes.filter(_.connectable).map(_.id))
                }

                if (restart)
                    0
                else
                    nearNodes.size
            }
            else {
                // Restart all nodes if flag set and if can get nodes on current host.
                neighborhoods.find(nodes =>
                    !nodes.isEmpty && nodes.head.attributes.getOrElse("org.renvano.ips", "").toString.contains(addr.getHostAddress)) match {
                    case Some(nearNodes) =>
                        if (restart && nearNodes.nonEmpty) {
                            stopNodes(nearNodes.filterNot(_.connectable).map(_.id))
                            stopNodes(nearNodes.filter(_.connectable).map(_.id))
                        }

                        // With restart every existing node is stopped and the count is 0.
                        // Otherwise, e.g. a spec asking for 3 nodes with 2 already running queues
                        // one callable; the same count is subtracted for every spec of this host.
                        if (restart) 0 else nearNodes.size

                    case None => 0
                }
            }
        }
        catch {
            // An unresolvable name aborts the whole startNodes call; stops already requested for
            // earlier hosts are not undone.
            case e: UnknownHostException => throw new GridException("Invalid host name: " + hostName, e)
        }

        val nodeRuns = new ConcurrentLinkedQueue[GridNodeCallable]()

        specs.foreach(spec => {
            for (i <- startNewNodes until spec.nodes())
                nodeRuns.add(new GridNodeCallable(spec, timeout))
        })

        nodeRuns
    }

    /**
     * nodes builds one VisorHost per distinct MAC attribute string; the set removes repeated
     * hosts, and each host's linked nodes form one group.
     */
    private[this] def neighborhoods: Seq[Seq[VisorNode]] =
        nodes.map(_.host).toSet[VisorHost].map(_.nodes).toSeq

    /**
     * Only IDs still in the client topology are sent, and the task future is not awaited, so this
     * returns before the nodes actually stop.
     */
    @impl def stopNodes(nids: Seq[UUID]) {
        val nidsSet = clientNodes.map(_.id).intersect(nids).toSet

        if (nidsSet.nonEmpty)
            executeMulti(classOf[VisorStopNodesTask], new VisorNodeIdsArg(nidsSet))
    }

    /**
     * As with stopNodes, absent IDs are dropped and the restart is fired without waiting for its
     * result.
     */
    @impl def restartNodes(nids: Seq[UUID]) {
        val nidsSet = clientNodes.map(_.id).intersect(nids).toSet

        if (nidsSet.nonEmpty)
            executeMulti(classOf[VisorRestartNodesTask], new VisorNodeIdsArg(nidsSet))
    }

    /**
     * A node counts as local when its "org.renvano.macs" attribute string contains any MAC
     * address of this machine.
     */
    @impl def neighbors: Seq[VisorNode] = {
        val macs = U.allLocalMACs()

        nodes.filter(n => macs.exists(n.attributes("org.renvano.macs").toString.contains(_)))
    }

    /**
     * Blocks on the remote query from the first connectable node; returns null when no node is
     * connectable.
     */
    @impl def latestVersion: String = {
        connectableNodes().headOption match {
            case Some(node) =>
                executeOne(classOf[VisorLatestVersionTask], new VisorNodeIdArg(node.nodeId)).get

            case None => null
        }
    }

    /**
     * Creates a new VisorNodeImpl for each topology node. Nodes with identical MAC attribute
     * strings share one VisorHostImpl, and linkNode lets that host list them; hostMap is local, so
     * host objects are rebuilt on every call.
     */
    @impl def nodes: Seq[VisorNode] = {
        var hostMap = Map.empty[String, VisorHostImpl]

        try
            client.compute.nodes.map(node => {
                val macs = node.attribute[String]("org.renvano.macs")

                assert(macs != null)

                val host = hostMap.getOrElse(macs, {
                    val h = VisorHostImpl(node)

                    hostMap += macs -> h

                    h
                })

                val n = VisorNodeImpl(node, host)

                host.linkNode(n)

                n
            }).toSeq
        catch {
            case _: GridClientDisconnectedException => Seq.empty[VisorNode]
        }
    }

    /**
     * An already closed client is ignored, and any other error is logged rather than rethrown.
     */
    @impl def disconnect() {
        try
            GridClientFactory.stop(client.id(), false)
        catch {
            case ignore: GridClientClosedException => ()
            case e: Exception => VisorLogger.omg("Unexpected error on disconnect.", e)
        }
    }

    /**
     * Only nodes that accept client connections can be task targets.
     */
    private[this] def connectableNodes() = client.compute().nodes().filter(_.connectable())

    /**
     * Projects onto the requested nodes; if none is in the topology, it falls back to all nodes.
     * The client sends every request through the server it connected to, and the projection is
     * the set of nodes the task runs on, so a target node needs no client port of its own (a
     * projection of only connectable nodes would leave out the target, and the one-node task
     * would find no node to run on).
     */
    private[this] def projection(nids: Iterable[UUID]): GridClientCompute = {
        val allNodes = client.compute().nodes().toSeq
        val targetNodes = allNodes.filter(node => nids.toSeq.contains(node.nodeId()))
        val chosen = if (targetNodes.nonEmpty) targetNodes else allNodes

        client.compute().projection(asJavaCollection(chosen))
    }

    /**
     * Checks whether node with given ID is present in topology.
     *
     * @param nid Node ID.
     * @return `True` if node is present in topology.
     */
    private[this] def hasNode(nid: UUID): Boolean =
        try
            client.compute().nodes().exists(_.nodeId() == nid)
        catch {
            case _: GridClientDisconnectedException => false
        }

    /**
     * A node absent from the topology fails the future with its ID. A present node that is not
     * connectable still gets a projection through the fallback, which is empty only when no node
     * is connectable. Submission errors become failed futures rather than thrown exceptions.
     */
    @impl def executeOne[A <: VisorOneNodeArgument, R](task: Class[_ <: VisorOneNodeTask[A, R]], arg: A): VisorFuture[R] = {
        if (hasNode(arg.nodeId)) {
            val prj = projection(Seq(arg.nodeId))

            if (prj.nodes().nonEmpty)
                try
                    new VisorClientFuture[R](prj.executeAsync(task.getName, arg))
                catch {
                    case e: Exception => new VisorExceptionFuture(e)
                }
            else
                new VisorExceptionFuture(VisorNodeMissingException("Command node not found"))
        }
        else
            new VisorExceptionFuture(VisorNodeMissingException(arg.nodeId))
    }

    /**
     * The first absent ID fails the future. With an empty ID set the check passes and the
     * projection falls back to all connectable nodes.
     */
    @impl def executeMulti[A <: VisorMultiNodeArgument, R](task: Class[_ <: VisorMultiNodeTask[A, R]], arg: A): VisorFuture[R] = {
        arg.nodeIds.find(nid => !hasNode(nid)) match {
            case Some(nodeId) =>
                new VisorExceptionFuture(VisorNodeMissingException(nodeId))

            case None =>
                val prj = projection(arg.nodeIds)

                if (prj.nodes().nonEmpty)
                    try
                        new VisorClientFuture[R](prj.executeAsync(task.getName, arg))
                    catch {
                        case e: Exception => new VisorExceptionFuture(e)
                    }
                else
                    new VisorExceptionFuture(VisorNodeMissingException("Command node not found"))
        }
    }
}

/**
 * Factory companion object.
 */
object VisorClientModelDriver {
    /**
     *
     * @param addr Connection address.
     */
    def apply(addr: VisorServerAddress): VisorClientModelDriver = {
        // The client pings its server every 10000 with a 30000 timeout and knows only the one
        // resolved address; starting it here hands the driver a live client.
        val cfg = new GridClientConfiguration()

        cfg.setPingInterval(10000)
        cfg.setPingTimeout(30000)
        cfg.setServers(Collections.singleton(addr.resolve().toString))

        new VisorClientModelDriver(addr, GridClientFactory.start(cfg))
    }
}

/**
 * Job to get grid name.
 */
@SerialVersionUID(0L)
private class VisorGridNameJob(arg: VisorNodeIdArg) extends VisorOneNodeJob[VisorNodeIdArg, String](arg) {
    @impl protected def run(): String = {
        g.name()
    }
}

/**
 * Get grid name.
 */
@GridInternal private class VisorGridNameTask extends VisorOneNodeTask[VisorNodeIdArg, String] {
    /**
     * gridName runs this task on the first connectable node and caches its result.
     */
    @impl override protected def job(arg: VisorNodeIdArg): VisorGridNameJob = new VisorGridNameJob(arg)
}

/**
 * Job that returns latest version.
 */
@SerialVersionUID(0L)
private class VisorLatestVersionJob(arg: VisorNodeIdArg) extends VisorOneNodeJob[VisorNodeIdArg, String](arg) {
    @impl protected def run(): String = {
        g.product().latestVersion()
    }
}

/**
 * Task that returns latest version.
 */
@GridInternal
private class VisorLatestVersionTask extends VisorOneNodeTask[VisorNodeIdArg, String] {
    /**
     * latestVersion runs this task on the first connectable node and returns its result unchanged.
     */
    @impl override protected def job(arg: VisorNodeIdArg): VisorLatestVersionJob =
        new VisorLatestVersionJob(arg)
}

/**
 * Arguments for task `VisorPingTask`.
 *
 * @param nodeId Node to run ping from.
 * @param nodeToPing Node to ping.
 */
@SerialVersionUID(0L)
case class VisorPingTaskArg(@impl nodeId: UUID, nodeToPing: UUID) extends VisorOneNodeArgument

/**
 * Job that ping node.
 */
@SerialVersionUID(0L)
private class VisorPingJob(arg: VisorPingTaskArg) extends VisorOneNodeJob[VisorPingTaskArg, (Boolean, Long, Long)](arg) {
    /**
     * Both timestamps come from the node running the job and bracket only the ping call, so end
     * minus start is the ping duration there.
     */
    @impl protected def run(): (Boolean, Long, Long) = {
        val start = System.currentTimeMillis()

        (g.pingNode(arg.nodeToPing), start, System.currentTimeMillis())
    }
}

/**
 * Task that ping node.
 */
@GridInternal private class VisorPingTask extends VisorOneNodeTask[VisorPingTaskArg, (Boolean, Long, Long)] {
    @impl override protected def job(arg: VisorPingTaskArg): VisorPingJob = new VisorPingJob(arg)

    /**
     * A topology or empty-projection failure during reduce becomes (false, -1, -1), whereas a
     * driver-side failure in pingNode reports the current time as start.
     */
    override def reduce(res: GridComputeJobResult): (Boolean, Long, Long) = {
        try
            super.reduce(res)
        catch {
            case ignored @ (_: GridEmptyProjectionException | _: GridTopologyException) =>
                (false, -1L, -1L)
        }
    }
}

/**
 * Grid node stop job.
 */
@SerialVersionUID(0L)
class VisorStopNodeJob extends GridComputeJobAdapter {
    /**
     * The kill runs on its own thread, so execute returns the dummy result at once instead of
     * blocking on node shutdown.
     */
    @impl def execute(): Object = {
        new Thread(new Runnable {
            @impl def run() {
                RenvaNo.kill(true)
            }
        }, "grid-stopper").start()

        new VisorDummyObject
    }
}

/**
 * Stop specified nodes.
 */
@GridInternal
class VisorStopNodesTask extends VisorMultiNodeTask[VisorNodeIdsArg, Unit] {
    /**
     * One stop job per node ID; all results are discarded, so the task yields Unit.
     */
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg): VisorStopNodeJob = new VisorStopNodeJob

    @impl def reduce(results: JList[GridComputeJobResult]) {
        // No-op.
    }
}

/**
 * Grid node restart job.
 */
@SerialVersionUID(0L)
class VisorRestartNodeJob extends GridComputeJobAdapter {
    /**
     * As with the stop job, the restart runs on a separate thread and execute returns a dummy
     * result at once.
     */
    @impl def execute(): Object = {
        new Thread(new Runnable {
            @impl def run() {
                RenvaNo.restart(true)
            }
        }, "grid-restarter").start()

        new VisorDummyObject
    }
}

/**
 * Restart specified nodes.
 */
@GridInternal
class VisorRestartNodesTask extends VisorMultiNodeTask[VisorNodeIdsArg, Unit] {
    /**
     * One restart job per node ID, with results discarded.
     */
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg): VisorRestartNodeJob = new VisorRestartNodeJob

    @impl def reduce(results: JList[GridComputeJobResult]) {
        // No-op.
    }
}

/**
 * Utility class for client node.
 */
private class VisorClientNode(val node: GridClientNode) {
    assert(node != null)

    val id: UUID = node.nodeId
    /**
     * Parsed from the node's "org.renvano.build.ver" attribute when the wrapper is built.
     */
    val version = GridProductVersion.fromString(node.attribute[String]("org.renvano.build.ver"))
}

/**
 * Future that wait for all results.
 *
 * @param totCnt Number of results to wait for.
 */
private class VisorCompoundFuture[T](totCnt: Int) extends VisorFuture[JCollection[T]] {
    /** Lock object to achieve thread safety. */
    private val lock = new ReentrantLock

    /** Condition "All results are received." */
    private val done = lock.newCondition()

    /** Results. */
    private var res: Either[JArrayList[T], Exception] = Left(new JArrayList[T](totCnt))

    /** Listeners of success events. */
    private val succLsnrs = ListBuffer.empty[JCollection[T] => Unit]

    /** Listeners of failure events. */
    private val failLsnrs = ListBuffer.empty[(Exception) => Unit]

    /**
     * Appends only while still pending. The add that reaches totCnt wakes waiters and calls
     * success listeners under the lock; e.g. with totCnt 2 the second add completes. Adds after
     * completion or failure are ignored.
     */
    def add(item: T) {
        lock.lock()

        try {
            res match {
                case Left(list) if (list.size() < totCnt) =>
                    list.add(item)

                    if (list.size() == totCnt) {
                        done.signalAll()

                        succLsnrs.foreach(_(list))
                    }

                case _ => ()
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Only the first failure before completion counts: res switches to Right, waiters wake and
     * failure listeners run; later adds and fails are ignored.
     */
    def fail(ex: Exception) {
        lock.lock()

        try {
            res match {
                case Left(list) if (list.size() < totCnt) =>
                    res = Right(ex)

                    done.signalAll()

                    failLsnrs.foreach(_(ex))

                case _ => ()
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Waits while results are still incomplete and returns the internal list itself or throws the
     * stored exception; with totCnt 0 it returns at once.
     */
    @impl def get: JCollection[T] = {
        lock.lock()

        try {
            while (res.left.exists(_.size() < totCnt))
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
     * Calls the matching callback immediately if the future is already settled, otherwise stores
     * both; listeners run under the lock on the thread calling add or fail.
     */
    @impl def listen(success: JCollection[T] => Unit, failure: Exception => Unit) {
        lock.lock()

        try {
            res match {
                case Left(items) =>
                    if (items.size() == totCnt)
                        success(items)
                    else {
                        succLsnrs += success
                        failLsnrs += failure
                    }

                case Right(ex) => failure(ex)
            }
        }
        finally {
            lock.unlock()
        }
    }
}

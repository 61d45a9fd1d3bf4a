/*
 * Connects the Visor GUI model to a grid through a GridClient. It reads the topology from the
 * client, groups nodes into hosts by their MAC attribute, and sends Visor tasks to connectable
 * nodes through executeOne and executeMulti, which first check that every target node is still in
 * the topology. Starting nodes builds one queue of start callables per host; up to maxConn spawned
 * workers per host drain each queue into a VisorCompoundFuture, which completes when every result
 * has arrived or fails on the first error. The companion apply configures and starts the client.
 * The small task classes run on grid nodes to fetch the grid name or latest version, ping a node,
 * or stop and restart nodes.
 */
package org.renvano.visor.gui.model.impl.client

import org.renvano.client._
import org.renvano.client.impl.connection.GridClientConnectionResetException
import org.renvano.grid.{GridEmptyProjectionException, GridException, RenvaNo, GridTopologyException}
import org.renvano.grid.compute._
import org.renvano.grid.kernal._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.nodestart._
import org.renvano.visor.gui.model._
import org.renvano.visor.gui._
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorHost, VisorNode, VisorServerAddress}
import org.renvano.visor.gui.model.impl.VisorRefreshData
import org.renvano.visor.gui.model.impl.data.{VisorHostClientImpl, VisorHostImpl, VisorNodeImpl}
import org.renvano.visor.gui.model.impl.tasks._
import java.net._
import java.util.{UUID, List => JavaList}
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import org.renvano.grid.util.lang.GridTuple3
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import java.util
import org.renvano.visor.gui.log.VisorLogger

/**
 * ==Overview==
 * Based on rest client
 *
 * ==Usage==
 * Use `VisorClientModelDriver(addr)` apply method to create new `VisorClientModelDriver` instance.
 *
 * @param connAddr Currently connected to grid.
 * @param client Grid client instance.
 */
class VisorClientModelDriver(connAddr: VisorServerAddress, client: GridClient) extends VisorGuiModelDriver {
    // Both constructor arguments are required; every method dereferences them without further
    // checks.
    assert(connAddr != null)
    assert(client != null)

    /** Current topology listener. */
    @volatile private[this] var topLsnr = Option.empty[VisorTopologyListener]

    /** Topology listener. */
    private[this] val topLsnrImpl = new GridClientTopologyListener {
        // Reads the volatile topLsnr on each event, so replacing the listener takes effect without
        // registering the adapter again.
        override def onNodeAdded(node: GridClientNode) {
            topLsnr foreach(_.onNodeJoin(node.nodeId()))
        }

        override def onNodeRemoved(node: GridClientNode) {
            topLsnr foreach(_.onNodeLeft(node.nodeId()))
        }
    }

    /**
     * Only one listener is held at a time: installing a second replaces the first, while the same
     * adapter stays registered with the client.
     */
    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        topLsnr = Option(lsnr)

        client.addTopologyListener(topLsnrImpl)
    }

    /**
     * Clears whichever listener is installed, regardless of the argument, and unregisters the
     * shared adapter.
     */
    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        topLsnr = None

        client.removeTopologyListener(topLsnrImpl)
    }

    @impl val kind = VisorConnectionKind.EXTERNAL

    @impl def configPath = None

    @impl val connectAddress = Some(connAddr)

    @impl def connectedTo = connAddr.toString

    /** Cache for grid name. */
    @volatile private var gridNameVal: Option[String] = None

    /**
     * Once a name is fetched it is cached for the life of the driver. With no nodes, None is
     * returned and nothing is cached, so the next call tries again. Otherwise the call blocks on
     * the task future.
     */
    @impl def gridName: Option[String] = {
        if (gridNameVal.nonEmpty)
            gridNameVal
        else connectableNodes().headOption match {
            case Some(node) =>
                gridNameVal = Some(executeOne(classOf[VisorGridNameTask], new VisorNodeIdArg(node.nodeId())).get)

                gridNameVal

            case None => None
        }
    }

    @impl def connected = client.connected()

    @impl def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData = {
        try {
            // Asks every node currently in topology for data, then stamps each GGFS entry with the
            // host of the address this driver connected to.
            val data = executeMulti(classOf[VisorDataCollectorTask], new VisorDataCollectorTaskArg(
                nodes.map(_.id).toSet, taskMonitoringEnabled)).get

            for ((_, ggfss) <- data.ggfss)
                ggfss.foreach(ggfs => {
                    connectAddress.map(_.host).foreach(host =>
                        ggfs.connectionHost(host))
                })

            data
        }
        catch {
            // Connection loss yields empty data without logging; any other failure is logged first
            // and also yields empty data.
            case _: GridServerUnreachableException | _: GridClientConnectionResetException =>
                VisorRefreshData.EMPTY

            case e: Exception =>
                VisorLogger.omg("Failed to fetch model refresh information.", e)
                VisorRefreshData.EMPTY
        }
    }

    @impl def visorNode(nid: UUID): Boolean = false

    @impl def license = None

    /**
     * Nodes that share the same "org.renvano.macs" string share one host object, built from the
     * first such node seen. For example, nodes with macs A, A and B give two hosts, the first
     * linked to two nodes.
     */
    @impl def nodes: Seq[VisorNode] = {
        var hostMap = Map.empty[String, VisorHostImpl]

        try {
            client.compute().nodes().map(node => {
                val macs = node.attribute[String]("org.renvano.macs")

                assert(macs != null)

                val host = hostMap.getOrElse(macs, {
                    val h = new VisorHostClientImpl(node)

                    hostMap += macs -> h

                    h
                })

                val n = VisorNodeImpl(node, host)

                host.linkNode(n)

                n
            }).toSeq
        }
        catch {
            case _: GridClientDisconnectedException =>
                Seq.empty
        }
    }

    /**
     * The ping runs on the first connectable node, targets nid, and blocks for the answer. No
     * nodes, a missing node or a client error all return false.
     */
    @impl def pingNode(nid: UUID): Boolean = {
        try {
            connectableNodes().headOption match {
                case Some(node) => executeOne(classOf[VisorPingTask], new VisorPingTaskArg(node.nodeId, nid)).get

                case None => false
            }
        }
        catch {
            case _: VisorNodeMissingException | _: GridClientException =>
                false
        }
    }

    @impl def startNodes(hosts: util.Collection[util.Map[String, Object]], dflts: util.Map[String, Object],
        restart: Boolean, timeout: Int, maxConn: Int): VisorFuture[util.Collection[GridTuple3[String, java.lang.Boolean, String]]] = {
        // Builds one job queue per host specification; hostRuns may stop nodes as a side effect
        // when restart is set.
        val startJobs = GridNodeStartUtils.specifications(hosts, dflts).map(hostRuns(restart, timeout))

        // When every queue is empty, a finished future with an empty list is returned and no
        // worker is spawned.
        if (startJobs.forall(_.isEmpty))
            new VisorSuccessFuture(util.Collections.emptyList())
        else {
            // The future expects exactly as many results as there are queued jobs; for example,
            // queues of 2 and 3 jobs give a total of 5.
            val fut = new VisorCompoundFuture[GridTuple3[String, java.lang.Boolean, String]](startJobs.foldLeft(0)(_ + _.size()))

            // Up to maxConn workers share each queue. The concurrent queue's poll hands every job
            // to exactly one worker.
            for (queue <- startJobs; i <- 1 to maxConn) {
                VisorGuiUtils.spawn({
                    var job = queue.poll()

                    while (job != null) {
                        try {
                            fut.add(job.call())
                        }
                        catch {
                            // A single failing job fails the whole future; the results of later
                            // jobs are then dropped by the future.
                            case e: Exception =>
                                fut.fail(e)
                        }

                        job = queue.poll()
                    }
                })
            }

            fut
        }
    }

    /**
     * @param restart Restart host flag.
     * @param timeout Timeout.
     * @param hostSpec Host name and its start specifications.
     */
    private[this] def hostRuns(restart: Boolean, timeout: Int)(hostSpec: (String, util.Collection[GridRemoteStartSpecification]))
            : ConcurrentLinkedQueue[GridNodeCallable] = {
        val (hostName, specs) = hostSpec

        // An unresolvable host name aborts the whole startNodes call with a GridException.
        val addr =
            try
                InetAddress.getByName(hostName)
            catch {
                case e: UnknownHostException =>
                    throw new GridException("Invalid host name: " + hostName, e)
            }

        // A loopback address maps to the nodes on this machine. Otherwise the host group is chosen
        // whose first node's "org.renvano.ips" string contains the resolved address.
        val nearNodes =
            if (addr.isLoopbackAddress)
                Some(neighbors)
            else
                neighborhoods.find(nodes => {
                    nodes.headOption.exists(n => {
                        val ips = n.attributes.getOrElse("org.renvano.ips", "").asInstanceOf[String]

                        ips.contains(addr.getHostAddress)
                    })
                })

        nearNodes.foreach(nodes => {
            // Connectable nodes are stopped last, so that the projection used to send the stop
            // task still has command nodes while the others are stopped.
            if (restart && !nodes.isEmpty) {
                stopNodes(nodes.filterNot(_.connectable).map(_.id))
                stopNodes(nodes.filter(_.connectable).map(_.id))
            }
        })

        // Starting index for node startup.
        val startIdx = if (restart) 0 else nearNodes.map(_.size).getOrElse(0)

        val nodeRuns = new ConcurrentLinkedQueue[GridNodeCallable]()

        specs.foreach(spec => {
            for (i <- startIdx until spec.nodes())
                nodeRuns.add(new GridNodeCallable(spec, timeout))
        })

        nodeRuns
    }

    /**
     * @return Grid nodes grouped by host.
     */
    private[this] def neighborhoods: Seq[Seq[VisorNode]] = {
        // Calls nodes afresh, so the grouping reflects the current topology; each distinct host
        // contributes its linked nodes.
        nodes.map(_.host).toSet.map((h: VisorHost) => h.nodes).toSeq
    }

    @impl def stopNodes(nids: Seq[UUID]) {
        // IDs not in the current topology are dropped. If none remain, no task is sent. The
        // returned future is not awaited.
        val nidsSet = nodes.map(_.id).intersect(nids).toSet

        if (nidsSet.nonEmpty)
            executeMulti(classOf[VisorStopNodesTask], new VisorNodeIdsArg(nidsSet))
    }

    @impl def restartNodes(nids: Seq[UUID]) {
        val nidsSet = nodes.map(_.id).intersect(nids).toSet

        if (nidsSet.nonEmpty)
            executeMulti(classOf[VisorRestartNodesTask], new VisorNodeIdsArg(nidsSet))
    }

    /**
     * @return Grid nodes from host this GUI started on.
     */
    @impl def neighbors: Seq[VisorNode] = {
        // A node counts as local when its MAC attribute string contains any MAC of this machine.
        val macs = GridUtils.allLocalMACs

        nodes.filter(n => macs.exists(mac => n.attributes("org.renvano.macs").toString.contains(mac)))
    }

    /**
     * Returns null when the topology is empty; otherwise it blocks on the version task.
     */
    @impl def latestVersion = {
        connectableNodes().headOption match {
            case Some(node) => executeOne(classOf[VisorLatestVersionTask], new VisorNodeIdArg(node.nodeId())).get

            case None => null
        }
    }

    @impl def disconnect() {
        try
            // A client that is already closed is not an error here; any other exception is logged
            // and swallowed.
            GridClientFactory.stop(client.id(), false)
        catch {
            case ignored: GridClientClosedException => // Ignore.

            case e: Exception => VisorLogger.omg("Unexpected error on disconnect.", e)
        }
    }

    /** @return Sequence nodes to execute Visor tasks on.*/
    private[this] def connectableNodes(): Seq[GridClientNode] = {
        // Connectable nodes are preferred; if there are none, every node is returned, so the
        // result is empty only when the topology is.
        val allNodes = client.compute().nodes().toSeq

        val cmdNodes = allNodes.filter(_.connectable())

        // No connectable nodes - use all available nodes.
        if (cmdNodes.nonEmpty) cmdNodes else allNodes
    }

    /**
     * @return Projection on connectable nodes.
     */
    private[this] def projection(): GridClientCompute = client.compute().projection(connectableNodes())

    /**
     * @param nid Node ID.
     * @return Whether node with given ID is in topology.
     */
    private[this] def hasNode(nid: UUID): Boolean = {
        // A disconnected client counts as the node being absent.
        try
            client.compute().nodes().exists(_.nodeId() == nid)
        catch {
            case _: GridClientDisconnectedException =>
                false
        }
    }

    /**
     * Only the presence of arg.nodeId is checked. The task is sent to the projection over
     * connectable nodes, with the argument carrying the ID. Errors are returned inside the future
     * instead of being thrown.
     */
    @impl def executeOne[A <: VisorOneNodeArgument, R, T <: VisorOneNodeTask[A,R]](task: Class[T], arg: A): VisorFuture[R] = {
        if (!hasNode(arg.nodeId))
            new VisorExceptionFuture(VisorNodeMissingException(arg.nodeId))
        else {
            val prj = projection()

            if (prj.nodes().nonEmpty) {
                try {
                    new VisorClientFuture(prj.executeAsync(task.getName, arg))
                }
                catch {
                    case e: Exception =>
                        new VisorExceptionFuture(e)
                }
            }
            else
                new VisorExceptionFuture(VisorNodeMissingException("Command node not found"))
        }
    }

    @impl def executeMulti[A <: VisorMultiNodeArgument, R, T <: VisorMultiNodeTask[A,R]](task: Class[T], arg: A): VisorFuture[R] = {
        // The first ID not in topology fails the whole call before anything is sent.
        arg.nodeIds.find(nid => !hasNode(nid)) match {
            case Some(nid) =>
                new VisorExceptionFuture(VisorNodeMissingException(nid))

            case None =>
                val prj = projection()

                if (prj.nodes().nonEmpty) {
                    try
                        new VisorClientFuture(prj.executeAsync(task.getName, arg))
                    catch {
                        case e: Exception =>
                            new VisorExceptionFuture(e)
                    }
                }
                else
                    new VisorExceptionFuture(VisorNodeMissingException("Command node not found"))
        }
    }
}

/**
 * Companion object that does initialization of the client.
 */
object VisorClientModelDriver {
    /**
     * Creates new Visor GUI model driver with given connection parameters.
     *
     * @param addr Visor instance to connect to.
     */
    def apply(addr: VisorServerAddress): VisorClientModelDriver = {
        // The pinging values are 10000 and 30000, and the client is given the single resolved
        // address as its only server.
        val cfg = new GridClientConfiguration()

        cfg.setPingInterval(10000)
        cfg.setPingTimeout(30000)
        cfg.setServers(util.Collections.singleton(addr.resolve().toString))

        new VisorClientModelDriver(addr, GridClientFactory.start(cfg))
    }
}

/**
 * Job to get grid name.
 */
@GridInternal
private class VisorGridNameTask extends VisorOneNodeTask[VisorNodeIdArg, String] {
    /**
     * Runs on the chosen grid node and returns that node's grid name.
     */
    @impl def run(g: GridEx, arg: VisorNodeIdArg): String = g.name
}

/**
 * Job to get latest version.
 */
@GridInternal
private class VisorLatestVersionTask extends VisorOneNodeTask[VisorNodeIdArg, String] {
    @impl def run(g: GridEx, arg: VisorNodeIdArg): String = g.product.latestVersion
}

/**
 * Ping task argument.
 */
case class VisorPingTaskArg(@impl nodeId: UUID, nodeToPing: UUID) extends VisorOneNodeArgument

/**
 * Job to ping node.
 */
@GridInternal
private class VisorPingTask extends VisorOneNodeTask[VisorPingTaskArg, Boolean] {
    /**
     * The ping is made from the node that runs the job, toward arg.nodeToPing.
     */
    @impl def run(g: GridEx, arg: VisorPingTaskArg): Boolean = g.pingNode(arg.nodeToPing)

    /**
     * An empty projection or a topology change during the ping is reported as false instead of an
     * error.
     */
    override def reduce(res: GridComputeJobResult): Boolean = {
        try
            super.reduce(res)
        catch {
            case ignored: GridEmptyProjectionException => false // Ignore.
            case ignored: GridTopologyException => false // Ignore.
        }
    }
}

/**
 * Stop nodes.
 */
@GridInternal
class VisorStopNodesTask extends VisorMultiNodeTask[VisorNodeIdsArg, Unit] {
    /**
     * The kill runs on its own thread so that execute can return its dummy result before the node
     * shuts down.
     */
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg) = new GridComputeJobAdapter() {
        @impl def execute(): Object = {
            new Thread(new Runnable {
                override def run() {
                    RenvaNo.kill(true)
                }
            }, "grid-stopper").start()

            new VisorDummyObject
        }
    }

    /**
     * There is nothing to combine, since each job only schedules a shutdown.
     */
    @impl def reduce(results: JavaList[GridComputeJobResult]) {
        // No-op.
    }
}

/**
 * Restart nodes.
 */
@GridInternal
class VisorRestartNodesTask extends VisorMultiNodeTask[VisorNodeIdsArg, Unit] {
    /**
     * As with stopping, the restart runs on a separate thread so that the job can return first.
     */
    @impl protected def job(nid: UUID, arg: VisorNodeIdsArg) = new GridComputeJobAdapter() {
        @impl def execute(): Object = {
            new Thread(new Runnable {
                override def run() {
                    RenvaNo.restart(true)
                }
            }, "grid-restarter").start()

            new VisorDummyObject
        }
    }

    @impl def reduce(results: JavaList[GridComputeJobResult]) {
        // No-op.
    }
}

/**
 * Future for sequenced start nodes execution.
 *
 * @param totCnt Total count.
 */
private class VisorCompoundFuture[T](totCnt: Int) extends VisorFuture[util.Collection[T]] {
    /**
     * Guards res and both listener lists; listeners are called while the lock is held.
     */
    private val lock = new ReentrantLock()

    private val done = lock.newCondition()

    /**
     * Left holds results while they are being collected; Right holds the failure. The future is
     * complete when the list reaches totCnt entries or when Right is set.
     */
    private var res: Either[util.ArrayList[T], Exception] = Left(new util.ArrayList[T](totCnt))

    private val succLsnrs = new ListBuffer[(util.Collection[T]) => Unit]()

    private val failLsnrs = new ListBuffer[(Exception) => Unit]()

    /**
     * @param item Completed job result.
     */
    def add(item: T) {
        lock.lock()

        try {
            res match {
                // Adds after completion or after failure are ignored, so the list never exceeds
                // totCnt.
                case Left(list) if list.size() < totCnt =>
                    list.add(item)

                    if (list.size() == totCnt) {
                        done.signalAll()

                        succLsnrs foreach(_(list))
                    }

                case _ => // No-op.
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Fail future.
     */
    def fail(ex: Exception) {
        lock.lock()

        try {
            res match {
                // A failure counts only before all results are in; once the list is full, the
                // future stays successful.
                case Left(list) if list.size() < totCnt =>
                    res = Right(ex)

                    done.signalAll()

                    failLsnrs foreach(_(ex))

                case _ => // No-op.
            }
        } finally {
            lock.unlock()
        }
    }

    @impl def get: util.Collection[T] = {
        lock.lock()

        try {
            // Blocks while results are still pending. With totCnt of 0 the list starts full, so
            // get returns at once.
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

    @impl def listen(success: (util.Collection[T]) => Unit, failure: (Exception) => Unit) {
        lock.lock()

        try {
            res match {
                // A finished future calls the matching callback at once on the caller's thread; a
                // pending one stores both callbacks for add or fail to call.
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

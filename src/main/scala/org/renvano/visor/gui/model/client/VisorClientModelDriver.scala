/*
 * Connects to a cluster through a thin client bound to one server or router address, and runs
 * Visor compute tasks on chosen nodes through it. The companion object builds and validates that
 * client: ping settings, marshaller, optional SSL and credentials, then a forced topology refresh.
 * The driver collects node data group by group, and every group shares one overall time budget. It
 * starts nodes over SSH by feeding per-host work queues into a compound future, and it forwards
 * the client's topology events to at most one installed listener. VisorClientNode reads the node
 * attributes the driver needs, and VisorCompoundFuture gathers a fixed number of results under a
 * lock.
 */
package org.renvano.visor.gui.model.client

import java.io.{File, FileNotFoundException}
import java.net.InetAddress._
import java.util.concurrent._
import java.util.concurrent.locks._
import java.util.{ArrayList => JavaArrayList, Collection => JavaCollection, Collections => JavaCollections, Map => JavaMap, UUID}

import org.apache.ignite.cluster.ClusterStartNodeResult
import org.apache.ignite.compute._
import org.apache.ignite.internal.client.marshaller.optimized.GridClientZipOptimizedMarshaller
import org.apache.ignite.internal.client.ssl.GridSslBasicContextFactory
import org.apache.ignite.internal.client.{GridClient, GridClientClosedException, GridClientCompute, GridClientConfiguration, GridClientDisconnectedException, GridClientFactory, GridClientNode, GridClientTopologyListener}
import org.apache.ignite.internal.util.IgniteUtils
import org.apache.ignite.internal.util.lang.GridFunc
import org.apache.ignite.internal.util.nodestart.IgniteNodeStartUtils._
import org.apache.ignite.internal.util.nodestart.{IgniteRemoteStartSpecification, IgniteSshHelper, StartNodeCallable}
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.node.{VisorNodeDataCollectorTaskArg, VisorNodeDataCollectorTaskResult, VisorNodePingTask, VisorNodePingTaskArg, VisorNodePingTaskResult}
import org.apache.ignite.internal.visor.util.VisorTaskUtils.escapeName
import org.apache.ignite.internal.visor.{VisorMultiNodeTask, VisorOneNodeTask}
import org.apache.ignite.internal.{IgniteComponentType, IgniteNodeAttributes}
import org.apache.ignite.lang.IgniteProductVersion
import org.apache.ignite.plugin.security.SecurityCredentialsProvider
import org.apache.ignite.visor.plugin.VisorTopologyListener
import org.renvano.grid.internal.visor.security.VisorSecuritySubject
import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.gui.VisorGuiUtils.{shortUUIDList, spawn}
import org.renvano.visor.gui.log.VisorLogger.omg
import org.renvano.visor.gui.model.VisorGuiModelDriver.{EVT_LAST_ORDER_KEY, EVT_THROTTLE_CNTR_KEY}
import org.renvano.visor.gui.model.data.VisorConnectionKind.{EXTERNAL => EXT}
import org.renvano.visor.gui.model.data.{VisorDriverNode, VisorServerAddress, VisorSslParameters}
import org.renvano.visor.gui.model.util.VisorModelUtils
import org.renvano.visor.gui.model.{VisorExceptionFuture, VisorFuture, VisorGuiModelDriver, VisorNodeMissingException, VisorSuccessFuture}
import org.renvano.visor.utils.VisorDebug.trace

import scala.collection.JavaConversions._
import scala.collection.SortedSet
import scala.collection.mutable.ArrayBuffer

/**
 * Client-based metadata driver.
 * 
 * @param connAddr Server address.
 * @param ssl SSL parameters.
 * @param client Client instance.
 * @param secure Whether grid is secured.
 */
class VisorClientModelDriver(
    connAddr: VisorServerAddress,
    @impl val ssl: Option[VisorSslParameters],
    private[this] val client: GridClient,
    override val secure: Boolean)
    extends VisorGuiModelDriver {
    // Both values are required. connectAddress, connectedTo and every client call read them
    // without checking for null.
    assert(connAddr != null)
    assert(client != null)

    @impl val kind = EXT
    
    /**
     * The install and uninstall calls write this field, and the client's topology callbacks read
     * it, so it is volatile to make updates visible across those threads.
     */
    @volatile private[this] var topLsnr: Option[VisorTopologyListener] = None
    
    /**
     * The client only ever sees this one adapter. It passes each added or removed node ID to the
     * current listener as a task on its own pool, so the client callback never runs listener code
     * itself. If no listener is set, the event is dropped.
     */
    private[this] val topLsnrImpl = new GridClientTopologyListener {
        val pool = VisorExecutors.newSingleThreadExecutor("client-topology-listener")
        
        override def onNodeAdded(node: GridClientNode) {
            topLsnr foreach (lsnr => pool.spawn("onNodeAdded") {
                lsnr.onNodeJoin(node.nodeId())
            })
        }

        override def onNodeRemoved(node: GridClientNode) {
            topLsnr foreach (lsnr => pool.spawn("onNodeRemoved") {
                lsnr.onNodeLeft(node.nodeId())
            })
        }
    }
    
    @impl val configPath = None
    
    @impl val connectAddress = Some(connAddr)
    
    @impl val connectedTo = connAddr.toString()
    
    @volatile private var igniteInstanceNameVal: Option[String] = None

    /**
     * Only one listener is held, so a new call replaces the previous one. The same adapter is
     * registered again each time.
     */
    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        topLsnr = Option(lsnr)

        client.addTopologyListener(topLsnrImpl)
    }

    /**
     * The argument is ignored: whichever listener is set gets cleared, and the adapter is
     * unregistered.
     */
    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        topLsnr = None

        client.removeTopologyListener(topLsnrImpl)
    }

    @impl def active: Boolean = client.state().active()
    
    @impl def igniteInstanceName = igniteInstanceNameVal

    @impl def connected = client.connected()

    /**
     * Nodes are split into groups of CLUSTER_SEGMENT_SIZE, and each group gets one multi-node
     * task. The method then waits on each future in turn. A failed or timed-out group is logged
     * and skipped, so the result can hold data from only some groups.
     */
    @impl def collectAll(
        timeout: Long,
        taskMonitoringEnabled: Boolean,
        collectClients: Boolean,
        collectSystemCaches: Boolean,
        collectCacheMetrics: Boolean,
        cacheGrps: Seq[String]
    ): VisorNodeDataCollectorTaskResult = {
        // Collect data from client visible nodes.
        val prjNodes = if (collectClients) clientNodes else clientNodes.filterNot(_.client)

        // With no nodes, this empty result is what gets returned.
        var data: VisorNodeDataCollectorTaskResult = emptyDataCollectorResult

        if (prjNodes.nonEmpty) {
            initCollectProgress(prjNodes.size)
            
            // The first node alone decides the task class and result type for every group, so a
            // mixed topology is treated as a whole by that one node's kind.
            val renvano = prjNodes.head.renvano
            
            if (renvano)
                data = emptyEntDataCollectorResult
            
            val futs = ArrayBuffer.empty[VisorFuture[VisorNodeDataCollectorTaskResult]]
            
            val groupedNids = prjNodes.grouped(CLUSTER_SEGMENT_SIZE)
            
            for (grp <- groupedNids) {
                val nids = grp.map(_.id)
                
                val fut = executeMulti(if (renvano) GG_DATA_COLLECTOR_TASK else IGNITE_DATA_COLLECTOR_TASK,
                    nids,
                    new VisorNodeDataCollectorTaskArg(
                        taskMonitoringEnabled,
                        EVT_LAST_ORDER_KEY,
                        EVT_THROTTLE_CNTR_KEY,
                        collectSystemCaches,
                        collectCacheMetrics,
                        toJavaSet(cacheGrps)
                    )
                ).asInstanceOf[VisorFuture[VisorNodeDataCollectorTaskResult]]
    
                // The group's node IDs are kept on the future so that a failure message can name
                // them.
                fut.payload = nids
    
                fut.listen(onCollectSuccess, onCollectFailed)
    
                futs += fut
            }

            val start = System.currentTimeMillis()

            // Each wait gets only what is left of the overall budget. With a timeout of 10000, if
            // the first group returns after 4000 the next wait is 6000. Once the time passed goes
            // beyond 10000, every later wait is 1 ms, and the field stays at 1 because it is only
            // updated while it is above 1.
            var partTimeout = timeout

            futs.foreach(f => {
                try {
                    data.add(f.get(partTimeout))
                }
                catch {
                    case e: Throwable =>
                        omg("Visor failed to collect metrics from cluster on nodes: " +
                            shortUUIDList(f.payload, CLUSTER_SEGMENT_SIZE), e)
                }
                finally {
                    if (partTimeout > 1) {
                        val passed = System.currentTimeMillis() - start

                        partTimeout = {
                            if (passed > timeout)
                                1
                            else
                                timeout - passed
                        }
                    }
                }
            })

            touchCollect(true, 1.0)
        }
        else
            touchCollect(false, -1.0)

        // The instance name is the first grid name after sorting by escapeName, or None when the
        // result holds no names.
        igniteInstanceNameVal = data.getGridNames.values().toSeq.sortBy(escapeName).headOption

        data
    }

    /**
     * This client driver never reports a node as a Visor node.
     */
    @impl def visorNode(nid: UUID) = false

    /**
     * A disconnected client yields an empty sequence here instead of an exception.
     */
    @impl def nodes: Seq[VisorDriverNode] = {
        try {
            client.compute().nodes().map(VisorDriverNode(_)).toSeq
        }
        catch {
            case ignored: GridClientDisconnectedException ⇒ Seq.empty
        }
    }

    /**
     * This works like nodes, but wraps each node so that collectAll can read its client and
     * renvano flags.
     */
    private def clientNodes: Seq[VisorClientNode] = {
        try {
            client.compute().nodes().map(node ⇒ new VisorClientNode(node)).toSeq
        }
        catch {
            case ignored: GridClientDisconnectedException ⇒ Seq.empty
        }
    }
        
    /**
     * The ping task runs on the first connectable node other than the target, and on the target
     * itself only when no other node exists. Any failure, including the 30-second wait running
     * out, returns an unsuccessful result stamped with the current time and -1.
     */
    @impl def pingNode(nid: UUID): VisorNodePingTaskResult = {
        // Gets first available node from topology, do not ping node by itself.
        try {
            val taskNid = connectableNodes().collectFirst({
                case node if node.nodeId != nid ⇒ node.nodeId
            }).getOrElse(nid)

            executeOne(classOf[VisorNodePingTask], taskNid, new VisorNodePingTaskArg(nid)).get(30000)
        }
        catch {
            case e: Throwable ⇒
                omg("Visor failed to ping node: " + nid)

                new VisorNodePingTaskResult(false, System.currentTimeMillis, -1)
        }
    }

    /**
     * Each host gets a queue of start callables. If every queue is empty, the future is already
     * complete with an empty list. Otherwise maxConn workers drain each host's queue. For example,
     * 2 hosts with 3 and 1 callables and a maxConn of 2 give a future expecting 4 results, with 4
     * workers. The first failure fails the whole future.
     */
    @impl def startNodes(
        hosts: JavaCollection[JavaMap[String, AnyRef]],
        dflts: JavaMap[String, AnyRef],
        restart: Boolean,
        timeout: Int,
        maxConn: Int): VisorFuture[JavaCollection[ClusterStartNodeResult]] = {
        val startJobs = specifications(hosts, dflts).map(hostSpec => hostRuns(restart, timeout)(hostSpec))
    
        val future =
            if (startJobs.forall(_.isEmpty))
                new VisorSuccessFuture[JavaCollection[ClusterStartNodeResult]](JavaCollections.emptyList(), "StartNodes")
            else {
                val fut = new VisorCompoundFuture[ClusterStartNodeResult](
                    startJobs.foldLeft(0)(_ + _.size()),
                    "StartNodes"
                )
            
                startJobs.foreach(queue =>
                    (1 to maxConn) foreach (_ =>
                        spawn("start-nodes", {
                            var r = queue.poll()
            
                            while (r != null) {
                                try {
                                    fut.add(r.call())
                                }
                                catch {
                                    case e: Throwable ⇒ fut.fail(e)
                                }
                            
                                r = queue.poll()
                            }
                        })
                    )
                )
                
                fut
            }
            
        future
    }
    
    /**
     * The flag is the restart flag from startNodes. An unresolvable host name fails with
     * IgniteCheckedException. A loopback address maps to this machine's neighbors; any other
     * address matches nodes whose IP attribute text contains it.
     */
    private[this] def hostRuns(stop: Boolean, timeout: Int)(hostSpec: (String, JavaCollection[IgniteRemoteStartSpecification])) = {
        val sshProcessor: IgniteSshHelper = IgniteComponentType.SSH.create(false)
    
        val (hostName, specs) = hostSpec
    
        val addr = try {
            getByName(hostName)
        }
        catch {
            case e:java.net.UnknownHostException =>
                throw new org.apache.ignite.IgniteCheckedException("Invalid host name: " + hostName, e)
        }
    
        val nearNodes =
            if (addr.isLoopbackAddress)
                neighbors
            else
                nodes.filter(n => n.attributes.getOrElse(IgniteNodeAttributes.ATTR_IPS, "").toString.contains(addr.getHostAddress))
    
        // The non-connectable nodes are stopped first, and the connectable ones this client
        // reaches are stopped after them.
        if (stop && nearNodes.nonEmpty) {
            stopNodes(nearNodes.filterNot(_.connectable).map(_.id))
        
            stopNodes(nearNodes.filter(_.connectable).map(_.id))
        }
    
        // Without restart, nodes already running near the host count toward each spec's total. For
        // example, a spec asking for 3 with 1 nearby yields 2 callables, and a count at or above
        // the total yields none.
        val startIdx = if (stop) 0 else nearNodes.size
    
        val nodeRuns = new ConcurrentLinkedQueue[StartNodeCallable]()

        specs.foreach(spec => {
            (startIdx until spec.nodes()) foreach (_ =>
                nodeRuns.add(sshProcessor.nodeStartCallable(spec, timeout))
            )
        })
    
        nodeRuns
    }

    /**
     * @return Sequence of neighbors nodes.
     */
    @impl def neighbors: Seq[VisorDriverNode] = {
        // The MACs are sorted before hashing, so the host ID does not depend on the order the
        // interfaces are listed in. It matches nodes on the same machine as this process.
        val hostId = VisorModelUtils.hostId(SortedSet(IgniteUtils.allLocalMACs.toSeq: _*))
    
        nodes.filter(node => hostId == node.hostId)
    }
    
    /**
     * The client is stopped without waiting for pending work. An already closed client is ignored,
     * and other errors are logged, not thrown.
     */
    @impl def disconnect() {
        try {
            GridClientFactory.stop(client.id(), false)
        }
        catch {
            case ignored: GridClientClosedException ⇒ // Client is already closed.
            case e: Throwable ⇒ omg("Unexpected error on disconnect.", e)
        }
    }

    /**
     * Through a router every node is reachable. On a direct connection only nodes flagged
     * connectable are used.
     */
    private[this] def connectableNodes(): Seq[GridClientNode] = {
        val nodes = client.compute().nodes().toSeq

        if (connAddr.router) nodes else nodes.filter(_.connectable)
    }

    /**
     * Requested IDs that aren't connectable are dropped. If none remain, for example with an empty
     * list, the projection falls back to all connectable nodes, so the task may run somewhere
     * other than where it was asked.
     */
    private[this] def projection(nids: Iterable[UUID] = Iterable.empty[UUID]): GridClientCompute = {
        val allNodes = connectableNodes()

      val targetNodes = allNodes.filter(node => nids.contains(node.nodeId))

        client.compute().projection(seqAsJavaList(if (targetNodes.nonEmpty) targetNodes else allNodes))
    }

    /**
     * A disconnected client counts as not having the node.
     */
    private[this] def hasNode(nid: UUID): Boolean = {
        try
            client.compute().nodes.exists(_.nodeId == nid)
        catch {
            case ignored: GridClientDisconnectedException ⇒ false
        }
    }
    
    /**
     * Callers always get a future. An empty projection and any exception thrown while submitting
     * both become failed futures instead of thrown errors.
     */
    private[this] def execute0[A, R](taskName: String, arg: A, prj: GridClientCompute) = {
        if (prj.nodes().isEmpty)
            VisorExceptionFuture(VisorNodeMissingException("Connectable node not found"), taskName)
        else {
            try {
                trace("Task started: " + taskName)

                VisorClientFuture(prj.executeAsync[R](taskName, arg), taskName)
            }
            catch {
                case e: Exception ⇒ VisorExceptionFuture(e, taskName)
            }
        }
    }
    
    @impl def execute[A, R](taskCls: Class[_ <: ComputeTask[A, R]], nids: Iterable[UUID], arg: A) =
        execute0(taskCls.getName, arg, projection(nids))

    @impl def execute[A, R](taskName: String, nids: Iterable[UUID], arg: A) =
        execute0(taskName, arg, projection(nids))
    
    /**
     * The node is checked first because the projection would otherwise quietly fall back to other
     * nodes. A missing node gives a failed future labelled with the task's simple name.
     */
    @impl def executeOne[A, R](task: Class[_ <: VisorOneNodeTask[A, R]], nid: UUID, arg: A): VisorFuture[R] = {
        if (hasNode(nid))
            execute0(task.getName, toTaskArgument(nid, arg, debugState), projection(Seq(nid))).asInstanceOf[VisorFuture[R]]
        else
            VisorExceptionFuture(VisorNodeMissingException(nid), task.getSimpleName)
    }

    /**
     * No presence check is made here, so IDs that are missing or unreachable fall back as
     * projection describes.
     */
    @impl def executeMulti[A, R, J](task: Class[_ <: VisorMultiNodeTask[A, R, J]], nids: Iterable[UUID], arg: A) =
        execute0(task.getName, toTaskArgument(nids, arg, debugState), projection(nids))

    /**
     * Forces a full topology refresh and returns nothing. Any error from the refresh propagates to
     * the caller.
     */
    @throws[Exception]
    override def lastError() {
        client.compute().refreshTopology(true, true)
    }

    /**
     * The result is None when no login is given or no node is visible. Otherwise the security data
     * of the first node is fetched, waiting up to 30 seconds, and searched for that login. A
     * timeout or task failure is thrown to the caller.
     */
    @impl def securitySubject(loginOpt: Option[String]): Option[VisorSecuritySubject] = {
        val none = Option.empty[VisorSecuritySubject]

        loginOpt.fold(none)(login => {
            clientNodes.headOption.fold(none)(node => {
                collectSecurity(node.id).get(30000).find(subj => GridFunc.eq(subj.getLogin, login))
            })
        })
    }
}

object VisorClientModelDriver {
    def apply(
        addr: VisorServerAddress,
        credsProvider: Option[SecurityCredentialsProvider] = None,
        ssl: Option[VisorSslParameters]
    ): VisorClientModelDriver = {
        // The ping interval is 5 seconds and the ping timeout is 30 seconds. The default
        // marshaller is wrapped with the zip optimized marshaller together with all plugin
        // providers.
        val cfg = new GridClientConfiguration()

        cfg.setPingInterval(5000)
        cfg.setPingTimeout(30000)

        cfg.setMarshaller(new GridClientZipOptimizedMarshaller(cfg.getMarshaller, IgniteUtils.allPluginProviders()))

        // The one resolved address is set as a router or as a server, as the address's router flag
        // says.
        val srvs = JavaCollections.singleton(addr.resolve.toString)

        if (addr.router)
            cfg.setRouters(srvs)
        else
            cfg.setServers(srvs)

        // Each store path must resolve to a file, or FileNotFoundException is thrown. Disabling
        // the trust store installs a trust manager that skips checking and sets no trust store
        // path. Cipher suites and protocols are set only when they are not empty.
        ssl.foreach(p => {
            val factory = new GridSslBasicContextFactory()

            factory.setProtocol(p.protocol)
            factory.setKeyAlgorithm(p.algorithm)

            factory.setKeyStoreType(p.storeType)

            IgniteUtils.resolveIgnitePath(p.keyStoreFilePath) match {
                case file: File => factory.setKeyStoreFilePath(file.getAbsolutePath)
                case _ => throw new FileNotFoundException("Key store file is not found")
            }

            factory.setKeyStorePassword(p.keyStorePwd)

            if (p.trustStoreDisabled)
                factory.setTrustManagers(GridSslBasicContextFactory.getDisabledTrustManager)
            else {
                IgniteUtils.resolveIgnitePath(p.trustStoreFilePath) match {
                    case file: File => factory.setTrustStoreFilePath(file.getAbsolutePath)
                    case _ => throw new FileNotFoundException("Trust store file is not found")
                }

                factory.setTrustStorePassword(p.trustStorePwd)
            }

            if (!GridFunc.isEmpty(p.cipherSuites))
                factory.setCipherSuites(p.cipherSuites: _*)

            if (!GridFunc.isEmpty(p.protocols))
                factory.setProtocols(p.protocols: _*)

            cfg.setSslContextFactory(factory)
        })

        credsProvider.foreach(p ⇒ cfg.setSecurityCredentialsProvider(p))

        // The refresh below is the first real round trip. If it fails, the started client is
        // stopped, any error from stopping is swallowed, and the original exception is rethrown.
        val client = GridClientFactory.start(cfg)

        // Force topology refresh to validate connection.
        try
            client.compute().refreshTopology(true, true)
        catch {
            case e: Exception =>
                try
                    GridClientFactory.stop(client.id, false)
                catch {
                    case ignored: Exception ⇒ // No-op.
                }

                throw e
        }

        // The grid counts as secured exactly when a credentials provider was supplied.
        new VisorClientModelDriver(addr, ssl, client, credsProvider.nonEmpty)
    }
}

/**
  * Thin wrapper for GridClientNode.
  * 
  * @param node Grid client node instance.
  */
private class VisorClientNode(val node: GridClientNode) {
    // A missing client-mode attribute reads as false, because Scala turns null into false when it
    // is cast to Boolean. A node counts as renvano only if the plugin attribute key is present.
    assert(node != null)

    /** Node ID. */
    val id: UUID = node.nodeId

    /** Grid node version. */
    val version = IgniteProductVersion.fromString(node.attribute[String](IgniteNodeAttributes.ATTR_BUILD_VER))

    /** Whether node is RenvaNo node. */
    val renvano = node.attributes().containsKey("plugins.gg.node")

    /** Whether node is a client node. */
    val client: Boolean = node.attributes().get(IgniteNodeAttributes.ATTR_CLIENT_MODE).asInstanceOf[Boolean]

    /**
      * Order of this node in grid.
      */
    val order: Long = node.order
}

/**
 * Future that waits for specified amount of results and aggregate them.
 *
 * @param totCnt Expected number of results.
 * @param taskName Task name.
 */
private class VisorCompoundFuture[T](totCnt: Int, taskName: String) extends VisorFuture[JavaCollection[T]] {
    /**
     * The lock guards res and both listener lists, and the condition wakes threads blocked in get.
     */
    private val lock = new ReentrantLock()

    private val done = lock.newCondition()

    /**
     * Left holds results while they are still arriving, and Right holds the first failure. The
     * list is sized to totCnt ahead of time.
     */
    private var res: Either[JavaArrayList[T], Throwable] = Left(new JavaArrayList[T](totCnt))

    private val succLsnrs = new scala.collection.mutable.ListBuffer[JavaCollection[T] => Unit]()
    private val failLsnrs = new scala.collection.mutable.ListBuffer[Throwable => Unit]()

    /**
     * Items that arrive once the list is full or after a failure are ignored. For example, with
     * totCnt 3 the third add wakes the waiters and runs the success listeners while the lock is
     * still held.
     */
    def add(item: T) {
        lock.lock()

        try {
            res match {
                case Left(lst) if lst.size() < totCnt =>
                    lst.add(item)

                    if (lst.size() == totCnt) {
                        done.signalAll()

                        succLsnrs.foreach(_(lst))
                    }
                case _ =>
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * Only a failure that comes before completion is recorded. Later failures, and any failure
     * after all results are in, are ignored.
     */
    def fail(ex: Throwable) {
        lock.lock()

        try {
            res match {
                case Left(lst) if lst.size() < totCnt =>
                    res = Right(ex)

                    done.signalAll()

                    failLsnrs.foreach(_(ex))
                case _ =>
            }
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * The wait keeps the nanoseconds left over between wakeups. A timeout of 0 on an unfinished
     * future throws TimeoutException at once. A recorded failure is rethrown, and partial results
     * are never returned.
     */
    @impl def get(timeout: Long): JavaCollection[T] = {
        lock.lock()

        try {
            def left = res.left.toOption

            var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)

            while (left.exists(_.size() < totCnt)) {
                if (nanos <= 0)
                    throw new TimeoutException("Task timed out: " + taskName)

                nanos = done.awaitNanos(nanos)
            }

            val lst = res match {
                case Left(l) ⇒ l
                case Right(ex) ⇒ throw ex
            }

            trace("Task finished: " + taskName)

            lst
        }
        catch {
            case e: Throwable ⇒
                trace("Task failed: " + taskName, -1, e)

                throw e
        }
        finally {
            lock.unlock()
        }
    }

    /**
     * On a finished future the matching callback runs at once, in the calling thread. Otherwise
     * both callbacks are stored and run later by add or fail.
     */
    @impl def listen(success: JavaCollection[T] => Unit, failure: Throwable => Unit) {
        lock.lock()

        try {
            res match {
                case Left(lst) if lst.size() == totCnt =>
                    success(lst)

                case Left(lst) =>
                    succLsnrs += success
                    failLsnrs += failure

                case Right(ex) =>
                    failure(ex)
            }
        }
        finally {
            lock.unlock()
        }
    }
}

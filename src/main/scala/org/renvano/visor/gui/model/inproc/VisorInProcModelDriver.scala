/*
 * Opens a Visor GUI model driver on top of an in-process Ignite client node and answers the GUI's
 * queries through that node's cluster, compute and events APIs. The companion object loads a
 * single Spring configuration, adjusts it, and starts the node with the daemon flag set and
 * shutdown hooks off, restoring both flags afterwards. It also remembers the path and credentials
 * so that reconnect can repeat the start. The class turns asynchronous Ignite results into
 * VisorFuture objects and runs errors through VisorDriverDisconnectedException.check before
 * returning empty results or exception futures. Discovery events go to at most one installed
 * topology listener through a worker pool.
 */
package org.renvano.visor.gui.model.inproc

import java.net.URL
import java.util.{Collection => jCollection, Map => jMap, UUID}

import org.apache.ignite.cluster.{ClusterGroup, ClusterStartNodeResult}
import org.apache.ignite.compute.ComputeTask
import org.apache.ignite.configuration.IgniteConfiguration
import org.apache.ignite.events.EventType._
import org.apache.ignite.events.{DiscoveryEvent, Event}
import org.apache.ignite.internal.cluster.ClusterGroupEmptyCheckedException
import org.apache.ignite.internal.compute.ComputeTaskTimeoutCheckedException
import org.apache.ignite.internal.util.future.IgniteFutureImpl
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.util.spring.IgniteSpringHelper
import org.apache.ignite.internal.util.typedef.X
import org.apache.ignite.internal.visor.node.{VisorNodeDataCollectorTaskArg, VisorNodeDataCollectorTaskResult, VisorNodePingTaskResult}
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.apache.ignite.internal.visor.{VisorMultiNodeTask, VisorOneNodeTask}
import org.apache.ignite.internal.{IgniteComponentType, IgniteEx}
import org.apache.ignite.lang.IgnitePredicate
import org.apache.ignite.plugin.PluginNotFoundException
import org.apache.ignite.plugin.security.SecurityCredentialsProvider
import org.apache.ignite.spi.IgniteSpiException
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder
import org.apache.ignite.visor.plugin.VisorTopologyListener
import org.apache.ignite.{IgniteCheckedException, IgniteException, IgniteState, IgniteSystemProperties, Ignition}
import org.renvano.grid.configuration.RenvaNoConfiguration
import org.renvano.grid.internal.GridPluginUtils._
import org.renvano.grid.internal.visor.security.VisorSecuritySubject
import org.renvano.grid.internal.visor.util.VisorTaskUtilsEnt._
import org.renvano.visor.concurrent.VisorExecutors
import org.renvano.visor.gui.VisorGuiUtils.shortUUIDList
import org.renvano.visor.gui.log.VisorLogger.{omg, warning}
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.VisorGuiModelDriver.{EVT_LAST_ORDER_KEY, EVT_THROTTLE_CNTR_KEY}
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorDriverNode}
import org.renvano.visor.utils.VisorDebug._

import scala.collection.JavaConversions._

/**
 * Inprocess-based RenvaNo driver.
 */
class VisorInProcModelDriver(
    private[this] val grid: IgniteEx,
    cfgPath: String,
    override val secure: Boolean) extends VisorGuiModelDriver {
    // Every method below dereferences grid with no null check, so a null grid is rejected here at
    // construction when assertions are enabled.
    assert(grid != null)

    @impl val kind = VisorConnectionKind.INTERNAL

    /** Topology listener. */
    @volatile
    private[this] var topLsnr: Option[VisorTopologyListener] = None

    /**
     * Local topology listener.
     */
    private[this] val topLsnrImpl = new IgnitePredicate[Event] {
        /** Internal worker pool. */
        val pool =  VisorExecutors.newSingleThreadExecutor("inproc-topology-listener")

        /** Local event handler. */
        override def apply(evt: Event): Boolean = {
            // Only discovery events are forwarded; any other event type that reaches this
            // predicate is dropped without being passed on.
            evt match {
                // The listener is read when the event arrives, and nothing is spawned if none is
                // installed. A callback already handed to the pool still runs even if the listener
                // is uninstalled afterwards.
                case (de: DiscoveryEvent) => topLsnr.foreach(lsnr => pool.spawn("processDiscoveryEvent") {
                    de.`type`() match {
                        case EVT_NODE_JOINED => lsnr.onNodeJoin(de.eventNode().id())
                        case EVT_NODE_LEFT => lsnr.onNodeLeft(de.eventNode().id())
                        case EVT_NODE_FAILED => lsnr.onNodeFailed(de.eventNode().id())
                        case EVT_NODE_SEGMENTED => lsnr.onNodeSegmented(de.eventNode().id())
                        // Discovery event types other than the four subscribed ones fall through
                        // here and are not passed on.
                        case _ =>
                    }
                })
                case _ =>
            }

            // Returning true keeps this predicate registered with Ignite's local listener;
            // returning false would unsubscribe it after the first event.
            true
        }
    }

    /**
     * Creates disconnected future with exception.
     *
     * @param e Exception to return from returned future.
     * @param taskName Task name.
     * @return Created future without real communication.
     */
    private[this] def disconnectedFuture(e: Throwable, taskName: String): VisorExceptionFuture = {
        // The failure is reported through a future instead of being thrown, so callers handle a
        // stopped grid the same way as a failed task. The original cause stays attached.
        new VisorExceptionFuture(new IllegalStateException(
            "Grid is in invalid state to perform this operation. " +
                "It either not started yet or has already being or have stopped", e), taskName)
    }

    /**
     * @param lsnr Listener.
     */
    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        try {
            // The listener is stored before the local listener is registered, so events delivered
            // straight after registration already find it.
            topLsnr = Option(lsnr)

            // Enables the whole VISOR_ALL_EVTS_ENT set locally, not just the four discovery types
            // listened to below.
            grid.events().enableLocal(VISOR_ALL_EVTS_ENT:_*)
            grid.events().localListen(topLsnrImpl, EVT_NODE_JOINED, EVT_NODE_LEFT, EVT_NODE_FAILED, EVT_NODE_SEGMENTED)
        }
        catch {
            case e: Throwable =>
                // Errors from installing the listener go to the disconnect check as
                // non-recoverable. The listener field stays set even if registration failed.
                VisorDriverDisconnectedException.check(e, recoverable = false)
        }
    }

    /**
     * @param lsnr Listener.
     */
    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        try {
            // The passed listener is not compared with the installed one; whatever is installed is
            // cleared. The local events enabled at install time stay enabled.
            topLsnr = None

            // Do not disable events here.
            grid.events().stopLocalListen(topLsnrImpl, EVT_NODE_JOINED, EVT_NODE_LEFT, EVT_NODE_FAILED, EVT_NODE_SEGMENTED)
        }
        catch {
            case e: Throwable =>
                // Failures here are only logged and are never passed to the disconnect check.
                printStackTrace("Visor failed to uninstall topology listener", e)
        }
    }

    /**
     * An in-process driver is identified by its configuration path: it has no network address or
     * SSL settings, and connectedTo reports the same path.
     */
    @impl val configPath = Some(cfgPath)

    @impl val connectAddress = None

    @impl val ssl = None

    @impl val connectedTo = cfgPath

    /**
     * @return `True` if cluster is active.
     */
    @impl def active = grid.cluster().active()

    /**
     * A grid started without a name returns null here, and Option turns that into None.
     */
    @impl def igniteInstanceName: Option[String] = Option(grid.name())

    @impl def collectAll(
        timeout: Long,
        taskMonitoringEnabled: Boolean,
        collectClients: Boolean,
        collectSystemCaches: Boolean,
        collectCacheMetrics: Boolean,
        cacheGrps: Seq[String]
    ): VisorNodeDataCollectorTaskResult = {
        // Collects node data in segments, each a separate multi-node task, waits for them within
        // one shared time budget, and then adds locally collected events. Any failure outside the
        // per-segment waits returns an empty result.
        try {
            val cluster = grid.cluster()

            // With collectClients, all remote nodes are asked, clients included. Without it, only
            // server nodes are asked. The local Visor client node is in neither group.
            val prjNodes = (if (collectClients) cluster.forRemotes() else cluster.forServers()).nodes()

            // Only the first node's attributes are checked, and the result picks both the task and
            // the event mapper for the whole cluster. An empty projection counts as not renvano.
            val renvano = prjNodes.headOption.fold(false)(_.attributes().containsKey("plugins.gg.node"))

            // Starts as the plain empty result and is swapped for the extended variant when the
            // first node carries the plugin attribute, so both the result type and the task match.
            var data = emptyDataCollectorResult

            if (prjNodes.nonEmpty) {
                // Progress is sized by node count, while the onCollectSuccess and onCollectFailed
                // callbacks are registered per segment.
                initCollectProgress(prjNodes.size())

                if (renvano)
                    data = emptyEntDataCollectorResult

                try {
                    // Execute collect task and wait for result.
                    val futs = collection.mutable.ArrayBuffer.empty[VisorFuture[VisorNodeDataCollectorTaskResult]]

                    // Splits the projection into groups of at most CLUSTER_SEGMENT_SIZE nodes. For
                    // a segment size of N, 2N+1 nodes give three tasks with N, N and 1 nodes.
                    val groupedNids = prjNodes.grouped(CLUSTER_SEGMENT_SIZE)

                    groupedNids.foreach(grp => {
                        val nids = grp.map(_.id())

                        // With suppress = false, a submission failure is checked as
                        // non-recoverable, unlike the public executeMulti.
                        val fut = executeMulti0(
                            if (renvano) GG_DATA_COLLECTOR_TASK else IGNITE_DATA_COLLECTOR_TASK,
                            nids,
                            new VisorNodeDataCollectorTaskArg(
                                taskMonitoringEnabled,
                                EVT_LAST_ORDER_KEY,
                                EVT_THROTTLE_CNTR_KEY,
                                collectSystemCaches,
                                collectCacheMetrics,
                                toJavaSet(cacheGrps)),
                            suppress = false
                        )

                        // The node IDs are kept on the future so that a failed segment can be
                        // named in the log message below.
                        fut.payload = nids

                        fut.listen(onCollectSuccess(_), onCollectFailed(_))

                        futs += fut
                    })

                    val start = System.currentTimeMillis()

                    // All segments share one deadline instead of each getting the full timeout.
                    var partTimeout = timeout

                    // Wait for results within the overall timeout.
                    futs.foreach(f => {
                        try {
                            // A segment that fails or times out is logged and skipped. Results
                            // already added and the remaining segments are kept.
                            data.add(f.get(partTimeout))
                        }
                        catch {
                            case e: Throwable =>
                                omg("Visor failed to collect metrics from cluster " +
                                    s"on nodes: ${shortUUIDList(f.payload, CLUSTER_SEGMENT_SIZE)}", e)
                        }
                        finally {
                            // Remaining budget is timeout minus the time elapsed since the first
                            // wait, with a floor of 1 ms. With timeout 10000, if the first get
                            // returns after 4000 ms the next wait is 6000 ms. Past the deadline,
                            // each further wait is 1 ms, and once the budget is 1 it is no longer
                            // updated.
                            if (partTimeout > 1)
                                partTimeout = {
                                    val passed = System.currentTimeMillis() - start

                                    if (passed > timeout) 1L else timeout - passed
                                }
                        }
                    })

                    // Marks collection as finished after all segments have been waited on, whether
                    // or not they succeeded.
                    touchCollect(true, 1)
                }
                catch {
                    // Ignore if task execution timed out or cluster group is empty.
                    case _: ClusterGroupEmptyCheckedException |
                         _: ComputeTaskTimeoutCheckedException => // Ignore.
                }
            }
            else
                // With no nodes to ask, progress is marked as not collected and no task runs, but
                // local events are still gathered below.
                touchCollect(false, -1)

            // Events come from the local grid in both branches, and the renvano flag chosen above
            // picks the collector and event mapper.
            data.getEvents.addAll(
                if (renvano)
                    collectEventsEnt(grid, EVT_LAST_ORDER_KEY, EVT_THROTTLE_CNTR_KEY,taskMonitoringEnabled, EVT_MAPPER_ENT)
                else
                    collectEvents(grid, EVT_LAST_ORDER_KEY, EVT_THROTTLE_CNTR_KEY,taskMonitoringEnabled, EVT_MAPPER)
            )

            data
        }
        catch {
            case e: Throwable =>
                // After the disconnect check, the collection progress is reset and an empty plain
                // result is returned, discarding any segment data already gathered.
                VisorDriverDisconnectedException.check(e, recoverable = false)

                // Just in case.
                touchCollect(false, -1)

                emptyDataCollectorResult
        }
    }

    /**
     * @return `True` if connected.
     */
    @impl def connected = true

    /**
     * @param nid Node ID.
     * @return `True` if given node ID belong to Visor node.
     */
    @impl def visorNode(nid: UUID) = {
        try
            // A node belongs to Visor only if it is this process's local node. An error counts as
            // not belonging after a recoverable disconnect check.
            grid.localNode.id == nid
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                false
        }
    }

    /**
     * @return Resolved sequence of all nodes in topology.
     */
    @impl def nodes: Seq[VisorDriverNode] = {
        try
            // Lists every node in the topology, including clients and the local Visor node, each
            // wrapped as a VisorDriverNode.
            grid.cluster.nodes().map(VisorDriverNode(_)).toSeq
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                Seq.empty[VisorDriverNode]
        }
    }

    /**
     * Gets result of ping node.
     *
     * @param nid Node ID to ping.
     * @return Result of ping.
     */
    @impl def pingNode(nid: UUID): VisorNodePingTaskResult = {
        try {
            // The start time is taken before the blocking ping and the end time after it, so the
            // result holds the ping's duration. A failure reports false with both times set to -1.
            val start = System.currentTimeMillis

            new VisorNodePingTaskResult(grid.cluster.pingNode(nid), start, System.currentTimeMillis)
        }
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                new VisorNodePingTaskResult(false, -1, -1)
        }
    }

    /**
     * Starts nodes on remote hosts.
     *
     * @param hosts Hosts to start nodes on.
     * @param dflts Default parameters.
     * @param restart Restart flag.
     * @param timeout Timeout.
     * @param maxConn Maximum number of connections.
     * @return Future with results of nodes start.
     */
    @impl def startNodes(
        hosts: jCollection[jMap[String, Object]],
        dflts: jMap[String, Object],
        restart: Boolean,
        timeout: Int,
        maxConn: Int
    ): VisorFuture[jCollection[ClusterStartNodeResult]] = {
        try {
            // The public IgniteFuture is cast to IgniteFutureImpl to reach its internal future,
            // which VisorInProcFuture wraps. Every execute method below does the same.
            val fut = grid.cluster.startNodesAsync(hosts, dflts, restart, timeout, maxConn)
                .asInstanceOf[IgniteFutureImpl[jCollection[ClusterStartNodeResult]]].internalFuture()

            new VisorInProcFuture(fut, "StartNodesAsync")
        }
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                disconnectedFuture(e, taskName = "StartNodesAsync")
        }
    }

    /**
     * @return Sequence of nodes on the same host as this node or empty sequence on error.
     */
    @impl def neighbors: Seq[VisorDriverNode] = {
        try {
            // Collects the IDs of the nodes on the local node's host. The local node is among them
            // because forHost includes it.
            val gridNeighbors = grid.cluster.forHost(grid.localNode).nodes().map(_.id())

            // Filters a fresh nodes listing by those IDs. If nodes fails, it returns an empty
            // sequence instead of throwing.
            nodes.filter(node => asJavaCollection(gridNeighbors).contains(node.id))
        }
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                Seq.empty[VisorDriverNode]
        }
    }

    /**
     * Close driver.
     */
    @impl def disconnect() {
        try {
            val name = grid.name

            // Stops the grid only when it is STARTED. The true flag cancels running jobs instead
            // of waiting for them.
            if (Ignition.state(name) == IgniteState.STARTED)
                Ignition.stop(name, true)
        }
        catch {
            case e: Throwable => printStackTrace(e)
        }
    }

    /**
     * Gets compute without failover for given cluster group.
     */
    private[this] def compute(grp: ClusterGroup) = grid.compute(grp).withNoFailover()

    /**
     * @param taskCls Task class.
     * @param arg Argument.
     * @param nids Node IDs.
     */
    @impl def execute[A, R](
        taskCls: Class[_ <: ComputeTask[A, R]],
        nids: Iterable[UUID],
        arg: A
    ): VisorFuture[R] = {
        // The name is taken before the try so that the failure future can carry it too.
        val taskName = taskCls.getSimpleName

        try {
            // Failover is off for every task sent through compute, so a job that fails on one node
            // is not retried on another.
            val comp = compute(grid.cluster.forNodeIds(nids))

            new VisorInProcFuture(comp.executeAsync(taskCls, arg).asInstanceOf[IgniteFutureImpl[R]].internalFuture(), taskName)
        }
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                disconnectedFuture(e, taskName)
        }
    }

    /**
     * @param taskName Task name.
     * @param arg Argument.
     * @param nids Node IDs.
     */
    @impl def execute[A, R](
        taskName: String,
        nids: Iterable[UUID],
        arg: A
    ): VisorFuture[R] = {
        try {
            val comp = compute(grid.cluster.forNodeIds(nids))

            // The task is looked up by name, so the type parameters are not checked against the
            // task's real argument and result types.
            new VisorInProcFuture(comp.executeAsync[A, R](taskName, arg).asInstanceOf[IgniteFutureImpl[R]].internalFuture(), taskName)
        }
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                disconnectedFuture(e, taskName)
        }
    }

    /**
     * @param task Task class.
     * @param nid Node ID.
     * @param arg Task argument.
     */
    @impl def executeOne[A, R](
        task: Class[_ <: VisorOneNodeTask[A, R]],
        nid: UUID,
        arg: A
    ): VisorFuture[R] = {
        val taskName = task.getSimpleName

        try {
            // A node that has left the topology gives a VisorNodeMissingException future, and no
            // task is submitted.
            grid.cluster.node(nid) match {
                case node if node == null => new VisorExceptionFuture(VisorNodeMissingException(nid), taskName)

                case node =>
                    try {
                        trace("Task started: " + taskName)

                        val comp = compute(grid.cluster.forNode(node))

                        // The argument is wrapped with the target node ID and the current debug
                        // state before submission.
                        new VisorInProcFuture(comp.executeAsync(task, toTaskArgument(nid, arg, debugState))
                            .asInstanceOf[IgniteFutureImpl[R]].internalFuture(), taskName)
                    }
                    catch {
                        // A failure while submitting becomes an exception future directly, without
                        // the disconnect check. Errors that are not Exceptions go to the outer
                        // handler.
                        case e: Exception => new VisorExceptionFuture(e, taskName)
                    }
            }
        }
        catch {
            case e: Throwable =>
                VisorDriverDisconnectedException.check(e, recoverable = true)

                disconnectedFuture(e, taskName)
        }
    }

    /**
     * Shared body of the multi-node execute. Unlike execute and executeOne, it returns the
     * original error in the future instead of the wrapped disconnected-state error. The suppress
     * flag is passed to the disconnect check as its recoverable argument.
     */
    private[this] def executeMulti0[A, R, J](
        task: Class[_ <: VisorMultiNodeTask[A, R, J]],
        nids: Iterable[UUID],
        arg: A,
        suppress: Boolean
    ) = {
        // The simple class name labels the future and the trace line, as in executeOne.
        val taskName = task.getSimpleName

        try {
            val comp = compute(grid.cluster.forNodeIds(nids))

            try {
                trace("Task started: " + taskName)

                new VisorInProcFuture(comp.executeAsync(task, toTaskArgument(nids, arg, debugState))
                    .asInstanceOf[IgniteFutureImpl[R]].internalFuture(), taskName)
            }
            catch {
                case e: Exception => new VisorExceptionFuture(e, taskName)
            }
        }
        catch {
            case e: Throwable =>
                // Callers from outside use suppress = true, so a failure here is checked as
                // recoverable, while collectAll passes false.
                VisorDriverDisconnectedException.check(e, suppress)

                new VisorExceptionFuture(e, taskName)
        }
    }

    /**
     * @param task Task class.
     * @param nids Node IDs.
     * @param arg Task argument.
     */
    @impl def executeMulti[A, R, J](
        task: Class[_ <: VisorMultiNodeTask[A, R, J]],
        nids: Iterable[UUID],
        arg: A
    ) = executeMulti0(task, nids, arg, suppress = true)

    /**
     * @param login Login.
     * @return Security subject descriptor of authenticated local subject.
     */
    @impl def securitySubject(login: Option[String]) = {
        try {
            // Without the security plugin this lookup throws PluginNotFoundException, which is
            // turned into None below.
            val security = grid.context().security()

            if (security.enabled()) {
                // Returns the subject authenticated for the local node ID. With security disabled
                // the result is None.
                val sub = security.authenticatedSubject(grid.localNode().id())

                Some(new VisorSecuritySubject(sub))
            }
            else
                None
        }
        catch {
            case ignored: PluginNotFoundException => None
            case e: Throwable =>
                omg("Visor failed to collect security subject descriptor", e)

                None
        }
    }
}

/**
 * Holds the process-wide connection state (the last path, credentials and started grid) and builds
 * configurations for the driver.
 */
object VisorInProcModelDriver {
    /** Default initial pool size. */
    final private val DFLT_POOL_SZ = 4

    /** Discovery SPI join timeout. */
    final private val JOIN_TIME_OUT = 3000

    /**
     * Loads exactly one configuration from the path, drops the listed beans, adds sized thread
     * pools and default TCP communication, and sets up plugin security credentials.
     */
    private def configuration(path: String, credentialsProvider: Option[SecurityCredentialsProvider]): IgniteConfiguration = {
        assert(path != null)

        // A path that is not a valid URL is passed to IgniteUtils.resolveIgniteUrl. Only when that
        // also fails does an IgniteCheckedException with the original cause propagate.
        val url = try
            new URL(path)
        catch {
            case e: Exception =>
                val url = org.apache.ignite.internal.util.IgniteUtils.resolveIgniteUrl(path)

                if (url == null)
                    throw new org.apache.ignite.IgniteCheckedException("Node configuration path is invalid: " + path, e)

                url
        }

        // Add no-op logger to remove no appenders warning.
        val log4jTup =
            // The no-op log4j logger is added only when log4j is on the classpath, and the finally
            // below removes it even if loading fails.
            if (classOf[Ignition].getClassLoader.getResource("org/apache/log4j/Appender.class") != null)
                org.apache.ignite.internal.util.IgniteUtils.addLog4jNoOpLogger()
            else
                null

        val cfgs = try {
            // The listed property names are excluded from the loaded beans, so caches, storage,
            // file systems, lifecycle beans, replication, interop and indexing settings are not
            // applied to the Visor node.
            IgniteComponentType.SPRING.create[IgniteSpringHelper](false).loadConfigurations(url,
                "cacheConfiguration",
                "databaseConfiguration",
                "fileSystemConfiguration",
                "lifecycleBeans",
                "drSenderConfiguration",
                "drReceiverConfiguration",
                "interopConfiguration",
                "indexingSpi").get1()
        }
        finally {
            if (log4jTup != null)
                org.apache.ignite.internal.util.IgniteUtils.removeLog4jNoOpLogger(log4jTup)
        }

        // The file must hold exactly one grid configuration: none and several are both rejected.
        if (cfgs == null || cfgs.isEmpty)
            throw new IgniteCheckedException("Can't find grid configuration in: " + url)

        if (cfgs.size > 1)
            throw new IgniteCheckedException("More than one grid configuration found in: " + url)

        val cfg = cfgs.iterator().next()

        // Sets IGNITE_CONFIG_URL to the raw path the caller passed, not the resolved URL.
        System.setProperty(IgniteSystemProperties.IGNITE_CONFIG_URL, path)

        // Replace default (shared) thread pools.
        // based on VM's available processors count.
        var cpuCnt = Runtime.getRuntime.availableProcessors()

        // Pool size is the processor count with a floor of DFLT_POOL_SZ: 2 processors give 4
        // threads, and 8 give 8.
        if (cpuCnt < DFLT_POOL_SZ) cpuCnt = DFLT_POOL_SZ

        // Turn off client connector.
        cfg.setConnectorConfiguration(null)
        cfg.setPublicThreadPoolSize(cpuCnt)
        cfg.setSystemThreadPoolSize(cpuCnt)
        cfg.setPeerClassLoadingThreadPoolSize(cpuCnt)

        // For Visor we use TCP only compatible configuration as default one.
        val ioSpi = cfg.getCommunicationSpi

        // A communication SPI already set in the file is kept; the TCP SPI is used only when none
        // is set.
        if (ioSpi == null)
            cfg.setCommunicationSpi(new org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi())

        // The data replication settings are cleared only if the file already has a plugin
        // configuration.
        var ggPluginCfg = gridPluginConfiguration(cfg)

        // Disable data replication client.
        if (ggPluginCfg != null) {
            ggPluginCfg.setDrReceiverConfiguration(null)
            ggPluginCfg.setDrSenderConfiguration(null)
        }

        // A plugin configuration is created and attached only when credentials are given and none
        // exists.
        credentialsProvider.foreach { prov =>
            if (ggPluginCfg == null) {
                ggPluginCfg = new RenvaNoConfiguration()

                addGridPluginConfiguration(cfg, ggPluginCfg)
            }

            ggPluginCfg.setSecurityCredentialsProvider(prov)
        }

        cfg
    }

    /**
     * Shared by apply, reconnect and connect: apply records the path and credentials, and connect
     * records the grid it started so the next start can stop it.
     */
    private var lastCfgPath: Option[String] = None

    private var lastCredentialsProvider: Option[SecurityCredentialsProvider] = None

    private var prevGrid: Option[IgniteEx] = None

    private def connect(cfgPath: String, credentialsProvider: Option[SecurityCredentialsProvider]) = {
        val cfg = configuration(cfgPath, credentialsProvider)
        // The current daemon flag and shutdown-hook property are saved so that the finally block
        // below can restore them.
        val daemon = Ignition.isDaemon()
        val shutdownHook = IgniteSystemProperties.getString(IgniteSystemProperties.IGNITE_NO_SHUTDOWN_HOOK, "false")

        // The Visor node always joins as a client, whatever the file says.
        cfg.setClientMode(true)

        // Speedup Visor node join to cluster.
        var disco = cfg.getDiscoverySpi

        // With no discovery SPI set, TCP discovery with a multicast IP finder is used.
        if (disco == null) {
            val tcpDisco = new TcpDiscoverySpi
            val ipFinder = new TcpDiscoveryMulticastIpFinder

            tcpDisco.setIpFinder(ipFinder)

            disco = tcpDisco

            cfg.setDiscoverySpi(disco)
        }

        // Requires the discovery SPI to be a TcpDiscoverySpi. Any other SPI type makes this cast
        // throw ClassCastException.
        disco.asInstanceOf[TcpDiscoverySpi].setJoinTimeout(JOIN_TIME_OUT)

        // Wrap with daemon node.
        Ignition.setDaemon(true)

        // Disable shutdown hook.
        System.setProperty(IgniteSystemProperties.IGNITE_NO_SHUTDOWN_HOOK, "true")

        val grid =
            try {
                // Stop previously started instance.
                prevGrid.foreach(g => Ignition.stop(g.name(), true))

                Ignition.start(cfg).asInstanceOf[IgniteEx]
            }
            catch {
                // When the remote node reports a different marshaller, the node is restarted once
                // with that marshaller. A null marshaller rethrows the original error, and a
                // second failure propagates.
                case e: IgniteException if X.hasCause(e, classOf[IgniteSpiException])
                    && differentMarshaller(X.cause(e, classOf[IgniteSpiException]).getMessage) =>
                    val marsh = remoteMarshaller(X.cause(e, classOf[IgniteSpiException]).getMessage)

                    if (marsh == null)
                        throw e

                    warning("Remote node's marshaller differs from specified in configuration. " +
                        "Visor will try to change marshaller and reconnect.", e)

                    cfg.setMarshaller(marsh)

                    // Stop previously started instance.
                    prevGrid.foreach(g => Ignition.stop(g.name(), true))

                    Ignition.start(cfg).asInstanceOf[IgniteEx]

                case e: Throwable =>
                    // A join timeout becomes a VisorDriverDisconnectedException; every other error
                    // is rethrown unchanged.
                    if (X.hasCause(e, classOf[IgniteSpiException]) && joinTimedOut(X.cause(e, classOf[IgniteSpiException]).getMessage))
                        throw new VisorDriverDisconnectedException("Visor failed to connect to any of server nodes", e)

                    throw e
            }
            finally {
                // Restores the saved daemon flag and shutdown-hook property whether the start
                // succeeded or not.
                Ignition.setDaemon(daemon)
                System.setProperty(IgniteSystemProperties.IGNITE_NO_SHUTDOWN_HOOK, shutdownHook)
            }

        // Recorded only after a successful start, so a failed connect leaves the older grid
        // reference in place.
        prevGrid = Some(grid)

        // The driver counts as secure whenever a credentials provider was given.
        new VisorInProcModelDriver(grid, cfgPath, credentialsProvider.nonEmpty)
    }

    /**
     * Connect with specified config.
     *
     * @param cfgPath Config file path.
     * @param credentialsProvider Optional provider of connection credentials.
     */
    def apply(cfgPath: String, credentialsProvider: Option[SecurityCredentialsProvider]): VisorInProcModelDriver = {
        // Path and credentials are stored before connecting, so reconnect retries them even if
        // this connect fails.
        lastCfgPath = Some(cfgPath)
        lastCredentialsProvider = credentialsProvider

        connect(cfgPath, credentialsProvider)
    }

    /**
     * Reconnect to local node.
     */
    def reconnect(): VisorInProcModelDriver =
        // Repeats connect with the stored path and credentials. It fails if apply has never been
        // called.
        lastCfgPath match {
            case Some(cfgPath) => connect(cfgPath, lastCredentialsProvider)
            case None => throw new VisorDriverDisconnectedException("Invalid usage of VisorInProcModelDriver.reconnect() method")
        }
}

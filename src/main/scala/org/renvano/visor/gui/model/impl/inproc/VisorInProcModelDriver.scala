/*
 * Starts a grid inside the current process and serves the Visor GUI model from it. The companion
 * object loads exactly one grid configuration from a Spring XML URL or path, sets its thread pools
 * and communication, and starts the grid in daemon mode. The driver answers queries by reading the
 * local grid directly or by running data-collector tasks on remote nodes. It forwards discovery
 * events to at most one topology listener, which is held in a volatile field and read on every
 * event.
 */
package org.renvano.visor.gui.model.impl.inproc

import org.renvano.grid._
import lang.{GridPredicate => GPred}
import org.renvano.grid.util.lang.{GridTuple3 => Triple}
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.impl._
import org.renvano.visor.gui.model.data._
import tasks._
import org.renvano.visor.gui.model.impl.data.{VisorHostImpl, VisorNodeImpl, VisorLicenseImpl}
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.gui.log._
import java.net._
import collection.JavaConversions._
import org.renvano.grid.events._
import org.renvano.grid.events.GridEvent
import org.renvano.grid.events.GridEventType._
import org.renvano.grid.compute.GridComputeTaskTimeoutException
import org.renvano.grid.spi.communication.tcp.GridTcpCommunicationSpi
import org.renvano.grid.thread.GridThreadPoolExecutor
import java.util.concurrent._
import java.util.UUID
import org.springframework.beans._
import org.renvano.grid.util.scala.impl
import org.springframework.context.ApplicationContext
import org.renvano.grid.util.{GridUtils => U}
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.utils.VisorDebug

/**
 * This class defines in-process model driver. It will start an embedded grid instance.
 */
class VisorInProcModelDriver(
    private val grid: GridEx,
    private val cfgPath: String) extends VisorGuiModelDriver {
    /** Visor task timeout. If task executed longer than this timeout it will interrupted. */
    private[this] final val TASK_TIMEOUT = 30 * 1000 // 30 sec.

    assert(grid != null)

    // Turns on local recording of the collector's event types, so that the collectEvents calls in
    // collectAll have local events to return.
    grid.events.enableLocal(VisorDataCollectorTask.VISOR_TASK_EVTS)

    /** {@inheritDoc} */
    @impl val kind = VisorConnectionKind.INTERNAL

    /** Current topology listener. */
    @volatile private[this] var topLsnr: Option[VisorTopologyListener] = None

    /** Listener for grid events. */
    private[this] val topLsnrImpl = new GPred[GridEvent]() {
        // Only discovery events of the five node types reach the listener. topLsnr is read on each
        // event, so installing or clearing a listener takes effect for the next event.
        def apply(evt: GridEvent): Boolean = {
            evt match {
                case de: GridDiscoveryEvent =>
                    de.`type` match {
                        case EVT_NODE_JOINED => topLsnr foreach(_.onNodeJoin(de.eventNode().id))
                        case EVT_NODE_LEFT => topLsnr foreach(_.onNodeLeft(de.eventNode().id))
                        case EVT_NODE_FAILED => topLsnr foreach(_.onNodeFailed(de.eventNode().id))
                        case EVT_NODE_SEGMENTED => topLsnr foreach(_.onNodeSegmented(de.eventNode().id))
                        case EVT_NODE_RECONNECTED => topLsnr foreach(_.onNodeReconnected(de.eventNode().id))
                        case _ => // No-op.
                    }

                case _ => // No-op.
            }

            // Returns true for every event, whatever its type.
            true
        }
    }

    /** {@inheritDoc} */
    @impl def installTopologyListener(lsnr: VisorTopologyListener) {
        // Option(null) gives None, so a null listener still registers the predicate but receives
        // no callbacks.
        topLsnr = Option(lsnr)

        grid.events().localListen(topLsnrImpl, EVT_NODE_JOINED, EVT_NODE_LEFT, EVT_NODE_FAILED, EVT_NODE_SEGMENTED, EVT_NODE_RECONNECTED)
    }

    /** {@inheritDoc} */
    @impl def uninstallTopologyListener(lsnr: VisorTopologyListener) {
        // The lsnr argument is not compared with the installed one; any call clears the current
        // listener and unregisters the predicate.
        topLsnr = None

        grid.events().stopLocalListen(topLsnrImpl, EVT_NODE_JOINED, EVT_NODE_LEFT, EVT_NODE_FAILED, EVT_NODE_SEGMENTED, EVT_NODE_RECONNECTED)
    }

    /** {@inheritDoc} */
    @impl def configPath = {
        // The default path is shown as "<default>". A null cfgPath gives None.
        Option(if (VisorInProcModelDriver.DFLT_CFG == cfgPath) "<default>" else cfgPath)
    }

    /** {@inheritDoc} */
    @impl def connectAddress = None

    /** {@inheritDoc} */
    @impl def connectedTo = cfgPath

    /** {@inheritDoc} */
    @impl def gridName = Option(grid.name)

    /** {@inheritDoc} */
    @impl def collectAll(taskMonitoringEnabled: Boolean): VisorRefreshData = {
        assert(grid != null)

        try {
            // Holds the ids of every node except the local one.
            val prjNodes = grid.forRemotes().nodes().map(_.id).toSet

            // If projection is empty - return.
            if (prjNodes.isEmpty) {
                // With no remote nodes, only local events are gathered. The two keys are passed
                // through to collectEvents unchanged, in the same order as in the task argument
                // below.
                val locEvts = collectEvents(grid, VisorGuiModelDriver.EVT_LAST_ORDER_KEY, VisorGuiModelDriver.EVT_THROTTLE_CNTR_KEY)

                if (locEvts.isEmpty)
                    // Returns the shared EMPTY instance rather than allocating new data when there
                    // is nothing to report.
                    VisorRefreshData.EMPTY
                else {
                    val data = new VisorRefreshData()

                    data.events ++= locEvts

                    data
                }
            }
            else {
                val data = try {
                   // Blocks on get for up to TASK_TIMEOUT (30 000 ms), running the collector only
                   // on the remote ids gathered above.
                   executeMulti(
                       classOf[VisorDataCollectorTask],
                       new VisorDataCollectorTaskArg(
                           prjNodes,
                           taskMonitoringEnabled,
                           VisorGuiModelDriver.EVT_LAST_ORDER_KEY,
                           VisorGuiModelDriver.EVT_THROTTLE_CNTR_KEY
                       ),
                       TASK_TIMEOUT
                   ).get
                }
                catch {
                    // Ignore if some nodes left topology.
                    case ignored: GridEmptyProjectionException =>
                        // A node leaving during execution or a timeout yields fresh empty data
                        // instead of failing. Local events are still appended below.
                        new VisorRefreshData()

                    // Ignore if timeout reached.
                    case ignored: GridComputeTaskTimeoutException =>
                        new VisorRefreshData()
                }

                // Local events are appended after the remote results, both on success and after an
                // ignored failure.
                data.events ++= collectEvents(grid, VisorGuiModelDriver.EVT_LAST_ORDER_KEY, VisorGuiModelDriver.EVT_THROTTLE_CNTR_KEY)

                data
            }
        }
        catch {
            // Any other failure is logged and the shared EMPTY returned, so callers never see an
            // exception from a refresh.
            case e: Exception =>
                VisorLogger.omg("Failed to collect information about grid.", e)

                VisorRefreshData.EMPTY
        }
    }

    /** {@inheritDoc} */
    @impl def connected: Boolean = {
        RenvaNo.state(grid.name) == RenvaNoState.STARTED
    }

    /** {@inheritDoc} */
    @impl def visorNode(nid: UUID): Boolean = {
        grid != null && grid.localNode.id == nid
    }

    /** {@inheritDoc} */
    @impl def license = Some(VisorLicenseImpl(grid))

    /** {@inheritDoc} */
    @impl def nodes: Seq[VisorNode] = {
        // Groups nodes by their MAC attribute string, so that nodes on one machine share a
        // VisorHostImpl. For example, three nodes where two report the same macs produce two
        // hosts, one linked to two nodes. The first node seen for a MAC string creates its host.
        var hostMap = Map.empty[String, VisorHostImpl]

        grid.nodes.map(node => {
            val macs = node.attribute[String]("org.renvano.macs")

            // Every node is expected to carry this attribute. A null key would otherwise enter
            // hostMap.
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
    }

    /** {@inheritDoc} */
    @impl def pingNode(nid: UUID): (Boolean, Long, Long) = {
        // Returns the ping result with the start and end times in milliseconds, letting the caller
        // derive the round-trip time: a start of 1000 and an end of 1012 means 12 ms.
        val start = System.currentTimeMillis

        (grid.pingNode(nid), start, System.currentTimeMillis)
    }

    /** {@inheritDoc} */
    @impl def startNodes(hosts: java.util.Collection[java.util.Map[String, AnyRef]],
        dflts: java.util.Map[String, AnyRef], restart: Boolean, timeout: Int,
        maxConn: Int): VisorFuture[java.util.Collection[Triple[String, java.lang.Boolean, String]]]= {
        new VisorInProcFuture(grid.startNodes(hosts, dflts, restart, timeout, maxConn))
    }

    /** {@inheritDoc} */
    @impl def stopNodes(nids: Seq[UUID]) {
        // Skips the grid call for an empty list.
        if (nids.nonEmpty)
            grid.stopNodes(nids)
    }

    /** {@inheritDoc} */
    @impl def restartNodes(nids: Seq[UUID]) {
        if (nids.nonEmpty)
            grid.restartNodes(nids)
    }

    /** {@inheritDoc} */
    @impl def neighbors: Seq[VisorNode] = {
        // Holds the ids of the nodes on the local node's host, the local node included.
        val gridNeighbors = grid.forHost(grid.localNode).nodes.map(_.id)

        // Rebuilds the full node list through nodes and filters it, so neighbors keep the same
        // host grouping as nodes.
        nodes.filter(node => gridNeighbors.contains(node.id))
    }

    /** {@inheritDoc} */
    @impl def latestVersion: String = {
        grid.product.latestVersion()
    }

    /** {@inheritDoc} */
    @impl def disconnect() {
        try {
            val name = grid.name

            // Stops the grid only if it is still started. Exceptions are printed and not rethrown.
            if (RenvaNo.state(name) == RenvaNoState.STARTED)
                RenvaNo.stop(name, true)
        }
        catch {
            case e: Exception => VisorDebug.printStackTrace(e)
        }
    }

    /** {@inheritDoc} */
    @impl def executeOne[A <: VisorOneNodeArgument, R](
        task: Class[_ <: VisorOneNodeTask[A, R]], arg: A
    ): VisorFuture[R] = {
        val node = grid.node(arg.nodeId)

        // A node that is no longer in the topology yields a failed future instead of a thrown
        // exception.
        if (node == null)
            new VisorExceptionFuture(VisorNodeMissingException(arg.nodeId))
        else
            new VisorInProcFuture(grid.forNode(node).compute().execute(task, arg))
    }

    /** {@inheritDoc} */
    @impl def executeMulti[A <: VisorMultiNodeArgument, R](
        task: Class[_ <: VisorMultiNodeTask[A, R]], arg: A
    ): VisorFuture[R] = {
        // Runs without a timeout, unlike the private overload below.
        new VisorInProcFuture(grid.forNodeIds(arg.nodeIds).compute().execute(task, arg))
    }

    /**
     * Execute task with specified timeout.
     *
     * @param task Class of task to execute.
     * @param arg Task argument.
     * @param timeout Timeout in milliseconds.
     * @return Task future.
     */
    private def executeMulti[A <: VisorMultiNodeArgument, R](
        task: Class[_ <: VisorMultiNodeTask[A, R]], arg: A, timeout: Long
    ): VisorFuture[R] = {
        // Same as the public executeMulti but bounded by timeout; collectAll uses it.
        new VisorInProcFuture(grid.forNodeIds(arg.nodeIds).compute().withTimeout(timeout).execute(task, arg))
    }
}

/**
  * Factory companion object.
  */
object VisorInProcModelDriver {
    /** Default configuration. */
    private val DFLT_CFG = "config/default-config.xml"

    /**
      * Loads grid configuration from Spring XML.
      *
      * @param path Node configuration path.
      * @return Grid configuration.
      */
    private def configuration(path: String): GridConfiguration = {
        assert(path != null)

        // Tries the string as a URL first.
        val url = try
            new URL(path)
        catch {
            case e: Exception =>
                // A string that is not a valid URL is resolved through the RenvaNo home; a null
                // result falls to the second case and fails with the original parse error as
                // cause.
                U.resolveRenvaNoUrl(path) match {
                    case url: URL => url

                    case _ => throw new GridException("Spring XML configuration path is invalid: " + path, e)
                }
        }

        // Add no-op logger to remove no-appender warning.
        val log4jTup =
            // Installs a no-op log4j logger only when log4j is on the classpath. The returned
            // handle is needed to remove the logger again.
            if (classOf[RenvaNo].getClassLoader.getResource("org/apache/log4j/Appender.class") != null)
                U.addLog4jNoOpLogger()
            else
                null

        val springCtx: ApplicationContext =
            try
                U.applicationContext(url, "streamerConfiguration", "cacheConfiguration")
            catch {
                // On any failure the no-op logger is removed first. A BeansException is then
                // wrapped in a GridException, and anything else is rethrown as is.
                case e: Throwable =>
                    if (log4jTup != null)
                        U.removeLog4jNoOpLogger(log4jTup)

                    e match {
                        case be: BeansException =>
                            throw new GridException("Failed to instantiate Spring XML application context: " + url, be)

                        case _ => throw e
                    }
            }

        // The finally block removes the no-op logger after the lookup whether it succeeds or
        // fails, so it is removed on every path that reaches here.
        val cfgMap = try {
            springCtx.getBeansOfType(classOf[GridConfiguration]).toMap
        }
        catch {
            case e: BeansException =>
                throw new GridException("Failed to instantiate Spring bean.", e)
        }
        finally {
            if (log4jTup != null)
                U.removeLog4jNoOpLogger(log4jTup)
        }

        // Exactly one GridConfiguration bean is required; zero or several are rejected.
        if (cfgMap == null || cfgMap.isEmpty)
            throw new GridException("Can't find grid configuration in: " + url)

        if (cfgMap.size > 1)
            throw new GridException("More than one grid configuration found in: " + url)

        val cfg = cfgMap.head._2

        // Records the path as given, not the resolved URL.
        System.setProperty("RENVANO_CONFIG_URL", path)

        // Pool size is the processor count but never below 4: 2 cores give 4, and 8 cores give 8.
        var cpus: Int = Runtime.getRuntime.availableProcessors

        if (cpus < 4)
            cpus = 4

        // Intentionally don't start REST here.
        cfg.setRestEnabled(false)

        // Each pool has a fixed size equal to cpus and an unbounded queue, so extra work waits
        // instead of being rejected.
        cfg.setExecutorService(new GridThreadPoolExecutor(
            cpus, cpus, Long.MaxValue, new LinkedBlockingQueue[Runnable]()))

        cfg.setSystemExecutorService(new GridThreadPoolExecutor(
            cpus, cpus, Long.MaxValue, new LinkedBlockingQueue[Runnable]()))

        cfg.setPeerClassLoadingExecutorService(new GridThreadPoolExecutor(
            cpus, cpus, Long.MaxValue, new LinkedBlockingQueue[Runnable]()))

        val ioSpi = cfg.getCommunicationSpi

        // Falls back to TCP communication only when the configuration sets none.
        if (ioSpi == null)
            cfg.setCommunicationSpi(new GridTcpCommunicationSpi)

        cfg
    }

    /**
      * Creates new in-process model.
      *
      * @param cfgPath Path to configuration.
      * @return In-process model.
      */
    @throws[GridException]
    def apply(cfgPath: String = DFLT_CFG): VisorInProcModelDriver = {
        // Configuration errors throw here, before any grid is started.
        val cfg = configuration(cfgPath)

        // Saves the global daemon flag, forces it to true for the start, and restores it in
        // finally even if the start fails.
        val daemon = RenvaNo.isDaemon

        RenvaNo.setDaemon(true)

        val grid = try {
            // Start.
            RenvaNo.start(cfg).asInstanceOf[GridEx]
        }
        finally
            RenvaNo.setDaemon(daemon)

        new VisorInProcModelDriver(grid, cfgPath)
    }
}

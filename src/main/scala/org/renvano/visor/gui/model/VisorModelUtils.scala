package org.renvano.visor.gui.model

import java.util.UUID

import org.renvano.grid._
import org.renvano.grid.events._
import org.renvano.grid.events.GridEvent
import org.renvano.grid.lang.GridPredicate
import org.renvano.visor.gui._
import org.renvano.visor.gui.model.data.{VisorConnectionKind, VisorGridEvent, VisorGridTaskEvent, VisorGridJobEvent,
    VisorGridDeploymentEvent, VisorGridLicenseEvent, VisorNode}

import scala.collection.JavaConversions._

object VisorModelUtils {
    /** All events this GUI can show. */
    private final val VISOR_EVTS_SET = Set(44, 45, 46, 48, 43, 47, 50, 20, 21, 22, 23, 32, 35, 109, 108, 110)

    /** Number of collection steps between warnings about lost events. */
    final private val THROTTLE_FREQ = 10L

    /** Time window in milliseconds for collected events. */
    final private[this] val TIME_WINDOW = 600000

    /**
     * Collects events from given grid.
     *
     * @param g Grid to collect events from.
     * @param evtOrderKey Name of node-local variable to get last processed event order.
     * @param evtThrottleCntrKey Name of node-local variable to check for error throttling.
     * @return Collection of events.
     */
    def collectEvents(g: Grid, evtOrderKey: String, evtThrottleCntrKey: String): Seq[VisorGridEvent] = {
        assert(g != null)

        // Node-local storage for last processed order and throttle counter.
        val nl = g.nodeLocalMap[String, Long]()

        val lastOrder = nl.getOrElse(evtOrderKey, -1L)
        val throttle = nl.getOrElse(evtThrottleCntrKey, 0L)

        // Flag for detecting gaps between grabbed events.
        var lastFound = lastOrder < 0

        // Only events within the time window.
        val notOlderThan = System.currentTimeMillis() - TIME_WINDOW

        val evts = g.events().localQuery(new GridPredicate[GridEvent] {
            def apply(e: GridEvent): Boolean = {
                if (!lastFound && lastOrder == e.localOrder)
                    lastFound = true

                VISOR_EVTS_SET.contains(e.`type`) && e.localOrder > lastOrder && e.timestamp > notOlderThan
            }
        }).toList

        // No events - nothing to do.
        if (evts.isEmpty) {
            // No-op.
        }
        else
            nl.put(evtOrderKey, evts.maxBy(_.localOrder).localOrder())

        if (!lastFound)
            nl.put(evtThrottleCntrKey, if (throttle == 0) THROTTLE_FREQ else throttle - 1)

        (if (!lastFound && throttle == 0) new VisorGridEventsLost(g.localNode) :: evts else evts).map((e: GridEvent) => {
            val tid = e.`type`
            val id = e.id
            val name = e.name
            val nid = e.node.id
            val t = e.timestamp
            val msg = e.message

            e match {
                case te: GridTaskEvent =>
                    new VisorGridTaskEvent(tid, id, name, nid, t, msg, te.taskName, te.taskClassName, te.taskSessionId,
                        te.internal)

                case je: GridJobEvent =>
                    new VisorGridJobEvent(tid, id, name, nid, t, msg, je.taskName, je.taskClassName, je.taskSessionId,
                        je.jobId)

                case de: GridDeploymentEvent =>
                    new VisorGridDeploymentEvent(tid, id, name, nid, t, msg, de.alias)

                case le: GridLicenseEvent =>
                    new VisorGridLicenseEvent(tid, id, name, nid, t, msg, le.licenseId)

                case _ => new VisorGridEvent(tid, id, name, nid, t, msg)
            }
        }).toList
    }

    /**
     * Tests whether or not Visor console can work with given events.
     *
     * @param nids Nodes IDs.
     * @param evts Events types to check.
     * @return `True` if all given events can be processed by grid.
     */
    def eventsHardcoded(nids: Seq[UUID], evts: Array[Int]): Boolean = {
        assert(nids != null)
        assert(evts != null)

        nids.flatMap(VisorGuiModel.cindy.nodeConfig).exists(cfg => {
            // For each node finds whether from events that user requested,
            // all events can be processed at least on one node.
            val set = evts.intersect(cfg.includeEventTypes)

            set.size == evts.size
        })
    }

    /**
     * Escape node name
     *
     * @param name Node name
     * @return Escaped node name.
     */
    def escapeName(name: String) : String = {
        if (name == null) "<default>" else name
    }

    /**
     * Restore node name from escaped string.
     *
     * @param name Escaped node name.
     * @return Node name.
     */
    def unescapeName(name: String): String = {
        if (name == "<default>") null else name
    }

    /**
     * Tests cluster connection status.
     * @return Tuple where
     *      _1 Connection URL prefix.
     *      _2 Full connection URL.
     *      _3 Shorten connection URL to show in status bar.
     *      _4 Tooltip for connection URL.
     *      _5 Escaped grid name.
     */
    def connectedTo: (String, String, String, scala.xml.Elem, String) = {
        VisorGuiModel.cindy.connectionKind match {
            case VisorConnectionKind.INTERNAL =>
                // Node in process - use path to configuration XML as URL.
                val cfgPath = if (VisorGuiModel.cindy.isConnected)
                    VisorGuiModel.cindy.configPath.getOrElse("n/a")
                else
                    "n/a"

                (
                    "Config Path:",
                    VisorGuiUtils.escapeShortenPath(cfgPath, 60),
                    VisorGuiUtils.shorten(cfgPath, 150),
                    <html><b>Grid Configuration Path</b> => %s</html>,
                    escapeName(VisorGuiModel.cindy.gridName.getOrElse(if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a"))
                )
            case VisorConnectionKind.EXTERNAL =>
                val srvAddr = VisorGuiModel.cindy.connectAddress match {
                    case Some(addr) => addr.toString
                    case None => "n/a"
                }

                (
                    "Server:",
                    srvAddr,
                    srvAddr,
                    <html><b>Server Address And Port</b> Used To Establish Initial Connection To The Grid => %s</html>,
                    escapeName(VisorGuiModel.cindy.gridName.getOrElse(if (VisorGuiModel.cindy.isConnected) "<default>" else "n/a"))
                )
        }
    }

    /**
     * Compute total heap for JVMs of given nodes.
     *
     * @param nodes Nodes.
     * @return Tuple of total maximum heap and used heap.
     */
    def heapMetrics(nodes: Seq[VisorNode]): (Long, Long) = {
        var heapTotal = 0L
        var heapUsed = 0L

        nodes.groupBy(n => Option(n.attributes.getOrElse("org.renvano.jvm.pid", null)) match {
            case Some(pid) => (n.attributes.getOrElse("org.renvano.macs", null), pid)
            case None => n
        }).values foreach(_.headOption match {
            case Some(node) =>
                heapTotal += node.metrics.heapMemoryMaximum
                heapUsed += node.metrics.heapMemoryUsed
            case None => // No-op
        })

        (heapTotal, heapUsed)
    }

    /**
     * Try resolve host name for node with some retries.
     *
     * @param node Node
     * @return Host name.
     */
    def resolveNodeHostName(node: VisorNode): VisorHostName = {
        var hostName = VisorGuiModel.cindy.resolveNodeHostName(node)

        if (!hostName.resolved) {
            var cnt = 30

            while (!hostName.resolved && cnt >= 0) {
                VisorGuiUtils.perceptualDelay()

                hostName = VisorGuiModel.cindy.resolveNodeHostName(node)

                cnt = cnt - 1
            }
        }

        hostName
    }
}

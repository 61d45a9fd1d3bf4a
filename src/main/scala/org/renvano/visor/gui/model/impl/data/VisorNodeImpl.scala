/*
 * Builds Visor node transfer objects from either an in-process grid node or a remote client node.
 * Both `apply` overloads gather the same values, using `os` to join OS attributes into one string
 * and `sortAddrs` to order addresses. They differ in where addresses come from and in how `order`
 * and `connectable` are set. The class itself only holds the collected values.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.product.GridProductVersion
import org.renvano.visor.gui.model.data.{VisorNode, VisorHost, VisorNodeMetrics}
import java.util.UUID
import org.renvano.grid.{GridNode}
import org.renvano.client.GridClientNode
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import scala.collection.JavaConversions._

/**
 * Data transfer object for node.
 */
class VisorNodeImpl(
    @impl val id: UUID,
    @impl val addresses: Seq[String],
    @impl val attributes: Map[String, Object],
    @impl val metrics: VisorNodeMetrics,
    @impl val host: VisorHost,
    @impl val cpus: Int,
    @impl val upTime: Long,
    @impl val startTime: Long,
    @impl val os: String,
    @impl val order: Long,
    @impl val connectable: Boolean
    ) extends VisorNode {
    /** Product version the node reports in its attributes. */
    @impl lazy val version: GridProductVersion =
        GridProductVersion.fromString(String.valueOf(attributes.getOrElse("org.renvano.build.ver", "0.0.0")))
}

/**
 * Companion object that does initial node's data conversion into Visor data transfer object.
 */
object VisorNodeImpl {
    private[this] def os(attributes: Map[String, AnyRef]): String = {
        // Missing keys give `None` and are dropped by `flatten`. For example, `os.name` "Linux"
        // and `os.arch` "amd64" with no version give "Linux amd64"; if no keys are present the
        // result is an empty string.
        Seq("os.name", "os.arch", "os.version")
            .map(attributes.get).flatten.mkString(" ")
    }

    /**
     * @param node Source node for data.
     * @param host Node's host.
     */
    def apply(node: GridNode, host: VisorHost): VisorNode = {
        assert(node != null)

        // For a grid node, addresses come only from the node itself. `order` is taken from the
        // node, and `connectable` is always true.
        new VisorNodeImpl(
            node.id,
            sortAddrs(node.addresses.toSeq),
            node.attributes.toMap,
            VisorNodeMetricsImpl(node),
            host,
            node.metrics.getTotalCpus,
            node.metrics.getUpTime,
            node.metrics.getStartTime,
            os(node.attributes.toMap),
            node.order(),
            connectable = true
        )
    }

    /**
     * @param node Source node for data.
     * @param host Node's host.
     */
    def apply(node: GridClientNode, host: VisorHost): VisorNode = {
        assert(node != null)

        def splitAddresses(addrs: String): Seq[String] = {
            addrs.split("[,]").toSeq.map(_.trim())
        }

        new VisorNodeImpl(
            node.nodeId(),
            sortAddrs((node.tcpAddresses().toList ++ node.jettyAddresses().toList ++
                splitAddresses(node.attribute("org.renvano.ips")) ++ Seq("127.0.0.1")).toSeq.distinct),
            node.attributes().toMap,
            VisorNodeMetricsImpl(node),
            host,
            node.metrics().getTotalCpus,
            node.metrics().getUpTime,
            node.metrics().getStartTime,
            os(node.attributes().toMap),
            0,
            node.connectable()
        )
    }

    /**
     * Sort addresses: global IPv4 first, then site-local IPv4, then localhost IPv4, then IPv6.
     *
     * @param addrs List to sort.
     */
    private def sortAddrs(addrs: Seq[String]): Seq[String] = {
        /**
         * Types:
         *
         * 1 - Global IPv4 address.
         * 2 - Site-local IPv4 address.
         * 3 - Localhost IPv4 address.
         * 4 - IPv6 address.
         *
         * @param addr IP address to get type for.
         * @return Type of address for sorting.
         */
        def addrType(addr: String): Int = {
            // Ranking uses string tests only, so any address containing a colon counts as IPv6.
            if (addr.contains(':'))
                4 // IPv6 goes last.
            else if (addr.startsWith("127."))
                3 // Then loopbacks.
            else if (addr.startsWith("10.") || addr.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || addr.startsWith("192.168."))
                2 // Then site-locals.
            else
                1 // Then globals.
        }

        addrs.sortWith((l, r) => addrType(l) < addrType(r))
    }
}

package org.renvano.visor.gui.model.data

import org.apache.ignite.internal.util.IgniteUtils._
import org.apache.ignite.internal.client.GridClientNode
import org.apache.ignite.cluster.ClusterNode
import org.renvano.visor.utils.VisorDebug
import java.util.UUID
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.model.util.VisorModelUtils
import org.renvano.visor.gui.VisorGuiUtils
import org.apache.ignite.lang.IgniteProductVersion
import scala.collection.JavaConversions._
import scala.collection.SortedSet

/**
 * Lightweight data structure to represent cluster node with limited properties.
 *
 * @param id Node Id.
 * @param igniteInstanceName Node Ignite instance name.
 * @param renvano `true` if current node has `plugins.gg.node` attribute.
 * @param addresses Node addresses.
 * @param nonloopback Nodes internal IPs.
 * @param macs Node MAC address(es).
 * @param hostId Host id based on MAC addresses.
 * @param attributes Node attribute map.
 * @param metrics Node metrics.
 * @param cpus Total CPUs available on node.
 * @param upTime Node uptime.
 * @param startTime Node start time.
 * @param os Node OS info.
 * @param connectable Whether node has addresses allowing grid to establish connection to it.
 * @param version Node version.
 * @param igniteVersion Ignite version.
 * @param verString Node version as displayed string.
 * @param client Whether node is client one.
 * @param order Node start order.
 * @param consistentId Node consistent id.
 */
class VisorDriverNode(
    val id: UUID,
    val igniteInstanceName: String,
    val renvano: Boolean,
    val addresses: Seq[String],
    val nonloopback: Seq[String],
    val macs: SortedSet[String],
    val hostId: String,
    val attributes: Map[String, AnyRef],
    val metrics: VisorNodeMetrics,
    val cpus: Int,
    val upTime: Long,
    val startTime: Long,
    val os: String,
    val connectable: Boolean,
    val version: IgniteProductVersion,
    val igniteVersion: IgniteProductVersion,
    val verString: String,
    val client: Boolean,
    val order: Long,
    val consistentId: String
) extends Ordered[VisorDriverNode] {
    /**
     * Compare by node ID.
     */
    @impl def compare(that: VisorDriverNode): Int = {
        id.compareTo(that.id)
    }

    /**
     * Identity is the node id alone, matching compare and hashCode. Two snapshots of one node with
     * different metrics are equal.
     */
    override def equals(obj: scala.Any): Boolean = {
        obj != null && obj.isInstanceOf[VisorDriverNode] && id == obj.asInstanceOf[VisorDriverNode].id
    }

    override def hashCode(): Int = {
        id.hashCode()
    }
}

object VisorDriverNode {
    /**
     * Extracts operating system info from node attributes.
     */
    private def os(attrs: Map[String, AnyRef]): String =
        // Missing attributes are skipped, so name "Linux" and arch "amd64" with no version give
        // "Linux amd64".
        Seq("os.name", "os.arch", "os.version").flatMap(attrs.get).mkString(" ")

    /**
     * Extracts node version from node attributes.
     */
    private def ver(nid: UUID, renvano: Boolean, attrs: Map[String, AnyRef]): IgniteProductVersion = {
        val v = if (renvano)
            // Present values are joined with "-", so a version "v" and a date "d" give "v-d". If
            // only one is present it appears alone, with no dash.
            Seq("plugins.gg.build.ver", "plugins.gg.build.date").flatMap(attrs.get).mkString("-")
        else
            Seq("org.apache.ignite.build.ver", "org.apache.ignite.build.date").flatMap(attrs.get).mkString("-")

        var version: IgniteProductVersion = null

        try
            version = IgniteProductVersion.fromString(v)
        catch {
            case e: IllegalStateException =>
                VisorDebug.logStackTrace("Failed to parse node version from node: " + nid, e)

                // Fall back to version 0.0.0 with no hash so one node with malformed build
                // attributes still gets a DTO. Only IllegalStateException is caught; any other
                // parse failure propagates to the caller.
                version = new IgniteProductVersion(0.toByte, 0.toByte, 0.toByte, 0L, null)
        }

        version
    }

    /**
     * Split attribute into trimmed elements.
     *
     * @param attr Attribute to split.
     * @return Split attribute values.
     */
    private def splitAttribute(attr: String) = attr.split("[,]").toSeq.map((s: String) => s.trim)

    /**
     * Extracts Ignite instance name from map
     */
    private def igniteInstanceName(attrs: Map[String, AnyRef]): String = {
        attrs.get("org.apache.ignite.ignite.name") match {
            // A key present with a null value yields null rather than reaching toString. This case
            // must stay before the general Some case.
            case Some(x) if x == null => null
            case Some(name) => name.toString
            case None => null
        }
    }

    /**
     * Create data transfer object for given node.
     *
     * @param node Node to create DTO for.
     * @return Node data transfer object.
     */
    def apply(node: ClusterNode): VisorDriverNode = {
        assert(node != null)

        val nid = node.id()
        val attrs = node.attributes().toMap[String, AnyRef]
        val renvano = attrs.contains("plugins.gg.node")
        val version = ver(nid, renvano, attrs)
        // The SortedSet drops duplicate MACs and orders them. The same set of MACs therefore
        // reaches hostId regardless of attribute order.
        val macs = SortedSet(splitAttribute(node.attribute("org.apache.ignite.macs")): _*)
        val hostId = VisorModelUtils.hostId(macs)

        new VisorDriverNode(
            node.id,
            igniteInstanceName(attrs),
            renvano,
            sortAddresses(node.addresses).toSeq,
            sortAddresses(splitAttribute(node.attribute("org.apache.ignite.ips"))).toSeq, /* we use 'ips' instead of hostNames */
            macs,
            hostId,
            attrs,
            VisorNodeMetrics(node),
            node.metrics().getTotalCpus,
            node.metrics().getUpTime,
            node.metrics().getStartTime,
            os(attrs),
            true,
            version,
            ver(nid, renvano = false, attrs),
            VisorGuiUtils.shortNodeVersion(version),
            node.attribute("org.apache.ignite.cache.client"),
            node.order(),
            String.valueOf(node.consistentId())
        )
    }

    /**
     * Create data transfer object for given node.
     *
     * @param node Node to create DTO for.
     * @return Node data transfer object.
     */
    def apply(node: GridClientNode): VisorDriverNode = {
        assert(node != null)

        val nid = node.nodeId
        val attrs = node.attributes().toMap[String, AnyRef]
        val renvano = attrs.contains("plugins.gg.node")
        val version = ver(nid, renvano, attrs)
        val nonloopback = splitAttribute(node.attribute("org.apache.ignite.ips")) /* we use 'ips' instead of hostNames */
        val macs = SortedSet(splitAttribute(node.attribute("org.apache.ignite.macs")): _*)
        val hostId = VisorModelUtils.hostId(macs)

        new VisorDriverNode(
            node.nodeId(),
            igniteInstanceName(attrs),
            renvano,
            sortAddresses(if (node.tcpAddresses().isEmpty) nonloopback ++ Seq("127.0.0.1") else node.tcpAddresses()).toSeq,
            sortAddresses(nonloopback).toSeq,
            macs,
            hostId,
            attrs,
            VisorNodeMetrics(node),
            node.metrics().getTotalCpus,
            node.metrics().getUpTime,
            node.metrics().getStartTime,
            os(attrs),
            node.connectable(),
            version,
            ver(nid, renvano = false, attrs),
            VisorGuiUtils.shortNodeVersion(version),
            node.attribute("org.apache.ignite.cache.client"),
            node.order(),
            String.valueOf(node.consistentId())
        )
    }
}

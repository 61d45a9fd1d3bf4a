/*
 * Builds host descriptors from node attributes in two variants: one reads a GridNode in-process,
 * the other reads a GridClientNode in client mode. Both read the OS name, architecture, version,
 * CPU count, memory and the MAC and IP lists once, at construction. The shared base keeps the
 * VisorNode links that are appended later through linkNode. Hosts are ordered by the string form
 * of their sorted IP list.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.{VisorNode, VisorHost}
import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridNode
import org.renvano.client.GridClientNode

/**
 * Value object for host.
 */
abstract class VisorHostImpl extends VisorHost {
    /** Nodes sequence. */
    @volatile protected var nodeSeq = IndexedSeq.empty[VisorNode]

    /**
     * Link with node.
     */
    def linkNode(node: VisorNode) {
        assert(node != null)

        // Appending builds a new IndexedSeq and reassigns the volatile field, so a sequence
        // already returned by nodes never changes afterwards; duplicates are not filtered.
        nodeSeq :+= node
    }

    /**
     * Get split, trimmed and sorted list of strings.
     */
    protected def splitAddresses(addrs: String): Seq[String] = {
        addrs.split("[,]").toSeq.map(_.trim).sorted
    }
}

/**
 * Value object for host for in-process mode.
 *
 * @param node Node descriptor to take data from.
 */
class VisorHostInProcImpl(@transient private val node: GridNode) extends VisorHostImpl {
    // The node is transient, but every field below is copied from it at construction, so the
    // values survive serialization even though the node does not.
    assert(node != null)

    @impl val osName = node.attribute[String]("os.name")
    @impl val osArch = node.attribute[String]("os.arch")
    @impl val osVersion = node.attribute[String]("os.version")
    @impl val cpus = node.metrics().getTotalCpus
    @impl val totalMemory = node.attribute[Long]("org.renvano.phy.ram")
    @impl val macs = splitAddresses(node.attribute("org.renvano.macs"))
    @impl val ips = splitAddresses(node.attribute("org.renvano.ips"))

    @impl def nodes: IndexedSeq[VisorNode] = nodeSeq

    /**
     * Both IP lists are sorted, so two hosts with the same IPs in any input order compare as 0;
     * otherwise the order follows the lexicographic order of the rendered lists.
     */
    @impl def compare(that: VisorHost) = ips.toString().compareTo(that.ips.toString())
}

/**
 * Value object for host for client mode.
 *
 * @param node Node descriptor to take data from.
 */
class VisorHostClientImpl(@transient private val node: GridClientNode) extends VisorHostImpl {
    assert(node != null)

    @impl val osName = node.attribute[String]("os.name")
    @impl val osArch = node.attribute[String]("os.arch")
    @impl val osVersion = node.attribute[String]("os.version")
    @impl val cpus = node.metrics.getTotalCpus
    @impl val totalMemory = node.attribute[Long]("org.renvano.phy.ram")
    @impl val macs = splitAddresses(node.attribute("org.renvano.macs"))
    @impl val ips = splitAddresses(node.attribute("org.renvano.ips"))

    @impl final def nodes: IndexedSeq[VisorNode] = nodeSeq

    @impl final def compare(that: VisorHost) = ips.toString().compareTo(that.ips.toString())
}

/*
 * Host description built from a node's attributes: OS name, architecture and version, CPU count,
 * physical RAM, and sorted MAC and IP lists. The companion's apply methods build it from either a
 * grid node or a client node, and nodes are attached afterwards through linkNode. Hosts are
 * ordered by the text of their sorted IP lists.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.client.GridClientNode
import org.renvano.grid._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}
import org.renvano.visor.visor._

import collection.JavaConversions._

/**
 * Data transfer object for host.
 */
@SerialVersionUID(0L) class VisorHostImpl(
    @impl val osName: String,
    @impl val osArch: String,
    @impl val osVersion: String,
    @impl val cpus: Int,                       // Summary value across all nodes on this host.
    @impl val totalMemory: Long,               // Summary value across all nodes on this host.
    @impl val macs: Seq[String],
    @impl val ips: Seq[String]
) extends VisorHost {
    /** Nodes on this host. */
    @volatile protected var nodeSeq = IndexedSeq.empty[VisorNode]

    /**
     * Returns the immutable sequence current at the time of the call, so nodes linked later do not
     * appear in a sequence already returned.
     */
    @impl def nodes = nodeSeq

    @impl def compare(that: VisorHost) = ips.toString().compareTo(that.ips.toString())

    /**
     * Link node to host.
     *
     * @param node Node to link to this host.
     */
    def linkNode(node: VisorNode) {
        assert(node != null)

        // Builds a new immutable sequence and reassigns the volatile field. Linking the same node
        // twice stores it twice.
        nodeSeq :+= node
    }
}

/**
 * Companion object.
 */
object VisorHostImpl {
    /**
     * Helper method to split list of addresses.
     *
     * @param addrs String with comma separated list of addresses.
     * @return Sorted sequence of trimmed addresses.
     */
    private def splitAddresses(addrs: String): Seq[String] = {
        // For example, " b, a" gives Seq("a", "b"), so equal address sets always give equal lists.
        // An empty string gives a single empty element.
        addrs.split("[,]").toSeq.map(_.trim).sorted
    }

    /**
     * @param node Grid node.
     */
    def apply(node: GridNode): VisorHostImpl = {
        assert(node != null)

        // The attribute types are inferred from the constructor parameters. The CPU count comes
        // from the node metrics, and the memory comes from the physical RAM attribute.
        new VisorHostImpl(
            node.attribute("os.name"),
            node.attribute("os.arch"),
            node.attribute("os.version"),
            node.metrics.getTotalCpus,
            node.attribute("org.renvano.phy.ram"),
            splitAddresses(node.attribute("org.renvano.macs")),
            splitAddresses(node.attribute("org.renvano.ips"))
        )
    }

    /**
     * @param node REST node.
     */
    def apply(node: GridClientNode): VisorHostImpl = {
        assert(node != null)

        // Builds the same fields from the same attribute names as the grid-node variant, so hosts
        // built from either kind of node compare alike.
        new VisorHostImpl(
            node.attribute("os.name"),
            node.attribute("os.arch"),
            node.attribute("os.version"),
            node.metrics().getTotalCpus,
            node.attribute("org.renvano.phy.ram"),
            splitAddresses(node.attribute("org.renvano.macs")),
            splitAddresses(node.attribute("org.renvano.ips"))
        )
    }
}

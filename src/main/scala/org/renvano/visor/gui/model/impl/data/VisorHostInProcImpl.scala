/*
 * Reads an in-process grid node's host data into vals at construction, as the client version does,
 * but here nodes and compare are not final and can be overridden.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridNode
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}

/** Host data read from the attributes of an in-process grid node. */
class VisorHostInProcImpl(@transient private val node: GridNode) extends VisorHostImpl {
    assert(node != null)

    @impl val osName: String = node.attribute("os.name")
    @impl val osArch: String = node.attribute("os.arch")
    @impl val osVersion: String = node.attribute("os.version")

    /**
     * The CPU count comes from the node's metrics, read only once here, while total memory is an
     * attribute value.
     */
    @impl val cpus: Int = node.metrics.getTotalCpus
    @impl val totalMemory: Long = node.attribute("org.renvano.phy.ram")

    @impl val macs: Seq[String] = splitAddresses(node.attribute("org.renvano.macs"))
    @impl val ips: Seq[String] = splitAddresses(node.attribute("org.renvano.ips"))

    @impl def nodes: IndexedSeq[VisorNode] = nodeSeq()

    @impl def compare(that: VisorHost) =
        ips.toString().compareTo(that.ips.toString())
}

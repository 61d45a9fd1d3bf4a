/*
 * Reads a client node's OS, CPU, memory and address data once at construction into vals, so these
 * values do not depend on the transient node reference after serialization.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.util.scala.impl
import org.renvano.client.GridClientNode
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}

/** Host data read from the attributes of a client node. */
class VisorHostClientImpl(@transient private val node: GridClientNode) extends VisorHostImpl {
    // Predef.assert throws AssertionError on a null node unless assertions are elided at compile
    // time.
    assert(node != null)

    @impl val osName: String = node.attribute("os.name")
    @impl val osArch: String = node.attribute("os.arch")
    @impl val osVersion: String = node.attribute("os.version")

    @impl val cpus: Int = node.metrics().getTotalCpus
    @impl val totalMemory: Long = node.attribute("org.renvano.phy.ram")

    @impl val macs: Seq[String] = splitAddresses(node.attribute("org.renvano.macs"))
    @impl val ips: Seq[String] = splitAddresses(node.attribute("org.renvano.ips"))

    @impl final def nodes: IndexedSeq[VisorNode] = nodeSeq()

    /**
     * Hosts are ordered by the string form of the whole ips sequence, so the order of the
     * addresses affects the result.
     */
    @impl final def compare(that: VisorHost) =
        ips.toString().compareTo(that.ips.toString())
}

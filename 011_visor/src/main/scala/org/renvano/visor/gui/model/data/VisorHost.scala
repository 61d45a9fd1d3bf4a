package org.renvano.visor.gui.model.data

import org.apache.ignite.internal.util.scala.impl

import scala.collection.SortedSet

/**
 * Visor host descriptor.
 *
 * @param nodes Nodes running on the host.
 * @param macs MAC addresses of the host.
 * @param ips IPs list.
 * @param ipCanonical First available host name for this address.
 */
class VisorHost(
    val nodes: Seq[VisorDriverNode],
    val osName: String,
    val osArch: String,
    val osVersion: String,
    val cpus: Int,
    val totalMemory: Long,
    val macs: SortedSet[String],
    val ips: Seq[String],
    val ipCanonical: String) extends Ordered[VisorHost] {
    /**
     * Compare two host instances by the string form of their IPs list.
     *
     * @param that Other host descriptor to compare with.
     */
    @impl def compare(that: VisorHost): Int = {
        ips.toString().compareTo(that.ips.toString())
    }

    /**
     * Check whether hosts share any MAC address.
     *
     * @param other Other host.
     * @return `True` if hosts share at least one MAC address.
     */
    def sameAs(other: VisorHost): Boolean = {
        sameAs(other.macs)
    }

    /**
     * Check whether this host has any of the given MAC addresses.
     *
     * @param otherMacs Other node macs.
     * @return `True` if at least one MAC address matches.
     */
    def sameAs(otherMacs: SortedSet[String]): Boolean = {
        // If either MAC set is empty, this is false, so a host with no MACs never matches any
        // host, not even itself.
        macs.exists(otherMacs.contains)
    }
}

/**
 * Companion object that will create host descriptor.
 */
object VisorHost {
    /**
     * Create host descriptor.
     *
     * @param nodes Nodes on host.
     * @param ips Sorted list of IPs.
     * @param ipCanonical Host name.
     */
    def apply(nodes: Seq[VisorDriverNode], ips: Seq[String], ipCanonical: String) = {
        // Only the first node's attributes supply OS, CPU and memory values. The other nodes
        // contribute only their MACs.
        assert(nodes != null && nodes.nonEmpty)

        val node = nodes.head

        // The host's MAC set is the union over all of its nodes, so sameAs matches a MAC reported
        // by any one of them.
        val macs = SortedSet(nodes.flatMap(_.macs).distinct: _*)

        new VisorHost(
            nodes,
            osName = node.attributes("os.name").toString,
            osArch = node.attributes("os.arch").toString,
            osVersion = node.attributes("os.version").toString,
            cpus = node.cpus,
            totalMemory = node.attributes("org.apache.ignite.phy.ram").toString.toLong,
            macs = macs,
            ips = ips,
            ipCanonical = ipCanonical)
    }
}

/*
 * Describes one host from a single node's attributes and metrics, reading OS, CPU, memory, MAC and
 * IP values once at construction. Monitored nodes are attached later through linkNode, and nodes
 * returns the current sequence.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid.GridRichNode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model._
import scala.collection.immutable

/**
 * Host described by the attributes of the given node.
 */
case class VisorHostImpl (
    @transient private val node: GridRichNode
    ) extends VisorHost {
    assert(node != null)

    /** Hosted monitored nodes. */
    @volatile private[this] var nodeSeq = IndexedSeq.empty[VisorNode]

    @impl final val osName: String = node.attribute("os.name")

    @impl final val osArch: String = node.attribute("os.arch")

    @impl final val osVersion: String = node.attribute("os.version")

    @impl final val cpus: Int = node.metrics().getTotalCpus

    @impl final val totalMemory: Long = node.attribute[Long]("org.renvano.phy.ram")

    /**
     * Splits the comma-separated attribute, trims and sorts entries, so "b, a" yields a, b.
     */
    @impl final val macs: immutable.IndexedSeq[String] =
        node.attribute[String]("org.renvano.macs").split("[,]").toIndexedSeq.map(_.trim).sorted

    @impl final val ips: immutable.IndexedSeq[String] =
        node.attribute[String]("org.renvano.ips").split("[,]").toIndexedSeq.map(_.trim).sorted

    @impl final def nodes: IndexedSeq[VisorNode] = nodeSeq

    /**
     * Orders hosts by the text of their sorted IP sequences, not numerically.
     */
    @impl final def compare(that: VisorHost) = ips.toString().compareTo(that.ips.toString())

    private[inproc] def linkNode(node: VisorNode) {
        assert(node != null)

        // Reassigns the volatile field with a new appended sequence.
        nodeSeq = nodeSeq :+ node
    }
}

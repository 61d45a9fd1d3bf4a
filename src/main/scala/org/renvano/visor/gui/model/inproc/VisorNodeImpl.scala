/*
 * Adapts a grid node into the GUI node model, reading its id, addresses, attributes, metrics and
 * an operating-system string into final fields at construction. Identity rests on the node id
 * alone, because compare, equals and hashCode all use it.
 */
package org.renvano.visor.gui.model.inproc

import scala.collection.JavaConversions._
import org.renvano.grid._
import org.renvano.visor.gui.model.{VisorHost, VisorNode}
import org.renvano.grid.util.scala.impl

/**
 * See org.renvano.visor.gui.model.VisorNode
 */
case class VisorNodeImpl(
    @transient private val impl: GridRichNode,
    @impl host: VisorHost
    ) extends VisorNode {
    assert(impl != null)

    @impl final val cpus = impl.metrics().getTotalCpus
    @impl final val upTime = impl.metrics().getUpTime
    @impl final val startTime = impl.metrics().getStartTime
    @impl final val id = impl.id()
    /**
     * The Java address collections are converted into Scala indexed sequences here, and the
     * attributes below into a Scala map.
     */
    @impl final val intAddresses = IndexedSeq(impl.internalAddresses.toSeq: _*)
    @impl final val extAddresses = IndexedSeq(impl.externalAddresses.toSeq: _*)
    @impl final val attributes = Map(impl.attributes.toSeq: _*)
    @impl final val metrics = new VisorNodeMetricsImpl(impl.metrics)
    @impl final val order = impl.order
    @impl final val os = impl.attribute[String]("os.name") + " " +
        impl.attribute("os.arch") + " " + impl.attribute("os.version")

    /**
     * See org.renvano.visor.gui.model.VisorNode
     */
    @impl def compare(that: VisorNode) = {
        this.id.compareTo(that.id)
    }

    /**
     * Nodes are equal when their IDs are equal.
     */
    override def equals(obj: scala.Any) = obj match {
        // Only another VisorNodeImpl can be equal, so a different VisorNode with the same id is
        // not equal even though compare returns 0 for it.
        case that: VisorNodeImpl => this.id == that.id
        case _ => false
    }

    /**
     * Hash code is based on node ID to match equals.
     */
    override def hashCode = id.hashCode
}

package org.renvano.visor.gui.nodes

import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Implicit conversion from node ID view to node ID.
 */
object NodeIdView {
    implicit def convert(v: NodeIdView): UUID = v.nid
}

/**
 * Stores node ID.
 */
class NodeIdView(val nid: UUID) extends Comparable[NodeIdView] {
    /**
     * Orders by the shortened text, so two IDs sharing their first eight characters compare equal.
     */
    @impl def compareTo(o: NodeIdView): Int = {
        toString.compareTo(o.toString)
    }

    /**
     * Shows only the first eight characters of the ID, or "n/a" when it is null.
     */
    override def toString: String =
        if (nid == null) "n/a" else nid.toString.take(8)
}

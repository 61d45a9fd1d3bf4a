/*
 * Wraps a node UUID so tables show and sort it by its first eight characters, with an implicit
 * conversion back to the UUID.
 */
package org.renvano.visor.gui.nodes

import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Needed for proper nodes table sorting.
 */
class NodeIdView(val nid: UUID) extends Comparable[NodeIdView] {
    /**
     * IDs sharing an eight-character prefix compare as equal.
     */
    @impl def compareTo(o: NodeIdView) = toString.compareTo(o.toString)
    
    override def toString = if (nid == null) "n/a" else nid.toString.take(8)
}

/**
 * Node ID view companion object.
 */
 object NodeIdView {
    implicit def convert(v: NodeIdView): UUID = v.nid
}

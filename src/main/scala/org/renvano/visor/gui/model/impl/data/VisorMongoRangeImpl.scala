/*
 * Immutable record of a range in a named database collection. The constructor asserts non-null
 * names, a non-negative size and at least one entry in nids.
 */
package org.renvano.visor.gui.model.impl.data

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data._

class VisorMongoRangeImpl (
    @impl val database: String,
    @impl val collection: String,
    @impl val id: Long,
    @impl val size: Int,
    @impl val nids: Seq[UUID]
    ) extends VisorMongoRange {
    assert(database != null)
    assert(collection != null)
    assert(size >= 0)
    assert(nids != null)
    assert(!nids.isEmpty)
}

package org.renvano.visor.gui.model.data

import java.util.UUID

/**
 * MongoDB range of data for single node.
 */
trait VisorMongoRange extends Serializable {
    /** Name of database. */
    def database: String

    /** Name of collection. */
    def collection: String

    /** Unique ID of this range. */
    def id: Long
    
    /** Range size. */
    def size: Int
    
    /** Collection of nodes ids. */
    def nids: Seq[UUID]
}

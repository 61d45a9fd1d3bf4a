package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import collection.JavaConversions._

/**
 * Base trait for arguments of Visor tasks intended to query data from multiple nodes.
 */
trait VisorMultiNodeArgument extends Serializable {
    /** Node IDs to collect data from. */
    val nodeIds: Set[UUID]
}

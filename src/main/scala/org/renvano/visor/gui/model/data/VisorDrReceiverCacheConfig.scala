package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConflictResolverMode

/**
 * Interface for data center replication cache receiver configuration data transfer object.
 */
trait VisorDrReceiverCacheConfig extends Serializable {
    /**
     * Conflict resolver mode.
     */
    def conflictResolverMode: GridDrReceiverCacheConflictResolverMode
}

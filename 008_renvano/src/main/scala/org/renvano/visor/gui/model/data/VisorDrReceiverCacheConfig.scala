package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConflictResolverMode

/**
 * DR receiver cache configuration data projection.
 */
trait VisorDrReceiverCacheConfig extends Serializable {
    /** Cache-specific conflict resolution mode. */
    def conflictResolverMode: GridDrReceiverCacheConflictResolverMode
}

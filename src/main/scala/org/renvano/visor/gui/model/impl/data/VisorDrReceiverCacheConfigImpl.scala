/*
 * Copies the conflict resolver mode from a DR receiver cache configuration into an immutable
 * object for the Visor GUI model. The companion's apply requires a non-null configuration.
 * toOption turns a null configuration into None and otherwise passes it to apply, so callers
 * holding a configuration that may be absent should go through toOption.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.cache.receiver.{GridDrReceiverCacheConfiguration, GridDrReceiverCacheConflictResolverMode}
import org.renvano.visor.gui.model.data.VisorDrReceiverCacheConfig

/**
 * Data transfer object for [[org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConfiguration]].
 */
class VisorDrReceiverCacheConfigImpl(
        val conflictResolverMode: GridDrReceiverCacheConflictResolverMode
    ) extends VisorDrReceiverCacheConfig {
    // No-op.
}

/**
 * Companion object that does initial population of the data transfer object.
 */
object VisorDrReceiverCacheConfigImpl {
    /**
     * Create data transfer object for given cache configuration.
     *
     * @param cfg Cache configuration.
     */
    def apply(cfg: GridDrReceiverCacheConfiguration): VisorDrReceiverCacheConfigImpl = {
        // A null configuration fails this assertion only when assertions are enabled; toOption
        // checks for null before it gets here.
        assert(cfg != null)

        new VisorDrReceiverCacheConfigImpl(cfg.getConflictResolverMode)
    }

    /**
     * Create optional data transfer object for given cache configuration.
     *
     * @param cfg Cache configuration.
     */
    def toOption(cfg: GridDrReceiverCacheConfiguration): Option[VisorDrReceiverCacheConfig] =
        if (cfg == null) None else Some(VisorDrReceiverCacheConfigImpl(cfg))
}

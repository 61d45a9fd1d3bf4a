/*
 * Snapshots a mongo configuration into an immutable value object. The class is private, so the
 * companion's apply is the only way to build one: it reads each setting once and returns the
 * result typed as the trait.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.mongo.GridMongoConfiguration
import org.renvano.visor.gui.model.data.VisorNodeMongoConfig

/**
 * ''Visor'' counterpart for mongo configuration.
 */
private class VisorNodeMongoConfigImpl(
    val metaCacheName: String,
    val dataCacheName: String,
    val rangeSize: Int,
    val serverPort: Int,
    val serverAddress: String,
    val serverBufferSize: Int,
    val queryPageSize: Int,
    val cursorTimeout: Long
    ) extends VisorNodeMongoConfig

object VisorNodeMongoConfigImpl {
    def apply(cfg: GridMongoConfiguration): VisorNodeMongoConfig = {
        // A null configuration fails here, before any getter is called.
        assert(cfg != null)

        new VisorNodeMongoConfigImpl (
            cfg.getMetaCacheName,
            cfg.getDataCacheName,
            cfg.getRangeSize,
            cfg.getServerPort,
            cfg.getServerAddress,
            cfg.getServerBufferSize,
            cfg.getQueryPageSize,
            cfg.getCursorTimeout
        )
    }
}

/*
 * Holds a node's Mongo settings as an immutable snapshot. The class simply stores constructor
 * values, and the companion apply fills them from a GridMongoConfiguration. In doing so it turns
 * the Java map of data cache names into an immutable Scala Map.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.VisorNodeMongoConfig
import org.renvano.grid.mongo.GridMongoConfiguration
import collection.JavaConversions._
import org.renvano.grid.util.scala.impl

/**
 * Node Mongo configuration snapshot.
 */
class VisorNodeMongoConfigImpl(
    @impl val metaCacheName: String,
    @impl val defaultDataCacheName: String,
    @impl val rangeSize: Int,
    @impl val serverPort: Int,
    @impl val serverAddress: String,
    @impl val serverBufferSize: Int,
    @impl val queryPageSize: Int,
    @impl val cursorTimeout: Long,
    @impl val dataCacheNames: Map[String, String]
) extends VisorNodeMongoConfig

/**
 * Contains the apply method for [[VisorNodeMongoConfigImpl]].
 */
object VisorNodeMongoConfigImpl extends Serializable {
    /**
     * Reads each setting once and passes the values positionally, in the same order as the
     * constructor parameters; a swapped argument of matching type, such as two Ints, would compile
     * silently.
     */
    def apply(cfg: GridMongoConfiguration): VisorNodeMongoConfig = {
        assert(cfg != null)

        // JavaConversions wraps the Java map from getDataCacheNames as a mutable Scala map. toMap
        // then copies it into an immutable Map, so later edits to the configuration's map do not
        // change the snapshot.
        new VisorNodeMongoConfigImpl(
            cfg.getMetaCacheName,
            cfg.getDefaultDataCacheName,
            cfg.getRangeSize,
            cfg.getServerPort,
            cfg.getServerAddress,
            cfg.getServerBufferSize,
            cfg.getQueryPageSize,
            cfg.getCursorTimeout,
            cfg.getDataCacheNames.toMap
        )
    }
}

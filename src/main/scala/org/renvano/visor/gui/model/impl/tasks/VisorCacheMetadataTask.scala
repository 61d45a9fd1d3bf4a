/*
 * Runs on a single node to fetch SQL metadata for a named cache, looking the cache up by its
 * unescaped name.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.visor.gui.model.VisorModelUtils._

import java.util.UUID
import collection.JavaConversions._
import org.renvano.grid._
import kernal._
import processors.task.GridInternal
import org.renvano.grid.kernal.processors.cache.query.{GridCacheQueriesEx, GridCacheSqlMetadata}
import org.renvano.grid.util.scala.impl

/**
 * Task to get cache SQL metadata.
 */
@GridInternal
class VisorCacheMetadataTask extends VisorOneNodeTask[VisorCacheMetadataArg, GridCacheSqlMetadata] {
    @impl override def run(g: GridEx, arg: VisorCacheMetadataArg): GridCacheSqlMetadata = {
        // The query facade is cast to the extended interface to reach sqlMetadata, and only the
        // first element of the returned collection is kept; an empty collection makes head throw.
        g.cachex[Any, Any](unescapeName(arg.cacheName)).
            queries.asInstanceOf[GridCacheQueriesEx[Any, Any]].sqlMetadata().head
    }
}

/**
 * Arguments for [[VisorCacheMetadataTask]].
 *
 * @param cacheName Cache name to get metadata for.
 */
case class VisorCacheMetadataArg(
    @impl nodeId: UUID,
    cacheName: String) extends VisorOneNodeArgument

/*
 * Fetches SQL metadata for one named cache on a single node. The argument carries the target node
 * id and an escaped cache name; run unescapes it, looks the cache up through the GridEx view and
 * returns the first metadata entry.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.cache.GridCacheMetadata
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._
import scala.collection.JavaConversions._

/**
 * Arguments for [[VisorCacheMetadataTask]].
 *
 * @param cacheName Cache name to show metadata for.
 */
case class VisorCacheMetadataArg(
            @impl nodeId: UUID,
            cacheName: String
        ) extends VisorOneNodeArgument

/**
 * Gets SQL metadata of cache.
 */
@GridInternal
class VisorCacheMetadataTask extends VisorOneNodeTask[VisorCacheMetadataArg, GridCacheMetadata] {
    @impl def run(g: Grid, arg: VisorCacheMetadataArg) = {
        // Calling head on an empty metadata collection throws, so the task fails rather than
        // returning nothing.
        g.asInstanceOf[GridEx].cachex(unescapeName(arg.cacheName)).sqlMetadata().head
    }
}

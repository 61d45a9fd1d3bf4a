/*
 * Builds a one-node task that fetches a cache's SQL metadata. The argument carries a node id and a
 * cache name, the task's job method wraps it in a job, and the job's run looks the cache up and
 * returns its first metadata entry.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid.kernal.processors.cache.query._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

import scala.collection.JavaConversions._

/**
 * Arguments for [[VisorCacheMetadataTask]] task.
 *
 * @param nodeId Node Id.
 * @param cacheName Cache name.
 */
@SerialVersionUID(0L)
case class VisorCacheMetadataArg(
    @impl nodeId: UUID,
    cacheName: String
) extends VisorOneNodeArgument

/**
 * Job that collect cache metadata on node.
 *
 * @param arg Job argument.
 */
@SerialVersionUID(0L)
class VisorCacheMetadataJob(arg: VisorCacheMetadataArg)
    extends VisorOneNodeJob[VisorCacheMetadataArg, GridCacheSqlMetadata](arg) {
    /**
     * The name goes through unescapeName before lookup, and the queries object is cast to
     * GridCacheQueriesEx to reach sqlMetadata; head throws if that collection is empty.
     */
    @impl protected def run(): GridCacheSqlMetadata = {
        g.cachex[Object, Object](unescapeName(arg.cacheName)).queries.asInstanceOf[GridCacheQueriesEx[Object, Object]]
            .sqlMetadata.head
    }
}

/**
 * Task to collect cache metadata on node.
 */
@GridInternal
class VisorCacheMetadataTask extends VisorOneNodeTask[VisorCacheMetadataArg, GridCacheSqlMetadata] {
    @impl protected def job(arg: VisorCacheMetadataArg): VisorCacheMetadataJob =
        new VisorCacheMetadataJob(arg)
}

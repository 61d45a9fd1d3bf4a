/*
 * Forces repartitioning of each cache on the node whose escaped name is listed in the argument,
 * then blocks until every repartition future has finished.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.VisorModelUtils._
import collection.JavaConversions._
import org.renvano.grid.util.scala.impl

/**
 * Starts preloading of specified caches.
 */
@GridInternal
class VisorPreloadCachesTask extends VisorOneNodeTask[VisorPreloadCachesArg, Any] {
    @impl override def run(g: GridEx, arg: VisorPreloadCachesArg): Any = {
        // Only caches whose escaped name appears in cacheNames are kept, so names must be given in
        // escaped form; an empty list yields no futures and returns at once.
        val futs = g.caches.collect {
            case c if arg.cacheNames.contains(escapeName(c.name())) => c.forceRepartition()
        }

        // Wait for caches preload to finish.
        futs foreach (_.get)
    }
}

/**
 * Arguments for [[VisorPreloadCachesTask]].
 *
 * @param nodeId Node to preload caches on.
 * @param cacheNames Collection of cache names to preload.
 */
case class VisorPreloadCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
) extends VisorOneNodeArgument

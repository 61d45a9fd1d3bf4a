/*
 * Finds the node's caches whose escaped names are listed in the argument and starts a forced
 * repartition on each, keeping every future by cache.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import org.renvano.scalar.scalar._
import org.renvano.grid.cache.GridCache
import org.renvano.grid.GridFuture
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Forces repartition of given caches and waits for it to complete.
 */
@GridInternal
class VisorPreloadCachesTask extends VisorOneNodeTask[VisorPreloadCachesArg, Any] {
    @impl def run(g: GridEx, arg: VisorPreloadCachesArg): Any = {
        var futMap = Map.empty[GridCache[_, _], GridFuture[_]]

        val p = (c: GridCache[_, _]) => arg.cacheNames.contains(escapeName(c.name()))

        val cachesF = g.caches(p)

        // Every repartition is started before any wait, so they proceed concurrently instead of
        // one after another.
        cachesF.foreach(c => futMap += c -> c.forceRepartition())

        // Blocking on each future makes the task end only after all repartitions finish; the for
        // loop yields nothing, so run returns Unit.
        for ((_, fut) <- futMap)
            fut.get
    }
}

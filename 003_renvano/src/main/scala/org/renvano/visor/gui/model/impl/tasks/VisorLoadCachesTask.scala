/*
 * Runs on a single node to load the caches whose escaped names appear in the argument's name list.
 * It then returns a map from each loaded cache's escaped name to its key count.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.scalar.scalar._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.grid.typedef.P2
import collection.JavaConversions._

/**
 * Loads caches on specified node.
 */
@GridInternal
class VisorLoadCachesTask extends VisorOneNodeTask[VisorLoadCachesArg, Map[String, Int]] {
    @impl def run(g: GridEx, arg: VisorLoadCachesArg) = {
        var m: Map[String, Int] = Map.empty[String, Int]

        // Names are compared after escapeName, so arg.names must hold escaped forms; a cache whose
        // escaped name is not listed is skipped.
        val cachesF = g.cachesx(toPredicate((c: GridCache[_, _]) => arg.names.contains(escapeName(c.name))))

        cachesF.foreach(c => {
            // The predicate returns true for every pair, so no loaded entry is filtered out.
            c.loadCache(new P2[Any, Any] {
                override def apply(k: Any, v: Any) = true
            }, arg.ttl, arg.args: _*)

            // keySize is read after loadCache returns, so the count reflects the cache after
            // loading.
            m = m + (escapeName(c.name) -> c.keySize)
        })

        m
    }
}

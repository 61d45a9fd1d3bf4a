/*
 * Compacts, key by key, each cache on the node whose escaped name is in the argument, and returns
 * a map from escaped cache name to the count of compacted keys and keySize after the loop.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.scalar.scalar._

/**
 * Compact specified caches on node.
 */
@GridInternal
class VisorCompactCachesTask extends VisorOneNodeTask[VisorCompactCachesArg, Map[String, (Int, Int)]] {
    def run(g: GridEx, arg: VisorCompactCachesArg) = {
        import scala.collection.JavaConversions._

        var m = Map.empty[String, (Int, Int)]

        val cachesF = g.cachesx((c: GridCache[_, _]) => arg.cacheNames.contains(escapeName(c.name)))

        cachesF.foreach(c => {
            var cnt = 0

            c.keySet().foreach(k => {
                // Only keys for which compact returns true are counted, so with 4 keys of which 1
                // compacts, cnt ends at 1.
                if (c.compact(k))
                    cnt = cnt + 1
            })

            // The map is keyed by escaped name, the same form used in the filter.
            m = m + (escapeName(c.name()) -> (cnt, c.keySize()))
        })

        m
    }
}

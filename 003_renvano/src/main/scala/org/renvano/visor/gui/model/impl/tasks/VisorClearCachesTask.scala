/*
 * Clears, key by key, each cache on the node whose escaped name is in the argument, and returns a
 * map from escaped cache name to the count of cleared keys and keySize after the loop.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.model.VisorModelUtils._

import scala.collection.JavaConversions._

/**
 * Task that clear specified caches on node.
 *
 */
@GridInternal
class VisorClearCachesTask extends VisorOneNodeTask[VisorClearCachesArg, Map[String, (Int, Int)]] {
    def run(g: GridEx, arg: VisorClearCachesArg) = {
        var m = Map.empty[String, (Int, Int)]

        // Names are compared in escaped form, so arg.cacheNames must hold escaped names.
        val cachesF = g.caches((c: GridCache[_, _]) => arg.cacheNames.contains(escapeName(c.name)))

        cachesF.foreach(c => {
            var cnt = 0

            c.keySet().foreach(k => {
                if (c.clear(k))
                    cnt = cnt + 1
            })

            // For example, if clear returns true for 3 of 5 keys, the entry is (3, whatever
            // keySize reports afterwards).
            m = m + (escapeName(c.name()) -> (cnt, c.keySize()))
        })

        m
    }
}

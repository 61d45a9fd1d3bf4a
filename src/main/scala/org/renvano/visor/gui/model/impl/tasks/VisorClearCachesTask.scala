/*
 * Clears selected caches on one node and reports per cache. Each cache whose escaped name appears
 * in cacheNames has its keys cleared one by one. The result maps that escaped name to a pair: the
 * number of keys cleared and the cache size afterwards. Unselected caches are left out.
 */
package org.renvano.visor.gui.model.impl.tasks

import scala.collection.JavaConversions._

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.grid.kernal.GridEx
import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
 * Clear selected caches.
 */
@GridInternal
class VisorClearCachesTask extends VisorOneNodeTask[VisorClearCachesArg, Map[String, (Int, Int)]] {
    override def run(g: GridEx, arg: VisorClearCachesArg): Map[String, (Int, Int)] = {
        var m = Map.empty[String, (Int, Int)]

        g.cachesx[Any, Any]().foreach(cache => {
            // Matching uses the escaped name, so cacheNames must hold escaped names.
            val escapedName = escapeName(cache.name())

            if (arg.cacheNames.contains(escapedName)) {
                var cnt = 0

                // Counts only keys for which clear returns true; if 3 of 5 keys clear, the pair is
                // (3, size()).
                cache.keySet().foreach(k => if (cache.clear(k)) cnt += 1)

                m += escapedName -> (cnt, cache.size())
            }
        })

        m
    }
}

/**
 * Clear caches task arguments.
 *
 * @param nodeId Specified node id.
 * @param cacheNames Collection of cache names.
 */
case class VisorClearCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
) extends VisorOneNodeArgument

/*
 * Evicts backup entries from the caches named in the argument, on one node, and returns each
 * cache's escaped name mapped to the number of entries evicted and the cache size afterwards.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.model.VisorModelUtils._

import scala.collection.JavaConversions._

/**
 * Task to swap backups for specified caches and collect results.
 */
@GridInternal
class VisorSwapBackupsCachesTask extends VisorOneNodeTask[VisorSwapBackupCachesArg, Map[String, (Int, Int)]] {
    override def run(g: GridEx, arg: VisorSwapBackupCachesArg): Map[String, (Int, Int)] = {
        var m = Map.empty[String, (Int, Int)]

        // The filter compares escaped names, so the argument must list names in their escaped
        // form.
        g.cachesx[Any, Any](toPredicate((c: GridCache[_, _]) => arg.cacheNames.contains(escapeName(c.name)))) foreach (c => {
            var cnt = 0

            // evict() is only called on backup entries, and only entries whose eviction returned
            // true are counted.
            c.entrySet() foreach (e => if (e.backup() && e.evict()) cnt += 1)

            // The size is read after eviction, e.g. three evicted of ten leaves (3, 7).
            m += escapeName(c.name) -> (cnt, c.size())
        })

        m
    }
}

/**
 * Swap/backups caches task arguments.
 *
 * @param nodeId Node Id.
 * @param cacheNames Bunch of cache names for swapping backups.
 */
case class VisorSwapBackupCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
) extends VisorOneNodeArgument

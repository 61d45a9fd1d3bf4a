/*
 * Evicts backup entries from the selected caches on a single node and reports what happened in
 * each one. run picks the node's caches whose escaped name is in the argument list. It walks every
 * entry in each picked cache, evicting the backup ones, and builds a map from the escaped cache
 * name to a pair: the evicted count and the key size.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.Grid
import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import org.renvano.visor.gui.model.impl.VisorModelUtils._
import collection.JavaConversions._

/**
 * Task that evicts backup entries of the given caches on node.
 */
@GridInternal
class VisorSwapBackupsCachesTask extends VisorOneNodeTask[VisorSwapBackupCachesArg, Map[String, (Int, Int)]] {
    def run(g: Grid, arg: VisorSwapBackupCachesArg): Map[String, (Int, Int)] = {
        var m = Map.empty[String, (Int, Int)]
        // The cache name is escaped before the lookup, so cacheNames must hold escaped names.
        // Caches not in the list are skipped.
        val p = (c: GridCache[_, _]) => arg.cacheNames.contains(escapeName(c.name))

        g.asInstanceOf[GridEx].cachesx[Any, Any](p).foreach(c => {
            var cnt = 0

            // Count backup entries that were actually evicted.
            c.entrySet.foreach(e => if (e.backup && e.evict()) cnt += 1)

            // keySize is read after the eviction loop. If 3 of 5 backup entries evict, the pair's
            // first value is 3.
            m += escapeName(c.name) -> (cnt, c.keySize)
        })

        m
    }
}

/**
 * Arguments for task `VisorSwapBackupsCachesTask`.
 *
 * @param nodeId Node Id.
 * @param cacheNames Names of caches to swap backups for.
 */
case class VisorSwapBackupCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
    ) extends VisorOneNodeArgument

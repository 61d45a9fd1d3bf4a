package org.renvano.visor.gui.model.inproc

import org.renvano.grid.Grid
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.scalar.scalar._
import org.renvano.grid.cache._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import collection.JavaConversions._

/**
 * This task will swap backups in specified cache on all nodes where cache is presented.
 *
 * @param names List of cache names to swap.
 */
@GridInternal
class SwapBackupsCaches(val names: Seq[String]) extends GridCallable[Map[String, (Int, Int)]] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, (Int, Int)] = {
        var m = Map.empty[String, (Int, Int)]

        // Selects caches by name, matching "<default>" to the cache with a null name.
        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name)

        val cachesF = grid.asInstanceOf[GridEx].cachesx(p)

        cachesF.foreach(c => {
            val n = if (c.name() == null) "<default>" else c.name()

            var cnt = 0

            // Only backup entries are evicted; primaries are never touched because of the
            // short-circuit test.
            c.entrySet().foreach(e => if (e.backup() && e.evict()) cnt += 1)

            // Result per cache: number of evicted backups and key count afterwards.
            m = m + (n -> (cnt, c.keySize()))
        })

        m
    }
}

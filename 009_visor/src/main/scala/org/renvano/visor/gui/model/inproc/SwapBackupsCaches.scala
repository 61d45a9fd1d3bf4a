/*
 * Evicts the backup entries of each selected cache and returns, per name, how many evictions
 * succeeded and the key count left. The unnamed cache appears as "<default>".
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import org.renvano.scalar.scalar._

/**
 * Swap backups task.
 */
@GridInternal
private class SwapBackupsCaches(val names: Seq[String]) extends GridCallable[Map[String, (Int, Int)]] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, (Int, Int)] = {
        var m: Map[String, (Int, Int)] = Map.empty

        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name())

        val cachesF = grid.caches(p)

        cachesF.foreach(c => {
            val name = if (c.name() == null) "<default>" else c.name()

            var cnt = 0
            // Because && short-circuits, evict is called only on backup entries, so primary
            // entries are never evicted here, and cnt counts only evictions that returned true.
            for (e <- c.entrySet()) if (e.backup() && e.evict()) cnt += 1

            m += name -> (cnt, c.keySize())
        })

        m
    }
}

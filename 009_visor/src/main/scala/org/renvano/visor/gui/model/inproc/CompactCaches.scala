/*
 * Compacts every key of each selected cache and returns, per name, how many keys compact reported
 * success for, paired with the key count afterwards. The unnamed cache appears as "<default>".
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
 * Compact caches task.
 */
@GridInternal
private class CompactCaches(names: Seq[String]) extends GridCallable[Map[String, (Int, Int)]] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, (Int, Int)] = {
        var m: Map[String, (Int, Int)] = Map.empty

        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name())

        val cachesF = grid.caches(p)

        cachesF.foreach(c => {
            val n = if (c.name() == null) "<default>" else c.name()

            var cnt = 0
            // Only keys for which compact returns true are counted, so with 10 keys of which 4
            // compact, cnt ends at 4.
            for (k <- c.keySet())
                if (c.compact(k))
                    cnt += 1

            m += n -> (cnt, c.keySize())
        })

        m
    }
}

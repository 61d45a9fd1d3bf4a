/*
 * Clears each selected cache and returns, per name, the entry count before and after clearAll,
 * with the unnamed cache listed as "<default>".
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
 * Clear caches task.
 */
@GridInternal
private class ClearCaches(names: Seq[String]) extends GridCallable[Map[String, (Int, Int)]] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, (Int, Int)] = {
        var m: Map[String, (Int, Int)] = Map.empty

        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name())

        val cachesF = grid.caches(p)

        cachesF.foreach(c => {
            val n = if (c.name() == null) "<default>" else c.name()

            val initialSize = c.size()

            c.clearAll()

            // The pair is (before, after): a cache of 100 entries that clears fully gives (100,
            // 0), and a nonzero second value shows entries that clearAll left in place.
            m += n -> (initialSize, c.size())
        })

        m
    }
}

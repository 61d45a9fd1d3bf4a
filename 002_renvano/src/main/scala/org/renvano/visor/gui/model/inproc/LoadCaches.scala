package org.renvano.visor.gui.model.inproc

import org.renvano.grid.Grid
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.scalar.scalar._
import org.renvano.grid.cache._
import org.renvano.grid.typedef._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import collection.JavaConversions._

/**
 * This task will load specified cache on all nodes where cache is presented.
 *
 * @param names List of cache names to load.
 * @param ttl Expired all entries that has not been accessed for provided timeout.
 * @param args Arguments for `loadCache` in `GridCache` API.
 */
@GridInternal
class LoadCaches(names: Seq[String], ttl: Long, args: Array[AnyRef])
    extends GridCallable[Map[String, Int]] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, Int] = {
        var m = Map.empty[String, Int]

        // Selects caches by name, matching "<default>" to the cache with a null name.
        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name)

        val cachesF = grid.asInstanceOf[GridEx].cachesx(p)

        cachesF.foreach(c => {
            // Loads every entry the store offers, with the given TTL and store arguments.
            c.loadCache(new P2[AnyRef, AnyRef] { def apply(k: AnyRef, v: AnyRef): Boolean = true }, ttl, args: _*)

            val n = if (c.name() == null) "<default>" else c.name()

            // Reports each cache's key count after loading.
            m = m + (n -> c.keySize())
        })

        m
    }
}

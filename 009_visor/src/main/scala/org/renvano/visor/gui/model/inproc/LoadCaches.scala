/*
 * Loads each selected cache from its store with the given ttl and extra args, then reports that
 * cache's key count under its name. The unnamed cache is matched and reported as "<default>", so a
 * caller selects it with that string, and names that match no cache are simply absent from the
 * result. The grid field starts null and is filled through @GridInstanceResource before call uses
 * it.
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import org.renvano.grid.typedef.P2
import org.renvano.scalar.scalar._

/**
 * Load caches task.
 */
@GridInternal
private class LoadCaches(names: Seq[String], ttl: Long, args: Array[Any]) extends GridCallable[Map[String, Int]] {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def call(): Map[String, Int] = {
        var m: Map[String, Int] = Map.empty

        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name())

        val cachesF = grid.caches(p)

        cachesF.foreach(c => {
            c.loadCache(new P2[Any, Any] {
                // Accept every loaded entry.
                override def apply(k: Any, v: Any): Boolean = true
            }, ttl, args.toSeq: _*)

            val n = if (c.name() == null) "<default>" else c.name()

            m += n -> c.keySize()
        })

        m
    }
}

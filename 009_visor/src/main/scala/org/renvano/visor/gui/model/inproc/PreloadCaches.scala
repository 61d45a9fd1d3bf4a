/*
 * Forces repartitioning of every selected cache and blocks until all of it completes, with the
 * unnamed cache selected as "<default>".
 */
package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridRunnable
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import scala.collection.JavaConversions._
import org.renvano.scalar.scalar._

/**
 * Preload caches task.
 */
@GridInternal
private class PreloadCaches(names: Seq[String]) extends GridRunnable {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def run() {
        var futMap: Map[GridCache[_, _], GridFuture[_]] = Map.empty

        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name())

        val cachesF = grid.caches(p)

        // Every repartition is started before any is awaited, so they run side by side rather than
        // one after another.
        cachesF.foreach(c => futMap += c -> c.forceRepartition())

        // Wait for all repartitions to finish.
        for ((_, f) <- futMap) f.get
    }
}

package org.renvano.visor.gui.model.inproc

import org.renvano.grid.{GridFuture, Grid}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.lang.GridRunnable
import org.renvano.scalar.scalar._
import org.renvano.grid.cache._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import collection.JavaConversions._

/**
 * This task will preload specified cache on all nodes where cache is presented.
 *
 * @param names List of cache names to preload.
 */
@GridInternal
class PreloadCaches(names: Seq[String]) extends GridRunnable {
    @GridInstanceResource
    private val grid: Grid = null

    @impl def run() {
        var futMap = Map.empty[GridCache[_, _], GridFuture[_]]

        val p = (c: GridCache[_, _]) => names.contains(if (c.name() == null) "<default>" else c.name())

        val cachesF = grid.asInstanceOf[GridEx].cachesx(p)

        // Starts repartitioning every selected cache before waiting on any, so they run in
        // parallel.
        cachesF.foreach(c => futMap = futMap + (c -> c.forceRepartition()))

        // Blocks until every repartition is finished.
        futMap.filter(t => t != null).foreach(t => t._2.get)
    }
}

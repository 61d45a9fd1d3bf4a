/*
 * Loads each cache on the node whose escaped name is listed in the argument, returning a map from
 * that escaped name to the cache's key count after loading.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.GridEx
import org.renvano.scalar.scalar._
import org.renvano.grid.util.scala.impl
import collection.JavaConversions._
import org.renvano.grid.typedef.P2
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Loads caches on specified node.
 */
@GridInternal
class VisorLoadCachesTask extends VisorOneNodeTask[VisorLoadCachesArg, Map[String, Int]] {
    @impl def run(g: Grid, arg: VisorLoadCachesArg): Map[String, Int] = {
        var m = Map.empty[String, Int]

        // Matching uses escaped cache names, so arg.names must hold names in escaped form.
        val p = (c: GridCache[_, _]) => arg.names.contains(escapeName(c.name))

        val cachesF = g.asInstanceOf[GridEx].cachesx[Any, Any](p)

        for (c <- cachesF) {
            // The filter accepts every entry; arg.ttl and arg.args pass straight to loadCache.
            c.loadCache(new P2[Any, Any] {override def apply(k: Any, v: Any): Boolean = true }, arg.ttl, arg.args: _*)

            m += escapeName(c.name) -> c.keySize
        }

        m
    }
}

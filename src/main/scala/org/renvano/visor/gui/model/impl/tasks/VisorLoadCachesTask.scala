/*
 * Loads the requested caches on one node through their loaders and returns a map from each matched
 * cache's escaped name to its size after loading. Caches are picked by comparing their escaped
 * names with the argument's list; the time to live and the loader arguments from the argument are
 * passed through unchanged.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.scalar.scalar._
import collection.JavaConverters._
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.grid.cache.GridCache
import org.renvano.grid.util.typedef.P2
import org.renvano.grid.kernal.GridEx

/**
 * Load cache on specified node.
 */
@GridInternal
class VisorLoadCachesTask extends VisorOneNodeTask[VisorLoadCachesArg, Map[String, Int]] {
    @impl override def run(g: GridEx, arg: VisorLoadCachesArg): Map[String, Int] = {
        var m = Map.empty[String, Int]

        // Matching uses the escaped cache name, so arg.names must hold names in that escaped form;
        // a name that matches no cache is skipped without error.
        val p = (c: GridCache[_, _]) => arg.names.contains(escapeName(c.name()))

        val cachesF = g.cachesx[Any, Any](p).asScala

        cachesF.foreach(c => {
            c.loadCache(new P2[Any, Any] {
                // Returning true for every key-value pair keeps everything the loader produces.
                override def apply(k: Any, v: Any): Boolean = true
            }, arg.ttl, arg.args.map(_.asInstanceOf[AnyRef]).toSeq: _*)

            // Size is read after loading, so it counts every entry now in the cache, not only the
            // ones just loaded.
            m += escapeName(c.name()) -> c.size()
        })

        // Empty when no cache name matched.
        m
    }
}

/**
 * Arguments for [[VisorLoadCachesTask]].
 *
 * @param nodeId Node ID.
 * @param names Name of caches to load.
 * @param ttl Time to live.
 * @param args Loader arguments.
 */
case class VisorLoadCachesArg(
    @impl nodeId: UUID,
    names: Seq[String],
    ttl: Long,
    args: Array[Any]
) extends VisorOneNodeArgument

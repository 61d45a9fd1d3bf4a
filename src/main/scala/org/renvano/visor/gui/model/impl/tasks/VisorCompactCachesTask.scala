/*
 * Defines the argument and a one-node task that, on the node where it runs, compacts every key of
 * the selected caches. It returns per-cache counts keyed by escaped cache name. Only caches
 * present on that node are visited.
 */
package org.renvano.visor.gui.model.impl.tasks

import scala.collection.JavaConversions._

import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.scalar.scalar._
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.grid.kernal.GridEx

/**
 * Arguments for [[VisorCompactCachesTask]].
 *
 * @param nodeId Node Id to execute task on.
 * @param cacheNames Cache names to compact.
 */
case class VisorCompactCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
) extends VisorOneNodeArgument

/**
 * Task to compact cache entries.
 */
@GridInternal
class VisorCompactCachesTask extends VisorOneNodeTask[VisorCompactCachesArg, Map[String, (Int, Int)]] {
    override def run(g: GridEx, arg: VisorCompactCachesArg): Map[String, (Int, Int)] = {
        // Tries to compact every key of each requested cache and returns
        // cache name -> (number of compacted keys, cache size).
        var m = Map.empty[String, (Int, Int)]

        // Caches are matched on their escaped name, so cacheNames must hold names in escaped form.
        // An empty list matches no cache and yields an empty map.
        val p = (c: GridCache[_, _]) => arg.cacheNames.contains(escapeName(c.name))

        val cachesF = g.cachesx[Any, Any](p)

        cachesF.foreach(c => {
            var cnt = 0

            c.keySet.foreach(k => if (c.compact(k)) cnt += 1)

            // The size is read after compaction. If two caches escape to the same name, the later
            // one overwrites the earlier entry.
            m += escapeName(c.name) -> (cnt, c.size)
        })

        m
    }
}

/*
 * Clears the named caches on a single node and reports, for each cleared cache, how many entries
 * were removed and the size left afterwards. The task creates one job, whose run walks every cache
 * on the node and matches escaped names against cacheNames.
 */
package org.renvano.visor.gui.model.impl.tasks

import collection.JavaConversions._
import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Arguments for `VisorClearCachesTask`.
 *
 * @param nodeId Node ID.
 * @param cacheNames Names of caches to clear.
 */
@SerialVersionUID(0L)
case class VisorClearCachesArg(
    @impl nodeId: UUID,
    cacheNames: Seq[String]
) extends VisorOneNodeArgument

/**
 * Job that clear selected caches.
 *
 * @param arg Argument with node ID and cache names.
 */
@SerialVersionUID(0L)
class VisorClearCachesJob(arg: VisorClearCachesArg)
    extends VisorOneNodeJob[VisorClearCachesArg, Map[String, (Int, Int)]](arg) {
    @impl override protected def run(): Map[String, (Int, Int)] = {
        var m: Map[String, (Int, Int)] = Map.empty // Empty map.

        g.cachesx() foreach (c => {
            // Matching uses the escaped form, so cacheNames must hold escaped names, and the
            // result is keyed by them too.
            val escapedName = escapeName(c.name)

            if (arg.cacheNames.contains(escapedName)) {
                var cnt: Int = 0

                // Only keys whose clear returns true are counted; with 10 keys where 8 clear, cnt
                // is 8.
                c.keySet() foreach(k => if (c.clear(k)) cnt += 1)

                // The pair is (cleared count, size after clearing). Unnamed caches never appear,
                // so no matches yields an empty map.
                m = m + (escapedName -> (cnt, c.size()))
            }
        })

        m
    }
}

/**
 * Clears selected caches.
 */
@GridInternal
class VisorClearCachesTask extends VisorOneNodeTask[VisorClearCachesArg, Map[String, (Int, Int)]] {
    @impl protected def job(arg: VisorClearCachesArg) = new VisorClearCachesJob(arg)
}

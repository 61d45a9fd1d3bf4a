/*
 * Evicts backup entries from selected caches on one node and reports, per cache, how many were
 * evicted and the cache size afterwards. The task builds the job, and the job's run walks the
 * node's caches, matching each one by its escaped name against the requested list.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

import scala.collection.JavaConversions._

/**
 * Arguments for [[VisorSwapBackupsCachesTask]].
 *
 * @param nodeId Node Id.
 * @param cacheNames Name of caches where backups should be swapped.
 */
@SerialVersionUID(0L)
case class VisorSwapBackupCachesArg(@impl nodeId: UUID, cacheNames: Seq[String]) extends VisorOneNodeArgument

/**
 * Job for [[VisorSwapBackupsCachesTask]].
 *
 * @param arg Swap caches argument.
 */
@SerialVersionUID(0L)
class VisorSwapBackupsCachesJob(arg: VisorSwapBackupCachesArg)
    extends VisorOneNodeJob[VisorSwapBackupCachesArg, Map[String, (Int, Int)]](arg) {

    /**
     * Requested names with no matching cache on this node are simply absent from the result, and
     * an empty name list yields an empty map.
     */
    @impl protected def run(): Map[String, (Int, Int)] = {
        var m: Map[String, (Int, Int)] = Map.empty

        g.cachesx().foreach(c => {
            val escapedName = escapeName(c.name())

            if (arg.cacheNames.contains(escapedName)) {
                var cnt = 0

                c.entrySet().foreach(e => {
                    // The && short-circuits, so evict is attempted only on backup entries, and
                    // only those for which it returns true are counted.
                    if (e.backup() && e.evict()) {
                        cnt += 1
                    }
                })

                // Size is read after the eviction loop, so it reflects the cache after the
                // evictions above.
                m += escapedName -> (cnt, c.size())
            }
        })

        m
    }
}

/**
 * Swap backup entries in cache.
 */
@GridInternal
class VisorSwapBackupsCachesTask extends VisorOneNodeTask[VisorSwapBackupCachesArg, Map[String, (Int, Int)]] {
    @impl protected def job(arg: VisorSwapBackupCachesArg) = new VisorSwapBackupsCachesJob(arg)
}

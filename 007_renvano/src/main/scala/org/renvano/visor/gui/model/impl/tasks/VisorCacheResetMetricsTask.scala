/*
 * Builds a one-node task that resets a cache's metrics. The task's job method wraps the argument,
 * which holds a node id and a cache name, in a job whose run resets that cache's metrics and
 * returns nothing.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid.cache.GridCache
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Arguments for [[VisorCacheResetMetricsTask]].
 *
 * @param nodeId Node Id.
 * @param cacheName Cache name.
 */
@SerialVersionUID(0L)
case class VisorCacheResetMetricsArg(
    @impl nodeId: UUID,
    cacheName: String
) extends VisorOneNodeArgument

/**
 * Reset cache metrics.
 *
 * @param arg Job argument.
 */
@SerialVersionUID(0L)
class VisorCacheResetMetricsJob(arg: VisorCacheResetMetricsArg) extends VisorOneNodeJob[VisorCacheResetMetricsArg, Unit](arg) {
    @impl protected def run() {
        // Like the metadata job, this job unescapes the cache name before lookup.
        val ca: GridCache[Object, Object] = g.cachex(unescapeName(arg.cacheName))

        // If no cache has that name, the job does nothing instead of failing.
        if (ca != null)
            ca.resetMetrics()
    }
}

/**
 * Cache reset metrics task.
 */
@GridInternal
class VisorCacheResetMetricsTask extends VisorOneNodeTask[VisorCacheResetMetricsArg, Unit] {
    @impl protected def job(arg: VisorCacheResetMetricsArg): VisorCacheResetMetricsJob = new VisorCacheResetMetricsJob(arg)
}

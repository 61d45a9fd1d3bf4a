/*
 * Resets the metrics of one named cache on a single node, identified by the node id and cache name
 * in the argument.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Arguments for [[VisorCacheResetMetricsTask]].
 *
 * @param cacheName Cache name to reset metrics for.
 */
case class VisorCacheResetMetricsArg(
            @impl nodeId: UUID,
            cacheName: String
        ) extends VisorOneNodeArgument

/**
 * Reset cache metrics.
 */
@GridInternal
class VisorCacheResetMetricsTask extends VisorOneNodeTask[VisorCacheResetMetricsArg, Unit] {
    @impl def run(g: Grid, arg: VisorCacheResetMetricsArg) {
        val c = g.asInstanceOf[GridEx].cachex(unescapeName(arg.cacheName))

        // When the cache lookup gives null, nothing is reset and no error is raised.
        if (c != null)
            c.resetMetrics()
    }
}

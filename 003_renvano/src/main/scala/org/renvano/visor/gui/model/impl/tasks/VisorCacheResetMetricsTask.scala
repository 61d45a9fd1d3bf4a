/*
 * Looks up one cache on the node by its unescaped name and resets that cache's metrics.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorModelUtils._

/**
 * Reset metrics on cache.
 */
@GridInternal
class VisorCacheResetMetricsTask extends VisorOneNodeTask[VisorCacheResetMetricsArg, Unit] {
    @impl def run(g: GridEx, arg: VisorCacheResetMetricsArg) {
        val cache = g.cachex[Any, Any](unescapeName(arg.cacheName))

        // If cachex yields null for the name, the task returns without resetting anything.
        if (cache != null)
            cache.resetMetrics()
    }
}

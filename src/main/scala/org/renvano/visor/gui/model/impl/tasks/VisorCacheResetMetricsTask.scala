/*
 * Resets the metrics of one named cache on a single node and does nothing if that node has no such
 * cache.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.visor.gui.model.VisorModelUtils._

import java.util.UUID
import org.renvano.grid._
import kernal._
import processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Simple task that reset metrics for specified cache on node.
 */
@GridInternal
class VisorCacheResetMetricsTask extends VisorOneNodeTask[VisorCacheResetMetricsArg, Unit] {
    @impl override def run(g: GridEx, arg: VisorCacheResetMetricsArg) {
        // The escaped name is unescaped for lookup; a null lookup falls to the no-op case, so
        // a missing cache raises no error.
        g.cachex[Any, Any](unescapeName(arg.cacheName)) match {
            case cache if cache != null => cache.resetMetrics()
            case _ => // No-op.
        }
    }
}

/**
 * Arguments for [[VisorCacheResetMetricsTask]].
 *
 * @param nodeId Node to reset metrics on.
 * @param cacheName Cache name to reset metrics for.
 */
case class VisorCacheResetMetricsArg(
    @impl nodeId: UUID,
    cacheName: String) extends VisorOneNodeArgument

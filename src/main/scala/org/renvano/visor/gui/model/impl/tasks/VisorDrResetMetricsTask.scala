/*
 * Provides a one-node task that resets data center replication metrics on the node where it runs.
 * It then resets the metrics of every cache there.
 */
package org.renvano.visor.gui.model.impl.tasks

import scala.collection.JavaConversions._

import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.grid.kernal.GridEx

/**
 * Reset data center replication metrics.
 */
@GridInternal
class VisorDrResetMetricsTask extends VisorOneNodeTask[VisorDrResetMetricsArg, Unit] {
    @impl override def run(g: GridEx, arg: VisorDrResetMetricsArg) {
        g.dr.resetMetrics()

        g.caches().foreach(_.resetMetrics())
    }
}

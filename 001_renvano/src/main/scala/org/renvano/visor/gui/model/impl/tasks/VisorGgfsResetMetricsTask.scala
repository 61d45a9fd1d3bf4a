/*
 * Resets the metrics of each named GGFS on one grid node, skipping names for which the grid
 * returns null.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.Grid
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Task that reset GGFS metrics.
 */
@GridInternal
class VisorGgfsResetMetricsTask extends VisorOneNodeTask[VisorGgfsResetMetricsArg, Unit] {
    @impl override def run(g: Grid, arg: VisorGgfsResetMetricsArg) {
        arg.ggfsNames.foreach(ggfsName => {
            val ggfs = g.ggfs(ggfsName)

            // Skipping null keeps one unknown name from aborting resets for the remaining names.
            if (ggfs != null)
                ggfs.resetMetrics()
        })
    }
}

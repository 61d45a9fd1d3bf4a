package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid._
import org.renvano.grid.util.scala.impl

/**
 * Job to reset metrics for ggfss with specified names on specified node.
 *
 * @param arg Job argument.
 */
@SerialVersionUID(0L)
class VisorGgfsResetMetricsJob(arg: VisorGgfsResetMetricsArg) extends VisorOneNodeJob[VisorGgfsResetMetricsArg, Unit](arg) {
    @impl protected def run() {
        // Names are reset in order. The first failure stops the loop, leaving earlier ones reset
        // and later ones untouched. An empty list does nothing.
        arg.ggfsNames.foreach(
            ggfsName =>
                try
                    g.ggfs(ggfsName).resetMetrics()
                catch {
                    // Only IllegalArgumentException is wrapped in GridException; other exceptions
                    // pass through as thrown.
                    case e: IllegalArgumentException =>
                        throw new GridException("Failed to reset metrics for GGFS: " + ggfsName, e)
                }
        )
    }
}

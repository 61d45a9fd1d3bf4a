/*
 * Resets data center replication metrics on the node it runs on: first the global DR metrics, then
 * the metrics of each cache configured as a DR sender or receiver.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.util.scala.impl

import scala.collection.JavaConversions._

/**
 * Reset DR metrics job.
 */
@SerialVersionUID(0L)
class VisorDrResetMetricsJob(arg: VisorDrResetMetricsArg) extends VisorOneNodeJob[VisorDrResetMetricsArg, Unit](arg) {
    @impl protected def run() {
        g.dr().resetMetrics()

        g.cachesx[Any, Any]().foreach(c => {
            c.configuration() match {
                case cfg if cfg.getDrSenderConfiguration != null || cfg.getDrReceiverConfiguration != null =>
                    c.resetMetrics()
                case _ =>
            }
        })
    }
}

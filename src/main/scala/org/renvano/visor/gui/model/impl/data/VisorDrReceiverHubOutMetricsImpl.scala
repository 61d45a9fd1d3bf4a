/*
 * Copies a receiver hub's outbound DR metrics into an immutable snapshot for the Visor GUI. apply
 * reads each counter from a live metrics object. toOption fetches the aggregated metrics from
 * GridDr, passes them to apply, and returns None when they are null or when fetching them throws
 * IllegalStateException.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.GridDr
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics
import org.renvano.visor.gui.model.data.VisorDrReceiverHubOutMetrics

/**
 * Data transfer object for Visor GUI for [[GridDrReceiverHubOutMetrics]].
 */
class VisorDrReceiverHubOutMetricsImpl(
    val batchesSent: Int,
    val entriesSent: Long,
    val bytesSent: Long,
    val batchesAcked: Int,
    val entriesAcked: Long,
    val bytesAcked: Long,
    val avgBatchAckTime: Double
) extends VisorDrReceiverHubOutMetrics {
    // No-op.
}

/**
 * Companion object that does conversion from Java object.
 */
object VisorDrReceiverHubOutMetricsImpl {
    def apply(m: GridDrReceiverHubOutMetrics): VisorDrReceiverHubOutMetricsImpl = {
        assert(m != null)

        new VisorDrReceiverHubOutMetricsImpl(
            m.batchesSent,
            m.entriesSent,
            m.bytesSent,
            m.batchesAcked,
            m.entriesAcked,
            m.bytesAcked,
            m.averageBatchAckTime
        )
    }

    def toOption(dr: GridDr): Option[VisorDrReceiverHubOutMetricsImpl] = {
        assert(dr != null)

        try {
            // Option(...) turns a null aggregated result into None, so apply only ever sees a
            // non-null metrics object.
            Option(dr.receiverHubAggregatedOutMetrics).map(VisorDrReceiverHubOutMetricsImpl(_))
        }
        catch {
            // Only IllegalStateException is mapped to None; any other exception reaches the
            // caller.
            case _: IllegalStateException ⇒ None
        }
    }
}

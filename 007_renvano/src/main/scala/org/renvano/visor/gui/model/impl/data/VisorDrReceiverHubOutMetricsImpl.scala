/*
 * Captures DR receiver hub outbound counters: batches, entries and bytes both sent and
 * acknowledged, plus the average batch acknowledgement time. apply reads all seven values once
 * into immutable fields. toOption reads the aggregated out-metrics from GridDr and returns None on
 * IllegalStateException. Unlike the inbound counterpart, no per-data-center breakdown is built
 * here.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.GridDr
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics
import org.renvano.visor.gui.model.data.VisorDrReceiverHubOutMetrics

/**
 * Data transfer object for [[org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics]].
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
 * Companion object that does initial population of the data transfer object.
 */
object VisorDrReceiverHubOutMetricsImpl {
    /**
     * Create data transfer object for given receiver hub out-connection metrics.
     *
     * @param m Receiver hub out-connection metrics.
     */
    def apply(m: GridDrReceiverHubOutMetrics): VisorDrReceiverHubOutMetricsImpl = {
        assert(m != null)

        // Batch counts are Int while entry and byte counts are Long, matching the constructor
        // fields. The average ack time is passed through as a Double without rounding.
        new VisorDrReceiverHubOutMetricsImpl(
            m.batchesSent(),
            m.entriesSent(),
            m.bytesSent(),
            m.batchesAcked(),
            m.entriesAcked(),
            m.bytesAcked(),
            m.averageBatchAckTime()
        )
    }

    /**
     * Create optional data transfer object for given DR.
     *
     * @param dr Dr to take metrics from.
     */
    def toOption(dr: GridDr): Option[VisorDrReceiverHubOutMetricsImpl] = {
        assert(dr != null)

        try
            // Only IllegalStateException is turned into None; any other failure from the DR facade
            // reaches the caller.
            Some(VisorDrReceiverHubOutMetricsImpl(dr.receiverHubAggregatedOutMetrics()))
        catch {
            case ignored: IllegalStateException => None
        }
    }
}

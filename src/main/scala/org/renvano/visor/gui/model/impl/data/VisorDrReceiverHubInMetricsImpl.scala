/*
 * Captures DR receiver hub inbound counters (batches, entries, bytes) both as one aggregate over
 * all senders and per remote data center. apply copies the three values from a metrics instance.
 * toOption asks GridDr for the aggregate and yields None on IllegalStateException. toOptionMap
 * is None on a node without a receiver hub configuration; on a hub it probes each data center id
 * from 0 to 31 and keeps only those showing activity, in Some, possibly holding an empty map.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.GridDr
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.data.VisorDrReceiverHubInMetrics
import scala.collection.mutable

/**
 * Data transfer object for [[org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics]].
 */
class VisorDrReceiverHubInMetricsImpl(
    val batchesReceived: Int,
    val entriesReceived: Long,
    val bytesReceived: Long
    ) extends VisorDrReceiverHubInMetrics {
    // No-op.
}

/**
 * Companion object that does initial population of the data transfer object.
 */
object VisorDrReceiverHubInMetricsImpl {
    /**
     * Create data transfer object for given receiver hub in-connection metrics.
     *
     * @param m Receiver hub in-connection metrics.
     */
    def apply(m: GridDrReceiverHubInMetrics): VisorDrReceiverHubInMetricsImpl = {
        assert(m != null)

        new VisorDrReceiverHubInMetricsImpl(
            m.batchesReceived(),
            m.entriesReceived(),
            m.bytesReceived()
        )
    }

    /**
     * Create optional data transfer object for given DR.
     *
     * @param dr Dr to take metrics from.
     */
    def toOption(dr: GridDr): Option[VisorDrReceiverHubInMetricsImpl] = {
        assert(dr != null)

        try
            Option(dr.receiverHubAggregatedInMetrics()).map(VisorDrReceiverHubInMetricsImpl(_))
        catch {
            case ignored: IllegalStateException => None
        }
    }

    /**
     * Create map of data transfer objects for given grid.
     *
     * @param g Grid ex instance.
     */
    def toOptionMap(g: GridEx): Option[Map[Byte, VisorDrReceiverHubInMetrics]] = {
        assert(g != null)

        // A node without a receiver hub configuration holds no receiver hub.
        if (g.configuration.getDrReceiverHubConfiguration == null)
            return None

        val dr = g.dr()

        val map = mutable.Map.empty[Byte, VisorDrReceiverHubInMetrics]

        // Keep metrics only for remote data centers that have any activity.
        for (i <- 0 until 32) {
            // Every id from 0 to 31 fits in a signed byte, so this cast leaves the value
            // unchanged.
            val rmtDrId = i.asInstanceOf[Byte]

            try {
                val m = dr.receiverHubInMetrics(rmtDrId)

                // A data center is kept if any counter is positive. For example, batches 0,
                // entries 0, bytes 0 is skipped, but bytes 10 alone is kept.
                if (m != null && (m.batchesReceived() > 0 || m.entriesReceived() > 0 || m.bytesReceived() > 0))
                    map.put(rmtDrId, VisorDrReceiverHubInMetricsImpl(m))
            } catch {
                // An id rejected with either exception is skipped silently, and the loop moves on
                // to the next id instead of aborting the whole map.
                case ignored: IllegalStateException =>
                case ignored: IllegalArgumentException =>
            }
        }

        // Converts the buffer to an immutable map. On a hub the result is Some even when no data
        // center qualified, so callers must check for emptiness rather than None.
        Some(map.toMap)
    }
}

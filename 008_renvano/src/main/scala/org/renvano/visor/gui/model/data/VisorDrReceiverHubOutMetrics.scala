package org.renvano.visor.gui.model.data

/**
 * DR receiver hub OUT metrics data projection.
 */
trait VisorDrReceiverHubOutMetrics extends Serializable {
    /** Number of batches sent. */
    def batchesSent: Int

    /** Number of entries sent. */
    def entriesSent: Long

    /** Number of bytes sent. */
    def bytesSent: Long

    /** Number of batches acked. */
    def batchesAcked: Int

    /** Number of entries acked. */
    def entriesAcked: Long

    /** Number of bytes acked. */
    def bytesAcked: Long

    /** Average ACK time. */
    def avgBatchAckTime: Double
}

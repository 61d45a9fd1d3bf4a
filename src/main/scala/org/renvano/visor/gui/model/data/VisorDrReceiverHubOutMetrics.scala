package org.renvano.visor.gui.model.data

/**
 * Interface for Visor data transfer object for data center replication receiver hub output metrics.
 */
trait VisorDrReceiverHubOutMetrics extends Serializable {
    /**
     * Number of batches sent by receiver hub.
     */
    def batchesSent: Int

    /**
     * Number of entries sent by receiver hub.
     */
    def entriesSent: Long

    /**
     * Number of bytes sent by receiver hub.
     */
    def bytesSent: Long

    /**
     * Number of batches acknowledged by receiver hub.
     */
    def batchesAcked: Int

    /**
     * Number of entries acknowledged by receiver hub.
     */
    def entriesAcked: Long

    /**
     * Number of bytes acknowledged by receiver hub.
     */
    def bytesAcked: Long

    /**
     * Average batch acknowledgement time.
     */
    def avgBatchAckTime: Double
}

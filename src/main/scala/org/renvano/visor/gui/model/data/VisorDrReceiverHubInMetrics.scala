package org.renvano.visor.gui.model.data

/**
 * Interface for Visor data transfer object for data center replication receiver hub input metrics.
 */
trait VisorDrReceiverHubInMetrics extends Serializable {
    /**
     * Number of batches received by receiver hub.
     */
    def batchesReceived: Int

    /**
     * Number of entries received by receiver hub.
     */
    def entriesReceived: Long

    /**
     * Number of bytes received by receiver hub.
     */
    def bytesReceived: Long
}

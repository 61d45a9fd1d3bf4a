package org.renvano.visor.gui.model.data

/**
 * Interface for Visor data transfer object for data center replication sender hub input metrics.
 */
trait VisorDrSenderHubInMetrics extends Serializable {
    /**
     * Number of batches received by sender hub.
     */
    def batchesReceived: Int

    /**
     * Number of entries received by sender hub.
     */
    def entriesReceived: Long

    /**
     * Number of bytes received by sender hub.
     */
    def bytesReceived: Long
}

package org.renvano.visor.gui.model.data

/**
 * DR sender hub IN metrics data projection.
 */
trait VisorDrSenderHubInMetrics extends Serializable {
    /** Number of batches received. */
    def batchesReceived: Int

    /** Number of entries received. */
    def entriesReceived: Long

    /** Number of bytes received. */
    def bytesReceived: Long
}

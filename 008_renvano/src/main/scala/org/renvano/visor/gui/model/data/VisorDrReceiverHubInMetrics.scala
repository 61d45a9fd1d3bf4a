package org.renvano.visor.gui.model.data

/**
 * DR receiver hub IN metrics data projection.
 */
trait VisorDrReceiverHubInMetrics extends Serializable {
    /** Number of batches received. */
    def batchesReceived: Int

    /** Number of entries received. */
    def entriesReceived: Long

    /** Number of bytes received. */
    def bytesReceived: Long
}

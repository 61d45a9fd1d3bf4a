package org.renvano.visor.gui.model.data

/**
 * Interface for Visor data transfer object for data center replication receiver metrics.
 */
trait VisorDrReceiverCacheMetrics extends Serializable {
    /**
     * Number of entries received.
     */
    def entriesReceived: Long

    /**
     * Number of received entries which had no previous versions.
     */
    def conflictNew: Long

    /**
     * Number of received entries which had old versions and all were discarded.
     */
    def conflictOld: Long

    /**
     * Number of received entries which had old versions and merge was performed.
     */
    def conflictMerge: Long
}

package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.cache.sender.{GridDrStateTransferDescriptor, GridDrStatus}

/**
 * Interface for Visor data transfer object for data center replication sender metrics.
 */
trait VisorDrSenderCacheMetrics extends Serializable {
    /**
     * Number of batches sent.
     */
    def batchesSent: Int

    /**
     * Number of DR entries sent out of local DHT cache (already filtered by DR filters so we send
     * only updates and removes and exclude entries not belonging to primary and backup partitions).
     */
    def entriesSent: Long

    /**
     * Number of entries filtered out by user-defined replication filter.
     */
    def entriesFiltered: Long

    /**
     * Number of batches acknowledged.
     */
    def batchesAcked: Int

    /**
     * Number of acknowledged entries.
     */
    def entriesAcked: Long

    /**
     * Number of failed batches.
     */
    def batchesFailed: Int

    /**
     * Number of entries pending acknowledgement in the dedicated hub for data center replication queue
     * or queues of local node.
     */
    def backupQueueSize: Long

    /**
     * Current sender status.
     */
    def status: GridDrStatus

    /**
     * Gets full state transfer descriptors.
     */
    def stateTransfers: Seq[GridDrStateTransferDescriptor]
}

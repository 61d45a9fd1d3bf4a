package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.cache.sender.GridDrPauseReason

/**
 * DR sender cache metrics data projection.
 */
trait VisorDrSenderCacheMetrics extends Serializable {
    /** Number of batches sent. */
    def batchesSent: Int

    /** Number of entries sent. */
    def entriesSent: Long

    /** Number of entries filtered out. */
    def entriesFiltered: Long

    /** Number of batches acked. */
    def batchesAcked: Int

    /** Number of batches failed. */
    def batchesFailed: Int

    /** Number of entries acked. */
    def entriesAcked: Long

    /** Number of entries currently enqueued. */
    def backupQueueSize: Long

    /** Reason why eviction is paused (if it is). */
    def pauseReason: Option[GridDrPauseReason]
}

/*
 * Builds a snapshot of one cache's sender-side DR metrics, together with that cache's state
 * transfer list, for the Visor GUI. toOption reads the cache's DR send metrics and asks the grid's
 * DR facade for the state transfers under the cache's name, then passes both to apply, which
 * copies each counter. If either call throws IllegalStateException or IllegalArgumentException,
 * the result is None.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.cache.GridCache
import org.renvano.grid.dr.cache.sender.{GridDrSenderCacheMetrics, GridDrStateTransferDescriptor, GridDrStatus}
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.data.VisorDrSenderCacheMetrics

/**
 * Data transfer object for Visor GUI for [[GridDrSenderCacheMetrics]].
 */
class VisorDrSenderCacheMetricsImpl(
    val batchesSent: Int,
    val entriesSent: Long,
    val entriesFiltered: Long,
    val batchesAcked: Int,
    val entriesAcked: Long,
    val batchesFailed: Int,
    val backupQueueSize: Long,
    val status: GridDrStatus,
    val stateTransfers: Seq[GridDrStateTransferDescriptor])
    extends VisorDrSenderCacheMetrics {
    // No-op.
}

/**
 * Companion object that does conversion from Java object.
 */
object VisorDrSenderCacheMetricsImpl {
    import scala.collection.JavaConversions._

    /**
     * stateTransfers is stored exactly as given; apply reads nothing but the counters and status
     * of m.
     */
    def apply(
        m: GridDrSenderCacheMetrics,
        stateTransfers: Seq[GridDrStateTransferDescriptor]): VisorDrSenderCacheMetricsImpl = {
        assert(m != null)

        new VisorDrSenderCacheMetricsImpl(
            m.batchesSent,
            m.entriesSent,
            m.entriesFiltered,
            m.batchesAcked,
            m.entriesAcked,
            m.batchesFailed,
            m.backupQueueSize,
            m.status,
            stateTransfers
        )
    }

    def toOption(g: GridEx, cache: GridCache[_, _]): Option[VisorDrSenderCacheMetrics] = {
        assert(g != null)
        assert(cache != null)

        try {
            // Both lookups run inside the try, so a failure in either one drops the whole
            // snapshot. The Java transfer list becomes a Scala IndexedSeq through the
            // JavaConversions implicit imported in this object.
            Some(VisorDrSenderCacheMetricsImpl(
                cache.metrics().drSendMetrics(),
                g.dr.senderCacheDrListStateTransfers(cache.name).toIndexedSeq
            ))
        }
        catch {
            // These two exception types are the only ones turned into None; any other exception
            // propagates.
            case _: IllegalStateException ⇒ None
            case _: IllegalArgumentException ⇒ None
        }
    }
}

/*
 * Takes a one-time snapshot of a cache's DR receiver counters: entries received and the new, old
 * and merge conflict counts. apply reads the four values once, so the object does not follow later
 * changes in the source metrics. toOption gets the metrics from a cache and returns None when that
 * raises IllegalStateException, which callers read as "no receiver metrics available".
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.cache.GridCache
import org.renvano.grid.dr.cache.receiver.{GridDrReceiverCacheMetrics}
import org.renvano.visor.gui.model.data.VisorDrReceiverCacheMetrics

/**
 * Data transfer object for [[org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheMetrics]].
 */
class VisorDrReceiverCacheMetricsImpl(
    val entriesReceived: Long,
    val conflictNew: Long,
    val conflictOld: Long,
    val conflictMerge: Long
    ) extends VisorDrReceiverCacheMetrics {
    // No-op.
}

/**
 * Companion object that does initial population of the data transfer object.
 */
object VisorDrReceiverCacheMetricsImpl {
    /**
     * Create data transfer object for given cache metrics.
     *
     * @param m Receiver cache metrics.
     */
    def apply(m: GridDrReceiverCacheMetrics): VisorDrReceiverCacheMetricsImpl = {
        assert(m != null)

        // Each counter is read by a separate call, so the four values are not taken atomically and
        // may come from slightly different moments.
        new VisorDrReceiverCacheMetricsImpl(
            m.entriesReceived(),
            m.conflictNew(),
            m.conflictOld(),
            m.conflictMerge()
        )
    }

    /**
     * Create optional data transfer object for given cache.
     *
     * @param cache Cache to take metrics from.
     */
    def toOption(cache: GridCache[_, _]): Option[VisorDrReceiverCacheMetrics] = {
        assert(cache != null)

        try
            // Both cache.metrics() and drReceiveMetrics() run inside the try, so an
            // IllegalStateException from either gives None; any other exception propagates to the
            // caller.
            Option(cache.metrics().drReceiveMetrics[GridDrReceiverCacheMetrics]()).map(VisorDrReceiverCacheMetricsImpl(_))
        catch {
            case ignored: IllegalStateException => None
        }
    }
}

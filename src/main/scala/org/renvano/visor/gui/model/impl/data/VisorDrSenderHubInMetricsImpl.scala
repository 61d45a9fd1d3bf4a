/*
 * Builds snapshots of a sender hub's inbound DR metrics for the Visor GUI, either aggregated or
 * per cache. apply copies the three received counters. toOption wraps the aggregated metrics from
 * GridDr and maps a null result or an IllegalStateException to None. toOptionMap walks the cache
 * names in the node's sender hub configuration and builds a map from cache name to snapshot.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.GridDr
import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics
import org.renvano.grid.kernal.GridEx
import org.renvano.visor.gui.model.data.VisorDrSenderHubInMetrics

/**
 * Data transfer object for Visor GUI for [[GridDrSenderHubInMetrics]].
 */
class VisorDrSenderHubInMetricsImpl(
    val batchesReceived: Int,
    val entriesReceived: Long,
    val bytesReceived: Long
) extends VisorDrSenderHubInMetrics {
    // No-op.
}

/**
 * Companion object that does conversion from Java object.
 */
object VisorDrSenderHubInMetricsImpl {
    def apply(m: GridDrSenderHubInMetrics): VisorDrSenderHubInMetricsImpl = {
        assert(m != null)

        new VisorDrSenderHubInMetricsImpl(
            m.batchesReceived,
            m.entriesReceived,
            m.bytesReceived
        )
    }

    def toOption(dr: GridDr): Option[VisorDrSenderHubInMetricsImpl] = {
        assert(dr != null)

        try {
            Option(dr.senderHubAggregatedInMetrics).map(VisorDrSenderHubInMetricsImpl(_))
        }
        catch {
            case _: IllegalStateException ⇒ None
        }
    }

    def toOptionMap(g: GridEx): Option[Map[String, VisorDrSenderHubInMetrics]] = {
        assert(g != null)

        val dr = g.dr

        val cfg = g.configuration.getDrSenderHubConfiguration

        // A missing sender hub configuration yields None, which callers can tell apart from a
        // configured hub with no metrics, which yields Some of an empty map.
        if (cfg == null)
            None
        else {
            val map = scala.collection.mutable.Map.empty[String, VisorDrSenderHubInMetrics]

            cfg.getCacheNames foreach (cacheName ⇒ {
                // Unlike toOption, this method catches no exception from the per-cache lookup.
                val m = dr.senderHubInMetrics(cacheName)

                // Caches whose metrics come back null are left out. For example, names a and b
                // with null metrics for b give a map holding only a.
                if (m != null)
                    map.put(cacheName, VisorDrSenderHubInMetricsImpl(m))
            })

            Some(map.toMap)
        }
    }
}

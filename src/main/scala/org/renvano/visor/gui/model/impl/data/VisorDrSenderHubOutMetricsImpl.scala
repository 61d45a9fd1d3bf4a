/*
 * Copies a sender hub's outgoing data-replication metrics into a fixed value object for the Visor
 * model. apply copies seven counters from one GridDrSenderHubOutMetrics. toOption wraps the hub's
 * aggregated metrics and gives None when that call throws IllegalStateException. toOptionMap reads
 * the node's sender hub configuration and builds one entry per configured remote data center,
 * keyed by its id, skipping any data center whose metrics call fails.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid._
import dr.GridDr
import dr.hub.sender.GridDrSenderHubOutMetrics
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorDrSenderHubOutMetrics

/**
 * Data transfer object for sender hub outgoing connection metrics.
 */
class VisorDrSenderHubOutMetricsImpl(
    @impl val batchesSent: Int,
    @impl val entriesSent: Long,
    @impl val bytesSent: Long,
    @impl val batchesAcked: Int,
    @impl val entriesAcked: Long,
    @impl val bytesAcked: Long,
    @impl val avgBatchAckTime: Double
) extends VisorDrSenderHubOutMetrics

/**
 * Companion object that does initialization of the data object.
 */
object VisorDrSenderHubOutMetricsImpl extends Serializable {
    /**
     * Create data transfer object for sender hub connection metrics.
     *
     * @param m Grid sender hub connection metrics.
     * @return Data transfer object.
     */
    def apply(m: GridDrSenderHubOutMetrics): VisorDrSenderHubOutMetricsImpl = {
        assert(m != null)

        new VisorDrSenderHubOutMetricsImpl(
            m.batchesSent,
            m.entriesSent,
            m.bytesSent,
            m.batchesAcked,
            m.entriesAcked,
            m.bytesAcked,
            m.averageBatchAckTime
        )
    }

    /**
     * @param dr Grid DR node projection.
     * @return Data transfer object.
     */
    def toOption(dr: GridDr): Option[VisorDrSenderHubOutMetricsImpl] = {
        assert(dr != null)

        try
            // The aggregated metrics cover all outgoing connections together, not one remote data
            // center.
            Option(dr.senderHubAggregatedOutMetrics).map(apply)
        catch {
            case _: IllegalStateException ⇒ None
        }
    }

    /**
     * @param g Grid with sender hub.
     * @return Data transfer object map.
     */
    def toOptionMap(g: GridEx): Option[Map[Byte, VisorDrSenderHubOutMetrics]] = {
        assert(g != null)

        val dr = g.dr()

        val cfg = g.configuration().getDrSenderHubConfiguration

        // With no sender hub configured the result is None, which differs from Some of an empty
        // map, the result when every lookup fails.
        if (cfg == null)
            None
        else {
            val map = collection.mutable.Map.empty[Byte, VisorDrSenderHubOutMetrics]

            cfg.getConnectionConfiguration.foreach(c ⇒ {
                val rmtDrId = c.getDataCenterId

                try
                    // Keys are data center ids, so a repeated id in the configuration overwrites
                    // the earlier entry.
                    Option(dr.senderHubOutMetrics(rmtDrId)).foreach(m => map.put(rmtDrId, apply(m)))
                catch {
                    // Either exception drops only this data center, so the map may hold fewer
                    // entries than there are configured connections.
                    case _: IllegalStateException ⇒
                    case _: IllegalArgumentException ⇒
                }
            })

            Some(map.toMap)
        }
    }
}

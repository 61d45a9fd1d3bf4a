/*
 * Captures the local node's data center replication state: its data center id, plus sender-hub and
 * receiver-hub metrics both per hub and aggregated, each wrapped in Option. The companion apply
 * gathers everything from the grid and its dr facade through the metric classes' factory methods.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data._
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.util.scala.impl

/**
 * Data transfer object for Data Center Replication.
 */
@SerialVersionUID(0L)
class VisorDrImpl(
    @impl val id: Byte,
    @impl val senderHubInMetrics: Option[Map[String, VisorDrSenderHubInMetrics]],
    @impl val aggregatedSenderHubInMetrics: Option[VisorDrSenderHubInMetrics],
    @impl val senderHubOutMetrics: Option[Map[Byte, VisorDrSenderHubOutMetrics]],
    @impl val aggregatedSenderHubOutMetrics: Option[VisorDrSenderHubOutMetrics],
    @impl val receiverHubInMetrics: Option[Map[Byte, VisorDrReceiverHubInMetrics]],
    @impl val aggregatedReceiverHubInMetrics: Option[VisorDrReceiverHubInMetrics],
    @impl val receiverHubOutMetrics: Option[VisorDrReceiverHubOutMetrics]
    ) extends VisorDr

/**
 * Companion object that does initialization of the data transfer object.
 */
 object VisorDrImpl extends Serializable {
    /**
     * The per-hub maps are built from the grid, while the aggregated values are built from the dr
     * facade. The sender-in map is keyed by String, and the sender-out and receiver-in maps are
     * keyed by Byte.
     */
    def apply(g: GridEx): VisorDrImpl = {
        assert(g != null)

        val dr = g.dr

        // The dr facade is required, so a grid without one fails this assertion when assertions
        // are enabled.
        assert(dr != null)

        new VisorDrImpl(
            g.configuration.getDataCenterId,
            VisorDrSenderHubInMetricsImpl.toOptionMap(g),
            VisorDrSenderHubInMetricsImpl.toOption(dr),
            VisorDrSenderHubOutMetricsImpl.toOptionMap(g),
            VisorDrSenderHubOutMetricsImpl.toOption(dr),
            VisorDrReceiverHubInMetricsImpl.toOptionMap(g),
            VisorDrReceiverHubInMetricsImpl.toOption(dr),
            VisorDrReceiverHubOutMetricsImpl.toOption(dr)
        )
    }
}

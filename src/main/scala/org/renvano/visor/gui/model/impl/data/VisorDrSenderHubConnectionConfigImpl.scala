/*
 * Turns a sender hub's connection configuration into an immutable snapshot for the Visor GUI.
 * apply reads each getter once and converts the receiver hub addresses and the ignored data center
 * ids into Seqs. It wraps the local outbound host in an Option.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubLoadBalancingMode
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration
import org.renvano.visor.gui.model.data.VisorDrSenderHubConnectionConfig

/**
 * Data transfer object for Visor GUI for [[GridDrSenderHubConnectionConfiguration]].
 */
class VisorDrSenderHubConnectionConfigImpl(
    val dataCenterId: Byte,
    val receiverHubAddresses: Seq[String],
    val localOutboundHost: Option[String],
    val receiverHubLoadBalancingMode: GridDrReceiverHubLoadBalancingMode,
    val ignoredDataCenterIds: Seq[Byte])
    extends VisorDrSenderHubConnectionConfig {
    // No-op.
}

/**
 * Companion object that does conversion from Java object.
 */
object VisorDrSenderHubConnectionConfigImpl {
    def apply(cfg: GridDrSenderHubConnectionConfiguration): VisorDrSenderHubConnectionConfigImpl = {
        assert(cfg != null)

        new VisorDrSenderHubConnectionConfigImpl(
            cfg.getDataCenterId,
            cfg.getReceiverHubAddresses.toSeq,
            Option(cfg.getLocalOutboundHost),
            cfg.getReceiverHubLoadBalancingMode,
            cfg.getIgnoredDataCenterIds.toSeq
        )
    }
}

package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubLoadBalancingMode

/**
 * DR sender hub connection configuration data projection.
 */
trait VisorDrSenderHubConnectionConfig extends Serializable {
    /** Target data center ID. */
    def dataCenterId: Byte

    /** Remote data center receiver hub endpoints. */
    def receiverHubAddresses: Seq[String]

    /** Local address to bind to. */
    def localOutboundHost: Option[String]

    /** Receiver hub load balancing mode. */
    def receiverHubLoadBalancingMode: GridDrReceiverHubLoadBalancingMode

    /** Data center IDs not to replicate to. */
    def ignoredDataCenterIds: Seq[Byte]
}

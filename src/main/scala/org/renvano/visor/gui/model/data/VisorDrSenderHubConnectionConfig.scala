package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubLoadBalancingMode

/**
 * Interface for data center replication sender hub connection configuration data transfer object.
 */
trait VisorDrSenderHubConnectionConfig extends Serializable {
    /**
     * Data center ID to which this connection belongs.
     */
    def dataCenterId: Byte

    /**
     * Receiver hub addresses.
     */
    def receiverHubAddresses: Seq[String]

    /**
     * Local host for outgoing connections.
     */
    def localOutboundHost: Option[String]

    /**
     * Receiver hub load balancing mode.
     */
    def receiverHubLoadBalancingMode: GridDrReceiverHubLoadBalancingMode

    /**
     * Connection data center IDs which should be ignored.
     */
    def ignoredDataCenterIds: Seq[Byte]
}

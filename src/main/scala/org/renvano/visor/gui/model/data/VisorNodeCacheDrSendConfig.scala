package org.renvano.visor.gui.model.data

import org.renvano.grid.dr.cache.sender.GridDrSenderCacheMode
import org.renvano.grid.dr.hub.sender.GridDrSenderHubLoadBalancingMode

/**
 * Enriched transfer object for data center replication send configuration.
 */
trait VisorNodeCacheDrSendConfig extends Serializable {
    /**
     * Holds the RenvaNo enums directly, so those enum classes must be loadable wherever this
     * object is deserialized.
     */
    def mode: GridDrSenderCacheMode
    def batchSendSize: Int
    def batchSendFrequency: Long
    def maxBatches: Int
    def senderHubLoadBalancingMode: GridDrSenderHubLoadBalancingMode
    def stateTransferThrottle: Long
    def stateTransferThreadsCount: Int
}

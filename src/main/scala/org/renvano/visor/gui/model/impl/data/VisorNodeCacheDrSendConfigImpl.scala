package org.renvano.visor.gui.model.impl.data

import org.renvano.visor.gui.model.data.VisorNodeCacheDrSendConfig
import org.renvano.grid.dr.cache.sender._
import org.renvano.grid.dr.hub.sender._
import org.renvano.grid.util.scala.impl

/**
 * Factory for data center replication sender cache configuration.
 */
object VisorNodeCacheDrSendConfigImpl extends Serializable {
    /** Construct object with data from given bean. */
    def apply(cfg: GridDrSenderCacheConfiguration): VisorNodeCacheDrSendConfigImpl = {
        // apply reads every getter of the bean, so a possibly null bean must go through toOption
        // instead. The assert only fires when assertions are enabled.
        assert(cfg != null)
        // Arguments are positional and must follow the constructor order. batchSendSize and
        // maxBatches are both Int, and batchSendFrequency and stateTransferThrottle are both Long,
        // so a swap would still compile.
        new VisorNodeCacheDrSendConfigImpl(
            cfg.getMode,
            cfg.getBatchSendSize,
            cfg.getBatchSendFrequency,
            cfg.getMaxBatches,
            cfg.getSenderHubLoadBalancingMode,
            cfg.getStateTransferThrottle,
            cfg.getStateTransferThreadsCount)
    }

    /** Wraps configuration from given bean into option, `None` for `null` bean. */
    def toOption(cfg: GridDrSenderCacheConfiguration): Option[VisorNodeCacheDrSendConfig] = {
        // This is the null-tolerant entry point: a node without a sender cache configuration gets
        // None rather than failing the assert in apply.
        if (cfg != null) Some(apply(cfg)) else None
    }
}

/**
 * Data center replication configuration.
 */
@SerialVersionUID(0L)
class VisorNodeCacheDrSendConfigImpl(
    /** Data center replication mode for cache. */
    @impl val mode: GridDrSenderCacheMode,

    /** Size of data stream chunk which will be sent to data center. */
    @impl val batchSendSize: Int,

    /** Frequency of data stream sending to data center. */
    @impl val batchSendFrequency: Long,

    /** Maximum number of batches which are allowed to be sent without acknowledgement. */
    @impl val maxBatches: Int,

    /** Load balancing logic on destination data center. */
    @impl val senderHubLoadBalancingMode: GridDrSenderHubLoadBalancingMode,

    /** State transfer throttle. */
    @impl val stateTransferThrottle: Long,

    /** State transfer thread pool size. */
    @impl val stateTransferThreadsCount: Int

) extends VisorNodeCacheDrSendConfig

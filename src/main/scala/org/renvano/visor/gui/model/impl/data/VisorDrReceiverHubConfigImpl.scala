package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorDrReceiverHubConfig

/**
 * Configuration of a DR receiver hub, as the node's configuration gives it.
 */
@SerialVersionUID(0L)
case class VisorDrReceiverHubConfigImpl(
    @impl localInboundHost: String,
    @impl localInboundPort: Int,
    @impl selectorCount: Int,
    @impl workerThreads: Int,
    @impl messageQueueLimit: Int,
    @impl tcpNodelay: Boolean,
    @impl directBuffer: Boolean,
    @impl idleTimeout: Long,
    @impl writeTimeout: Long,
    @impl flushFrequency: Long,
    @impl perNodeBufferSize: Int,
    @impl perNodeParallelLoadOperations: Int
) extends VisorDrReceiverHubConfig

/**
 * Receiver hub configuration companion.
 */
object VisorDrReceiverHubConfigImpl {
    /**
     * @param c Receiver hub configuration, `null` if the node is no receiver hub.
     * @return Its Visor form, `None` for no receiver hub.
     */
    def toOption(c: GridDrReceiverHubConfiguration): Option[VisorDrReceiverHubConfig] =
        Option(c).map(c => VisorDrReceiverHubConfigImpl(
            c.getLocalInboundHost,
            c.getLocalInboundPort,
            c.getSelectorCount,
            c.getWorkerThreads,
            c.getMessageQueueLimit,
            c.isTcpNodelay,
            c.isDirectBuffer,
            c.getIdleTimeout,
            c.getWriteTimeout,
            c.getFlushFrequency,
            c.getPerNodeBufferSize,
            c.getPerNodeParallelLoadOperations
        ))
}

package org.renvano.visor.gui.model.data

/**
 * DR receiver hub configuration data projection.
 */
trait VisorDrReceiverHubConfig extends Serializable {
    /** Local host to bind inbound connection handler to. */
    def localInboundHost: String

    /** Local port to accept connections from other data centers. */
    def localInboundPort: Int

    /** Selector count. */
    def selectorCount: Int

    /** Worker thread pool size. */
    def workerThreads: Int

    /** Backlog for selectors. */
    def messageQueueLimit: Int

    /** TCP_NODELAY option value for created sockets. */
    def tcpNodelay: Boolean

    /** Whether to use direct buffer pooling. */
    def directBuffer: Boolean

    /** Maximum amount of time connection can be idle. */
    def idleTimeout: Long

    /** Write timeout. */
    def writeTimeout: Long

    /** Buffer flush frequency. */
    def flushFrequency: Long

    /** Per node buffer size. */
    def perNodeBufferSize: Int

    /** Per node parallel load operations. */
    def perNodeParallelLoadOperations: Int
}

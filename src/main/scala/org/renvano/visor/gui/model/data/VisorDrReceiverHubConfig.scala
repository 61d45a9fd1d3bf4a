package org.renvano.visor.gui.model.data

/**
 * Interface for data center replication receiver hub configuration data transfer object.
 */
trait VisorDrReceiverHubConfig extends Serializable {
    /**
     * Local host for incoming connections.
     */
    def localInboundHost: String

    /**
     * Port for incoming connections.
     */
    def localInboundPort: Int

    /**
     * Number of selector threads.
     */
    def selectorCount: Int

    /**
     * Number of worker threads.
     */
    def workerThreads: Int

    /**
     * Message queue limit.
     */
    def messageQueueLimit: Int

    /**
     * Whether TCP no-delay option is enabled.
     */
    def tcpNodelay: Boolean

    /**
     * Direct or heap allocated buffer should be used for message read.
     */
    def directBuffer: Boolean

    /**
     * Maximum idle connection timeout.
     */
    def idleTimeout: Long

    /**
     * Timeout of ack send.
     */
    def writeTimeout: Long

    /**
     * Flush frequency.
     */
    def flushFrequency: Long

    /**
     * Size of per-node buffer for communication with other hubs for data center replication.
     */
    def perNodeBufferSize: Int

    /**
     * Number of load operations that can be performed in parallel for connection from other hubs for data
     * center replication.
     */
    def perNodeParallelLoadOperations: Int
}

package org.renvano.visor.gui.model.data

/**
 * Interface for data center replication sender hub configuration data transfer object.
 */
trait VisorDrSenderHubConfig extends Serializable {
    /**
     * Connections configuration.
     */
    def connectionConfiguration: Seq[VisorDrSenderHubConnectionConfig]

    /**
     * Max failed connect attempts.
     */
    def maxFailedConnectAttempts: Int

    /**
     * Max tolerated errors during data transmission.
     */
    def maxErrors: Int

    /**
     * Period of discovery data center topology.
     */
    def healthCheckFrequency: Long

    /**
     * Timeout of waiting for response from system worker.
     */
    def systemRequestTimeout: Long

    /**
     * Timeout of waiting for response from server.
     */
    def readTimeout: Long

    /**
     * Max queue size.
     */
    def maxQueueSize: Int

    /**
     * Timeout of reconnect due to fail.
     */
    def reconnectOnFailureTimeout: Long

    /**
     * Cache names.
     */
    def cacheNames: Seq[String]
}

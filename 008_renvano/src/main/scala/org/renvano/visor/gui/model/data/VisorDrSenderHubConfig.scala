package org.renvano.visor.gui.model.data

/**
 * DR sender hub configuration data projection.
 */
trait VisorDrSenderHubConfig extends Serializable {
    /** Configuration for receiver hub connections. */
    def connectionConfiguration: Seq[VisorDrSenderHubConnectionConfig]

    /** Maximum amount of failed connection attempts before connection is considered non-usable. */
    def maxFailedConnectAttempts: Int

    /** Maximum amount of errors that can be handled by single worker before it's reconnected. */
    def maxErrors: Int

    /** Health check interval. */
    def healthCheckFrequency: Long

    /** System request timeout. */
    def systemRequestTimeout: Long

    /** Read timeout. */
    def readTimeout: Long

    /** Maximum queue size. */
    def maxQueueSize: Int

    /** Maximum amount of time for connection attempts. */
    def reconnectOnFailureTimeout: Long

    /** Cache names. */
    def cacheNames: Seq[String]
}

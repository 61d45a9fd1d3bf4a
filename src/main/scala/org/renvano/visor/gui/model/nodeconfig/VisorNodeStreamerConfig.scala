package org.renvano.visor.gui.model.nodeconfig

/**
 * Streamer configuration properties.
 */
trait VisorNodeStreamerConfig extends Serializable {
    /**
     * Streamer name.
     */
    def name: String

    /** Router. */
    def router: String

    /** At least once flag. */
    def atLeastOnce: Boolean

    /** Maximum failover attempts. */
    def maxFailoverAttempts: Int

    /** Maximum number of concurrent sessions. */
    def maxConcurrentSessions: Int

    /** Executor service shutdown flag. */
    def executorServiceShutdown: Boolean
}

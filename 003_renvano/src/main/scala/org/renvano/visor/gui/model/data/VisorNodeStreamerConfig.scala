package org.renvano.visor.gui.model.data

/**
 * Streamer configuration data.
 */
trait VisorNodeStreamerConfig extends Serializable {
    /** Streamer name. */
    def name: String

    /** Streamer router. */
    def router: String

    /** Gets maximum number of attempts to re-map streamer batches to the primary node */
    def maxFailoverAttempts: Int

    /** Gets maximum number of parallel streamer batches processed within a single stage. */
    def maxConcurrentSessions: Int

    /** Gets flag indicating whether or not executor service is shutdown. */
    def executorServiceShutdown: Boolean

    /** Gets flag indicating whether delivery in this streamer is at least once. */
    def atLeastOnce: Boolean
}

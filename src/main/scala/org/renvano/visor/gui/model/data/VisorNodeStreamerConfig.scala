/*
 * A serializable, read-only view of one streamer's settings: name, router, delivery and failover
 * limits, concurrency and shutdown flag.
 */
package org.renvano.visor.gui.model.data

/**
 * Grid streamer configuration data.
 */
trait VisorNodeStreamerConfig extends Serializable {
    def name: String
    def router: String
    def atLeastOnce: Boolean
    def maxFailoverAttempts: Int
    def maxConcurrentSessions: Int
    def executorServiceShutdown: Boolean
}

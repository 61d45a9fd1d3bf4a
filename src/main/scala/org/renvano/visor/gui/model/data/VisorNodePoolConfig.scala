package org.renvano.visor.gui.model.data

/**
 * Thread pool size configuration data.
 */
trait VisorNodePoolConfig extends Serializable {
    /** Gets executor service to use for processing of client messages. */
    def executorService: String

    /** Whether or not management executor service was explicitly configured. */
    def execServiceShutdown: Boolean

    /** Gets executor service to use for grid system messages and internal system cache processing. */
    def systemExecutorService: String

    /** Whether or not system executor service was explicitly configured. */
    def systemExecutorServiceShutdown: Boolean

    /** Get executor service to use for peer class loading requests handling. */
    def p2pExecutorService: String

    /** Whether or not peer-to-peer executor service was explicitly configured. */
    def p2pExecutorServiceShutdown: Boolean
}

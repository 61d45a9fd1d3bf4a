package org.renvano.visor.gui.model.nodeconfig

/**
 * Thread pool executors configuration properties.
 */
trait VisorNodePoolConfig extends Serializable {
    /** Type of executor service that processes grid messages. */
    def executorService: String

    /** Grid message executor service shutdown flag. */
    def execServiceShutdown: Boolean

    /** Type of executor service that processes internal system messages. */
    def systemExecutorService: String

    /** Executor service shutdown flag. */
    def systemExecutorServiceShutdown: Boolean

    /** Type of executor service that processes peer class loading requests. */
    def p2pExecutorService: String

    /** Peer class loading executor service shutdown flag. */
    def p2pExecutorServiceShutdown: Boolean
}

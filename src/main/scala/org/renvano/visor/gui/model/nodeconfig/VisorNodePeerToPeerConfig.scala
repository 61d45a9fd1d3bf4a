package org.renvano.visor.gui.model.nodeconfig

/**
 * Peer-to-peer related configuration properties.
 */
trait VisorNodePeerToPeerConfig extends Serializable {
    /** Peer class loading flag. */
    def peerClassLoadingEnabled: Boolean

    /** Missed resource cache size. */
    def peerMissedResourcesCacheSize: Int

    /** Peer class loading local class path exclusions. */
    def peerLocalClassPathExclude: Array[String]
}

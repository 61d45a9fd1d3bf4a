package org.renvano.visor.gui.model.data

/**
 * Peer-to-peer configuration data.
 */
trait VisorNodePeerToPeerConfig extends Serializable {
    /** Whether or not peer class loading is enabled. */
    def peerClassLoadingEnabled: Boolean

    /** Gets size of missed resources cache. */
    def peerMissedResourcesCacheSize: Int

    /** Gets a list of packages from the system classpath that need to be peer-to-peer loaded. */
    def peerLocalClassPathExclude: Array[String]
}

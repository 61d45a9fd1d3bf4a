package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.nodeconfig.VisorNodePeerToPeerConfig

/**
 * Grid peer-to-peer configuration data.
 *
 * @param c Grid configuration.
 */
case class VisorNodePeerToPeerConfigImpl(@transient c: GridConfiguration) extends VisorNodePeerToPeerConfig {
    // A null configuration is rejected here as an AssertionError rather than a
    // NullPointerException from the first getter.
    assert(c != null)

    val peerClassLoadingEnabled = c.isPeerClassLoadingEnabled
    val peerMissedResourcesCacheSize = c.getPeerClassLoadingMissedResourcesCacheSize
    val peerLocalClassPathExclude = c.getPeerClassLoadingClassPathExclude
}

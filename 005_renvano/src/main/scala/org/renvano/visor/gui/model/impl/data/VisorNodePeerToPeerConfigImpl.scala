/*
 * Captures peer class loading settings from a grid configuration at construction; the
 * configuration is transient, so only the captured values are serialized.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodePeerToPeerConfig

/**
 * ''Visor'' counterpart for peer-to-peer configuration.
 */
case class VisorNodePeerToPeerConfigImpl(@transient c: GridConfiguration) extends VisorNodePeerToPeerConfig {
    assert(c != null)

    // Opaque (in sense of Scala access) members:
    val peerClassLoadingEnabled = c.isPeerClassLoadingEnabled
    /**
     * Each getter runs once, in the constructor, and these fields keep what it returned then.
     */
    val peerMissedResourcesCacheSize = c.getPeerClassLoadingMissedResourcesCacheSize
    val peerLocalClassPathExclude = c.getPeerClassLoadingClassPathExclude
}

/*
 * Captures a node's peer class loading settings from a GridConfiguration as vals computed once at
 * construction. Because the case-class parameter is transient, Java serialization carries these
 * copied values but not the configuration itself.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodePeerToPeerConfig
import org.renvano.grid.util.scala.impl

/**
 * Peer-to-peer configuration data.
 */
case class VisorNodePeerToPeerConfigImpl(@transient c: GridConfiguration) extends VisorNodePeerToPeerConfig {
    // A null configuration is rejected here, before any getter dereferences it.
    assert(c != null)
    
    /** Grid peer class loading enabled flag. */
    @impl val peerClassLoadingEnabled = c.isPeerClassLoadingEnabled
    
    /** Grid peer class loading missed resources cache size. */
    @impl val peerMissedResourcesCacheSize = c.getPeerClassLoadingMissedResourcesCacheSize

    /** List of packages prefixes that will be loaded from local node. */
    @impl val peerLocalClassPathExclude = c.getPeerClassLoadingLocalClassPathExclude
}

/*
 * Captures REST settings from a grid configuration, mostly copied as they are, with a few values
 * normalised or taken from elsewhere.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodeRestConfig
import org.renvano.visor.utils.VisorConverter._

/**
 * ''Visor'' counterpart for rest configuration.
 */
case class VisorNodeRestConfigImpl(@transient c: GridConfiguration) extends VisorNodeRestConfig {
    assert(c != null)

    // Opaque (in sense of Scala access) members:
    val accessibleFolders =
        // A null folder list becomes an empty array, so readers never get null here.
        if (c.getRestAccessibleFolders != null) c.getRestAccessibleFolders else Array.empty[String]
    val restEnabled = c.isRestEnabled
    val jettyPath = c.getRestJettyPath
    /**
     * The Jetty host comes from a system property, not the configuration, and stays null when the
     * property is unset.
     */
    val jettyHost = System.getProperty("RENVANO_JETTY_HOST", null)
    val tcpPort = c.getRestTcpPort
    val tcpHost = c.getRestTcpHost
    val tcpSslEnabled = c.isRestTcpSslEnabled
    val tcpSslContextFactory = compactObject(c.getRestTcpSslContextFactory, null)
}

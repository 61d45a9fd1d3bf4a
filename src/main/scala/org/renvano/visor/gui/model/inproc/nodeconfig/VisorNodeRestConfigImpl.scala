package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.GridConfiguration
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.nodeconfig.VisorNodeRestConfig
import org.renvano.visor.utils.VisorConverter._

/**
 * Adapter for `GridConfiguration` class ot obtain REST configuration for node.
 *
 * @param c Grid configuration.
 */
case class VisorNodeRestConfigImpl(@transient c: GridConfiguration) extends VisorNodeRestConfig {
    // Every value is copied while constructing, because the transient configuration is not
    // serialized with this adapter. A null configuration fails this check rather than inside a
    // getter.
    assert(c != null)

    /** Folders accessible from REST. */
    @impl val accessibleFolders: Array[String] =
        // A missing folder list becomes an empty array, so callers can iterate without a null
        // check.
        if (c.getRestAccessibleFolders != null)
            c.getRestAccessibleFolders
        else
            Array.empty[String]

    /** Whether or not REST is enabled. */
    @impl val restEnabled: Boolean = c.isRestEnabled

    /** Path to Jetty configuration file. */
    @impl val jettyPath: String = c.getRestJettyPath

    /** Jetty host. */
    @impl val jettyHost: String = System.getProperty("RENVANO_JETTY_HOST", null)

    /** Port for TCP rest protocol. */
    @impl val tcpPort: Int = c.getRestTcpPort

    /** TCP host. */
    @impl val tcpHost: String = c.getRestTcpHost

    /** Whether or not SSL is enabled for TCP binary protocol. */
    @impl val tcpSslEnabled: Boolean = c.isRestTcpSslEnabled

    /** Compact class name of TCP SSL context factory. */
    @impl val tcpSslContextFactory: String = compactObject(c.getRestTcpSslContextFactory)
}

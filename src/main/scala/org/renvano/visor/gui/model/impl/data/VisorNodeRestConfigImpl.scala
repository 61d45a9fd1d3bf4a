/*
 * Collects a node's REST access settings into vals evaluated once when the case class is built.
 * Most come straight from GridConfiguration getters, with two exceptions. The accessible folders
 * are normalised so a null from the configuration becomes an empty array. The Jetty host is not in
 * the configuration at all but is read from the RENVANO_JETTY_HOST system property of the JVM
 * that builds this object, so it is null when that property is unset. The SSL context factory
 * passes through compactObject with a null second argument.
 */
package org.renvano.visor.gui.model.impl.data

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.data.VisorNodeRestConfig
import org.renvano.visor.utils.VisorConverter._
import org.renvano.grid.util.scala.impl

/**
 * Rest access configuration data.
 */
case class VisorNodeRestConfigImpl(@transient c: GridConfiguration) extends VisorNodeRestConfig {
    // Every val below dereferences the configuration, so a null one is rejected here first.
    assert(c != null)
    
    /** Folders accessible by REST processor. */
    @impl val accessibleFolders = if (c.getRestAccessibleFolders != null) c.getRestAccessibleFolders else Array.empty[String]

    /** Flag indicating whether REST HTTP and TCP BINARY protocols should be enabled on nodes or not. */
    @impl val restEnabled = c.isRestEnabled
    
    /** A path to the directory where HTTP-rest customized jetty configuration file resides.  */
    @impl val jettyPath = c.getRestJettyPath
    
    /** System-provided setting for Jetty host. */
    @impl val jettyHost = System.getProperty("RENVANO_JETTY_HOST", null)
    
    /** Port for the REST TCP binary protocol. */
    @impl val tcpPort = c.getRestTcpPort
    
    /** Local host for the REST TCP binary protocol to bind to. */
    @impl val tcpHost = c.getRestTcpHost
    
    /**
     * Flag indicating whether REST TCP server should use SSL connection secured with {@code GridSslContextFactory}.
     * If {@code true}, then configuration for {@code GridSslContextFactory} must be provided.
     */
    @impl val tcpSslEnabled = c.isRestTcpSslEnabled
    
    /** SSL context factory that will be used for creating secure socket layer of grid TCP REST binary protocol. */
    @impl val tcpSslContextFactory = compactObject(c.getRestTcpSslContextFactory, null)
}

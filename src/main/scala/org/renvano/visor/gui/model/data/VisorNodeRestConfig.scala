package org.renvano.visor.gui.model.data

/**
 * REST configuration data.
 */
trait VisorNodeRestConfig extends Serializable {
    /** Whether or not REST protocol is enabled. */
    def restEnabled: Boolean

    /** Gets a list of folders HTTP requests allowed to take files from. */
    def accessibleFolders: Array[String]

    /** Path to a Jetty XML configuration file. */
    def jettyPath: String

    /** Gets Jetty host. */
    def jettyHost: String

    /** Gets TCP port. */
    def tcpPort: Int

    /** Gets host for TCP binary protocol server. */
    def tcpHost: String

    /** Whether or not SSL is enabled for TCP binary protocol. */
    def tcpSslEnabled: Boolean

    /** String representation of Factory for the creation of {@link SSLContext} instances for Jetty TCP binary protocol. */
    def tcpSslContextFactory: String
}

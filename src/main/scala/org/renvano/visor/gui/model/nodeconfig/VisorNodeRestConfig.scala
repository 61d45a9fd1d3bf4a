package org.renvano.visor.gui.model.nodeconfig

/**
 * Node REST configuration properties.
 */
trait VisorNodeRestConfig extends Serializable {
    /** Flag indicating whether REST is enabled. */
    def restEnabled: Boolean

    /** Folders accessible via REST. */
    def accessibleFolders: Array[String]

    /** Path to jetty XML configuration file. */
    def jettyPath: String

    /** Jetty host. */
    def jettyHost: String

    /** REST TCP port. */
    def tcpPort: Int

    /** REST TCP host. */
    def tcpHost: String

    /** Flag indicating whether or not REST TCP server should use SSL connection. */
    def tcpSslEnabled: Boolean

    /** REST SSL context factory. */
    def tcpSslContextFactory: String
}

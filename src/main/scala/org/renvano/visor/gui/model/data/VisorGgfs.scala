package org.renvano.visor.gui.model.data

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * GGFS data projection.
 */
trait VisorGgfs extends Serializable {
    /** GGFS name. */
    def name: String

    /** GGFS mode. */
    def mode: GridGgfsMode

    /** GGFS metrics. */
    def metrics: VisorGgfsMetrics

    /** GGFS TCP binding and port (if IPC endpoint is configured). */
    def tcpEndpoint: Option[(String, Int)]

    /** Is secondary file system configured. */
    def secondaryFileSystemConfigured: Boolean

    /** Returns host in case if GGFS is started locally. */
    def connectionHost: Option[String]

    /** Specify host if GGFS started locally. */
    def connectionHost(host: String)
}

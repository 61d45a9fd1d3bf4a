package org.renvano.visor.gui.model.data

import org.renvano.grid.ggfs._

/**
 * GGFS data projection interface.
 */
trait VisorGgfs extends Serializable {
    /**
     * Name of GGFS instance.
     */
    def name: String

    /**
     * Mode of GGFS instance.
     */
    def mode: GridGgfsMode

    /**
     * Metrics of GGFS instance.
     */
    def metrics: VisorGgfsMetrics

    /** IPC endpoint configuration. */
    def tcpEndpoint: Option[(String, Int)]

    /** Whether secondary file system configured. */
    def secondaryFileSystemConfigured: Boolean
}

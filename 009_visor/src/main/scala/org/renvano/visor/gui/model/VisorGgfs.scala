package org.renvano.visor.gui.model

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * GGFS data transfer object.
 */
trait VisorGgfs extends Serializable {
    /** Ggfs name. */
    def name: String

    /** Ggfs mode. */
    def mode: GridGgfsMode

    /** Metrics. */
    def metrics: VisorGgfsMetrics

    /** Tcp endpoint configuration if enabled. */
    def tcpEndpoint: Option[(String, Int)]
}

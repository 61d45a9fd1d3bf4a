package org.renvano.visor.gui.model

import org.renvano.grid.ggfs.GridGgfsMode

/**
 * `GridGgfs` descriptor.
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
     * GGFS metrics.
     *
     * @return GGFS metrics.
     */
    def metrics: VisorGgfsMetrics

    /**
     * Gets tuple with GGFS IPC endpoint information.
     */
    def tcpEndpoint: Option[(String, Int)]
}

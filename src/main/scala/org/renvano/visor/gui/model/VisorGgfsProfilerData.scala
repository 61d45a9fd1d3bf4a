package org.renvano.visor.gui.model

import org.renvano.visor.gui.model.data.VisorGgfsProfilerEntry

/**
 * Visor GGFS profiler data.
 */
trait VisorGgfsProfilerData extends Serializable {
    /**
     * @return GGFS name.
     */
    def ggfsName: String

    /**
     * @return GGFS profiler entries.
     */
    def entries: List[VisorGgfsProfilerEntry]
}

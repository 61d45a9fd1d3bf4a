package org.renvano.visor.gui.model.inproc

import org.renvano.visor.gui.model.{VisorStreamer, VisorGgfs, VisorCache, VisorLicense}
import org.renvano.grid.GridEvent

/**
 * This class defines refresh result returned by refresh task.
 * It is used to collect information about node's caches, GGFS instances and streamers,
 * license and events from nodes.
 */
class RefreshJobResult extends java.io.Serializable {
    /** License on the node. */
    var license: VisorLicense = _

    /** List of grid events. */
    var events = Seq.empty[GridEvent]

    /** List of cache descriptors. */
    var caches = Seq.empty[VisorCache]

    // List of GGFS descriptors.
    var ggfss = Seq.empty[VisorGgfs]

    /** List of streamer descriptors. */
    var streamers = Seq.empty[VisorStreamer]
}

package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.GridEvent
import org.renvano.visor.gui.model.data._

/**
 * Refresh job result.
 */
class RefreshJobResult extends Serializable {
    /** Events collected from node. */
    var events: Seq[GridEvent] = Seq.empty

    /** Error on collecting events. */
    var eventsEx: Exception = null

    /** License collected from node. */
    var license: VisorLicense = null

    /** Error on collecting license. */
    var licenseEx: Exception = null

    /** Caches collected from node. */
    var caches: Seq[VisorCache] = Seq.empty

    /** Error on collecting caches. */
    var cachesEx: Exception = null

    /** Ggfs's collected from node. */
    var ggfss: Seq[VisorGgfs] = Seq.empty

    /** Error on collecting ggfs's. */
    var ggfssEx: Exception = null

    /** Streamers collected from node. */
    var streamers: Seq[VisorStreamer] = Seq.empty

    /** Error on collecting streamers. */
    var streamersEx: Exception = null

    /** Mongo data collected from node. */
    var mongo: VisorMongo = null

    /** Error on collecting mongo data. */
    var mongoEx: Exception = null
}

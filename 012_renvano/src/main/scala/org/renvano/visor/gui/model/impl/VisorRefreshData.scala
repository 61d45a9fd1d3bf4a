package org.renvano.visor.gui.model.impl

import org.renvano.visor.gui.model.data._

import java.util.UUID
import org.renvano.grid._

/**
 * Refresh data.
 */
class VisorRefreshData extends Serializable {
    /** Unhandled exceptions on node. */
    var unhandledEx = Map.empty[UUID, Exception]

    /** Node ID to task monitoring state mapping. */
    var taskMonitoringEnabled = Map.empty[UUID, Boolean]

    /** Collected events since last update. */
    var events = Seq.empty[GridEvent]

    /** Events collection exceptions. */
    var eventsEx = Map.empty[UUID, Exception]

    /** Node ID to license mapping. */
    var licenses = Map.empty[UUID, VisorLicense]

    /** Licenses collection exceptions. */
    var licensesEx = Map.empty[UUID, Exception]

    /** Node ID to caches mapping. */
    var caches = Map.empty[UUID, Seq[VisorCache]]

    /** Caches collection exceptions. */
    var cachesEx = Map.empty[UUID, Exception]

    /** Node ID to GGFS data mapping. */
    var ggfss = Map.empty[UUID, Seq[VisorGgfs]]

    /** GGFS collection exceptions. */
    var ggfssEx = Map.empty[UUID, Exception]

    /** Node ID to streamers data mapping. */
    var streamers = Map.empty[UUID, Seq[VisorStreamer]]

    /** Streamers collection exceptions. */
    var streamersEx = Map.empty[UUID, Exception]

    /** Node ID to Mongo data mapping. */
    var mongos = Map.empty[UUID, VisorMongo]

    /** Mongo collection exceptions. */
    var mongosEx = Map.empty[UUID, Exception]

    taskMonitoringEnabled.nonEmpty

    /**
     * @return `True` if this update contains data.
     */
    def nonEmpty: Boolean = {
        // Only unhandledEx and the collected data count here. The other per-kind exception maps
        // and taskMonitoringEnabled are not checked, so an update holding only collection errors
        // or monitoring flags counts as empty. EMPTY is one shared mutable instance, so assigning
        // its vars changes it for every user.
        unhandledEx.nonEmpty ||
        events.nonEmpty ||
        licenses.nonEmpty ||
        caches.nonEmpty ||
        ggfss.nonEmpty ||
        streamers.nonEmpty ||
        mongos.nonEmpty
    }
}

/**
 * Empty refresh data.
 */
object VisorRefreshData extends Serializable {
    // Empty data.
    val EMPTY = new VisorRefreshData
}

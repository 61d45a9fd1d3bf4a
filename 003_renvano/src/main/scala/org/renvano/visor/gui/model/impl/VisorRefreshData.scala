/*
 * Holds the periodically refreshed state, keyed by node UUID. Each kind of fetched data is paired
 * with a map of the exceptions from nodes whose fetch failed. Fields are vars holding immutable
 * collections, so an update assigns a new collection rather than changing one in place. The
 * companion object gives a shared instance in which everything is empty.
 */
package org.renvano.visor.gui.model.impl

import org.renvano.grid._
import java.util.UUID
import org.renvano.visor.gui.model.data._

/**
 * Data that needs to be refreshed periodically.
 *
 * This class collect all data that is periodically updated: events, licenses, caches, GGFS, streamers and Mongo.
 */
class VisorRefreshData {
    /** Task monitoring enabled on nodes. */
    var taskMonitoringEnabled = Map.empty[UUID, Boolean]

    /** Collection of events fetched from nodes. */
    var events = Seq.empty[GridEvent]

    /** Collection of errors during events fetching. */
    var eventsEx = Map.empty[UUID, Exception]

    /** Map of licenses. */
    var licenses = Map.empty[UUID, VisorLicense]

    /** Map of errors during licenses fetching. */
    var licensesEx = Map.empty[UUID, Exception]

    /** Map of caches information. */
    var caches = Map.empty[UUID, Seq[VisorCache]]

    /** Map of errors during caches information fetching. */
    var cachesEx = Map.empty[UUID, Exception]

    /** Map of GGFS information. */
    var ggfss = Map.empty[UUID, Seq[VisorGgfs]]

    /** Map of errors during GGFS information fetching. */
    var ggfssEx = Map.empty[UUID, Exception]

    /** Map of streamers information. */
    var streamers = Map.empty[UUID, Seq[VisorStreamer]]

    /** Map of errors during streamers information fetching. */
    var streamersEx = Map.empty[UUID, Exception]

    /** Map of Mongo information. */
    var mongos = Map.empty[UUID, VisorMongo]

    /** Map of errors during Mongo information fetching. */
    var mongosEx = Map.empty[UUID, Exception]

    /**
      * @return `True` if this object does not contains any data.
      */
    def isEmpty =
        // Only these five data collections are checked. The error maps, ggfss and
        // taskMonitoringEnabled are ignored, so an object holding only errors or only GGFS entries
        // still counts as empty.
        events.isEmpty && caches.isEmpty && licenses.isEmpty && streamers.isEmpty && mongos.isEmpty
}

/**
 * Singleton instance of empty data.
 */
object VisorRefreshData {
    /**
     * A single instance is shared by all callers, and its fields are vars. Any assignment made
     * through it is seen by every holder of empty.
     */
    val empty = new VisorRefreshData()
}

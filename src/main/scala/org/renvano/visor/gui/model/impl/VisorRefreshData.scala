package org.renvano.visor.gui.model.impl

import java.util.UUID
import org.renvano.visor.gui.model.data._

/**
 * Data pushed from back-end.
 */
@SerialVersionUID(0L)
class VisorRefreshData extends Serializable {
    /** Exceptions in case of errors on refresh. */
    var unhandledEx = Map.empty[UUID, Exception]

    /** Task monitoring state. */
    var taskMonitoringEnabled = Map.empty[UUID, Boolean]

    /** Collected events since last refresh. */
    var events = Seq.empty[VisorGridEvent]

    /** Exceptions in case of errors on event collection. */
    var eventsEx = Map.empty[UUID, Throwable]

    /** Collected license since last refresh. */
    var licenses = Map.empty[UUID, VisorLicense]

    /** Exceptions in case of errors on license collection. */
    var licensesEx = Map.empty[UUID, Throwable]

    /** Collected caches since last refresh. */
    var caches = Map.empty[UUID, Seq[VisorCache]]

    /** Exceptions in case of errors on caches collection. */
    var cachesEx = Map.empty[UUID, Throwable]

    /** Collected GGFSes since last refresh. */
    var ggfss = Map.empty[UUID, Seq[VisorGgfs]]

    /** Exceptions in case of error on ggfses collection. */
    var ggfssEx = Map.empty[UUID, Throwable]

    /** Collected streamers since last refresh. */
    var streamers = Map.empty[UUID, Seq[VisorStreamer]]

    /** Exceptions in case of error on streamers collection. */
    var streamersEx = Map.empty[UUID, Throwable]

    /** Collected DR data since last refresh. */
    var drs = Map.empty[UUID, VisorDr]

    /** Exceptions in case of error on DR data collection. */
    var drsEx = Map.empty[UUID, Throwable]

    /** Mongo accelerators of the nodes that run one. */
    var mongos = Map.empty[UUID, VisorMongo]

    /** Exceptions in case of error on Mongo collection. */
    var mongosEx = Map.empty[UUID, Throwable]

    /**
     * True when any data or error map has an entry, so a refresh that produced only errors still
     * counts as non-empty. Each field added to the class needs its own term here, or data held
     * only in that field is treated as empty.
     */
    def nonEmpty =
        unhandledEx.nonEmpty ||
        taskMonitoringEnabled.nonEmpty ||
        events.nonEmpty ||
        eventsEx.nonEmpty ||
        licenses.nonEmpty ||
        licensesEx.nonEmpty ||
        caches.nonEmpty ||
        cachesEx.nonEmpty ||
        ggfss.nonEmpty ||
        ggfssEx.nonEmpty ||
        streamers.nonEmpty ||
        streamersEx.nonEmpty ||
        drs.nonEmpty ||
        drsEx.nonEmpty ||
        mongos.nonEmpty ||
        mongosEx.nonEmpty
}

/**
 * Companion object.
 */
object VisorRefreshData extends Serializable {
    /**
     * Every field of a new instance starts empty, so EMPTY.nonEmpty is false.
     */
    val EMPTY = new VisorRefreshData
}

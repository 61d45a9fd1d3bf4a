package org.renvano.visor.gui.model.inproc

import org.renvano.grid.{GridJobResult, GridEvent}
import org.renvano.visor.gui.model._
import java.util.UUID

/**
 * Grid data carrier.
 */
class RefreshData {
    /** List of events. */
    var events = Seq.empty[GridEvent]

    /** Map of caches. */
    var caches = Map.empty[UUID, Seq[VisorCache]]

    // Map of GGFS instances.
    var ggfss = Map.empty[UUID, Seq[VisorGgfs]]

    /** Map of licenses. */
    var licences = Map.empty[UUID, VisorLicense]

    /** Map of streamers. */
    var streamers = Map.empty[UUID, Seq[VisorStreamer]]

    /**
     *
     * @return `True` if data is empty.
     */
    def isEmpty: Boolean = events.isEmpty && caches.isEmpty && licences.isEmpty

    /**
     * Put fetched data from node into this data holder.
     *
     * @param r Job result to add.
     */
    def add(r: GridJobResult) = {
        // getData returns null when the job produced no result; such results are ignored.
        val res = r.getData[RefreshJobResult]

        if (res != null) {
            // Add collected events.
            events ++= res.events

            // Per-node entries are keyed by node ID, so a later result from the same node replaces
            // its license, caches, GGFS and streamers, while events keep accumulating.
            val nid = r.getNode.id

            // Add collected licenses.
            licences += nid -> res.license

            // Add collected caches.
            caches += nid -> res.caches

            // Add collected GGFS instances.
            ggfss += nid -> res.ggfss

            // Add collected streamers.
            streamers += nid -> res.streamers
        }

        // Returns this holder so calls can be chained.
        this
    }

    /**
     * Put fetched data from node into this data holder.
     *
     * @param r Fetched data from single node.
     */
    def +(r: GridJobResult): RefreshData = {
        // Same as add, but typed as RefreshData for use as an operator in the collecting closure.
        add(r)

        this
    }
}

/**
 * Refresh data singleton companion object.
 */
object RefreshData {
    /**
     * One shared instance: every call to empty returns this same object.
     */
    private final val EMPTY = new RefreshData()

    /**
     * Empty data.
     */
    def empty: RefreshData = {
        EMPTY
    }
}

/*
 * Pauses or resumes sender data center replication for one cache on one node and returns the
 * cache's status read afterwards.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.dr.cache.sender._
import org.renvano.grid.util.scala.impl

/**
 * Sets replication state for sender cache data center replication.
 */
class VisorDrSenderCacheChangeReplicationStateJob(arg: VisorDrSenderCacheChangeReplicationStateArg)
    extends VisorOneNodeJob[VisorDrSenderCacheChangeReplicationStateArg, GridDrStatus](arg) {
    @impl protected def run(): GridDrStatus = {
        val dr = g.dr()

        if (arg.resume)
            dr.senderCacheDrResume(arg.cacheName)
        else
            dr.senderCacheDrPause(arg.cacheName)

        // Read after the state change so the caller sees its effect.
        dr.senderCacheMetrics(arg.cacheName).status
    }
}

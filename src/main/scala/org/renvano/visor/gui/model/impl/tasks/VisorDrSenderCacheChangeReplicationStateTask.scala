/*
 * Binds the replication-state argument to its job: job wraps each argument in a new
 * VisorDrSenderCacheChangeReplicationStateJob, and the task shares that job's GridDrStatus result
 * type.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.dr.cache.sender._
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Sets replication state for sender cache data center replication.
 */
@GridInternal
class VisorDrSenderCacheChangeReplicationStateTask extends VisorOneNodeTask[VisorDrSenderCacheChangeReplicationStateArg, GridDrStatus] {
    @impl override protected def job(arg: VisorDrSenderCacheChangeReplicationStateArg) = new VisorDrSenderCacheChangeReplicationStateJob(arg)
}

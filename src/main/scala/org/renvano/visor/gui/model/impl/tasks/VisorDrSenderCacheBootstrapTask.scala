/*
 * Asks one node's DR facility for a state transfer of a sender cache to chosen data centers. The
 * task builds a VisorDrSenderCacheBootstrapJob from the argument, and the job passes the cache
 * name and data center IDs on and waits for the transfer to end.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.util.scala.impl

/**
  * Sender cache state transfer arguments.
  *
  * @param nodeId Node ID.
  * @param cacheName Cache name.
  * @param dataCenterIds Data centers to transfer.
  */
@SerialVersionUID(0L)
case class VisorDrSenderCacheBootstrapArg (
    @impl nodeId: UUID,
    cacheName: String,
    dataCenterIds: Seq[Byte]
) extends VisorOneNodeArgument

/**
 * Sender cache state transfer job.
 */
@SerialVersionUID(0L)
class VisorDrSenderCacheBootstrapJob(arg: VisorDrSenderCacheBootstrapArg) extends VisorOneNodeJob[VisorDrSenderCacheBootstrapArg, Unit](arg) {
    @impl protected def run() {
        // toArray turns the Seq[Byte] of data center IDs into the array the DR call takes.
        g.dr().senderCacheDrStateTransfer(arg.cacheName, arg.dataCenterIds: _*).get()
    }
}

/**
 * Sender cache state transfer task.
 */
@GridInternal
class VisorDrSenderCacheBootstrapTask extends VisorOneNodeTask[VisorDrSenderCacheBootstrapArg, Unit] {
    @impl override protected def job(arg: VisorDrSenderCacheBootstrapArg) = new VisorDrSenderCacheBootstrapJob(arg)
}

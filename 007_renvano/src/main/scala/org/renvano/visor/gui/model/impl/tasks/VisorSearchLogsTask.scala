/*
 * Searches log text on several nodes and gathers each node's outcome. One job is built per node
 * from the shared arguments, and reduce turns every job result into either a Left holding the node
 * id and exception or a Right holding the found lines.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid.compute.GridComputeJobResult
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorExceptionWrapper
import org.renvano.visor.gui.model.data.VisorLogSearchResult

import scala.collection.JavaConversions._

/**
 * Task that search text in log files on specified nodes.
 */
@GridInternal
class VisorSearchLogsTask extends VisorMultiNodeTask[VisorSearchLogsArg,
    Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]]] {
    /**
     * The node id is ignored, so every node gets an identical job carrying the whole argument.
     */
    @impl def job(nid: UUID, arg: VisorSearchLogsArg) = {
        new VisorSearchLogsJob(arg)
    }

    @impl def reduce(results: java.util.List[GridComputeJobResult]):
        Seq[Either[VisorExceptionWrapper, Seq[VisorLogSearchResult]]] = {
        // JavaConversions lets the Java result list be mapped as a Scala collection. A failed job
        // never aborts reduce; it only becomes a Left.
        results.map(res =>
            if (res.getException != null)
                Left(new VisorExceptionWrapper(res.getNode.id(), res.getException))
            else
                Right(res.getData[Seq[VisorLogSearchResult]])
        )
    }
}

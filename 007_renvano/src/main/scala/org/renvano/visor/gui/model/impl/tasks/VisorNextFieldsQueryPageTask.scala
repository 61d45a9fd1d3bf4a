/*
 * Fetches the next page of an SQL fields query on one node and returns that page's rows as arrays
 * paired with a Boolean.
 */
package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.kernal.processors.task.GridInternal
import collection.JavaConversions._
import org.renvano.grid.util.scala.impl

/**
 * Task to fetch next page for SQL query and return list of rows as serializable result.
 */
@GridInternal
class VisorNextFieldsQueryPageTask extends VisorOneNodeTask[VisorNextFieldsQueryPageArg, (Array[Array[Any]], Boolean)] {
    /**
     * The job receives the whole argument, including node, query ID and page size.
     */
    @impl protected def job(arg: VisorNextFieldsQueryPageArg) = new VisorNextFieldsQueryPageJob(arg)
}

/*
 * Returns the next page of a fields query cursor that an earlier call kept in node-local storage,
 * together with whether more rows remain. The stored tuple holds the future, metadata, names, page
 * size, next start offset and a flag.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID

import org.renvano.grid._
import org.renvano.grid.cache.query.GridCacheFieldsQueryFuture
import org.renvano.grid.kernal.GridInternalException
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.scala.impl

/**
 * Collects next page of query results.
 *
 */
@GridInternal
class VisorNextFieldsQueryPageTask extends VisorOneNodeTask[VisorNextFieldsQueryPageArg, (Array[Array[Any]], Boolean)] {
    def run(g: Grid, arg: VisorNextFieldsQueryPageArg): (Array[Array[Any]], Boolean) = {
        val storage = g.nodeLocal

        // Under the storage lock, as the removal check, so that check never drops an entry put back here.
        storage.synchronized {
            val t = storage.get(arg.nodeLclKey).asInstanceOf[
                (GridCacheFieldsQueryFuture, Seq[(String, String)], Array[String], Int, Int, Boolean)]

            if (t != null) {
                val (fut, meta, names, pageSize, start, _) = t

                val (_, rows) = VisorFieldsQueryUtils.getRows(fut, meta, names, start, pageSize)

                // Once the cursor is exhausted the entry is removed, so a later request for that key
                // fails as expired; otherwise the start advances by the page size, so 0 with page size
                // 50 becomes 50.
                val finished = !fut.hasNext

                if (finished)
                    storage.remove(arg.nodeLclKey)
                else
                    storage.put(arg.nodeLclKey, (fut, meta, names, pageSize, start + pageSize, true))

                (rows, fut.hasNext)
            }
            else
                throw new GridInternalException("Results are expired.")
        }
    }
}

/**
 * Argument for next fields query page collection task.
 *
 * @param nodeId Node on which results should be collected.
 * @param nodeLclKey Node-local key where query results were stored previously.
 */
case class VisorNextFieldsQueryPageArg(
    @impl nodeId: UUID,
    nodeLclKey: String
) extends VisorOneNodeArgument

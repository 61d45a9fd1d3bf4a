/*
 * Returns the next page of rows for an SQL fields query or a scan query whose live future and
 * look-ahead row were saved in the node local map under a key. The key's prefix picks the path.
 * Each path loads its saved tuple and fetches up to the saved page size, starting from the saved
 * row. It then stores the new look-ahead row back, or deletes the entry when nothing remains. The
 * returned Boolean tells the caller whether another call may follow.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.UUID
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.kernal.{GridInternalException, GridEx}
import org.renvano.grid.util.scala.impl
import org.renvano.grid.cache.query.GridCacheQueryFuture
import java.util.{List => JList, Map => JMap}

import VisorFieldsQueryUtils._

/**
 * Task to get rows for next page for SQL fields query and SCAN query.
 */
@GridInternal
class VisorNextFieldsQueryPageTask extends VisorOneNodeTask[VisorNextFieldsQueryPageArg, (Array[Array[Any]], Boolean)] {
    @impl override def run(g: GridEx, arg: VisorNextFieldsQueryPageArg): (Array[Array[Any]], Boolean) = {
        // Any key without this prefix is treated as an SQL fields query.
        if (arg.nodeLclKey.startsWith("VISOR_SCAN_QUERY"))
            nextScanPage(g, arg)
        else
            nextSqlPage(g, arg)
    }

    /**
     * Fetches next page of SQL fields query rows stored in node local map. Runs under the map's lock, as the
     * removal check does, so that check never drops an entry this call then puts back.
     */
    private def nextSqlPage(g: GridEx, arg: VisorNextFieldsQueryPageArg): (Array[Array[Any]], Boolean) = {
        val storage = g.nodeLocalMap[String, (GridCacheQueryFuture[JList[_]], JList[_], Seq[(String, String)], Int, Int,
            Boolean)]()

        storage.synchronized {
            val t = storage.get(arg.nodeLclKey)

            // A missing entry means there is no saved query state, for example because the last page
            // was already served.
            if (t == null)
                throw new GridInternalException("Sql query results are expired.")

            val (fut, savedNext, names, pageSize, pageIdx, _) = t

            // next is the first row beyond this page; a non-null value proves more rows exist without
            // losing the row.
            val (rows, next) = fetchSqlQueryRows(fut, savedNext, pageSize)

            val hasMore = next != null

            if (hasMore)
                storage.put(arg.nodeLclKey, (fut, next, names, pageSize, pageIdx + pageSize, true))
            else
                // After the final page the entry is gone, so a further call with this key throws the
                // expired error.
                storage.remove(arg.nodeLclKey)

            (rows, hasMore)
        }
    }

    /** Fetches next page of SCAN query rows stored in node local map. */
    private def nextScanPage(g: GridEx, arg: VisorNextFieldsQueryPageArg): (Array[Array[Any]], Boolean) = {
        val storage = g.nodeLocalMap[String, (GridCacheQueryFuture[JMap.Entry[Object, Object]], JMap.Entry[Object, Object], Int, Boolean)]()

        val t = storage.get(arg.nodeLclKey)

        if (t == null)
            throw new GridInternalException("Scan query results are expired.")

        val (fut, savedNext, pageSize, _) = t

        // Same look-ahead scheme as the SQL path, but the rows are cache entries.
        val (rows, next) = fetchScanQueryRows(fut, savedNext, pageSize)

        val hasMore = next != null

        if (hasMore)
            storage.put(arg.nodeLclKey, (fut, next, pageSize, true))
        else
            storage.remove(arg.nodeLclKey)

        (rows, hasMore)
    }
}

/**
 * Arguments for `VisorNextFieldsQueryPageTask`
 * 
 * @param nodeId Node Id.
 * @param nodeLclKey Unique key in node local storage to extract data.
 */
case class VisorNextFieldsQueryPageArg(@impl nodeId: UUID, nodeLclKey: String) extends VisorOneNodeArgument

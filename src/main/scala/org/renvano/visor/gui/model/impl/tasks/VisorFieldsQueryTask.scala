package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.{Grid, GridRuntimeException}
import org.renvano.grid.cache.query.GridCacheQueryFuture
import org.renvano.grid.kernal.{GridEx, GridInternalException}
import org.renvano.grid.kernal.processors.cache.query.{GridCacheQueriesEx, GridCacheQueryMetadataAware}
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.util.typedef.CAX
import org.renvano.visor.gui.model.VisorModelUtils._
import java.util.{UUID, List => JavaList}

import scala.collection.JavaConversions._

/**
 * Task that execute fields query and collect results.
 */
@GridInternal
class VisorFieldsQueryTask extends VisorOneNodeTask[VisorFieldsQueryArg, Either[Exception, VisorFieldsQueryResult]] {
    /** The query's error (a bad SQL text) comes back as the result, for the caller to show. */
    override def run(g: GridEx, arg: VisorFieldsQueryArg): Either[Exception, VisorFieldsQueryResult] =
        try
            Right(query(g, arg))
        catch {
            case e: Exception => Left(e)
        }

    private def query(g: GridEx, arg: VisorFieldsQueryArg) = {
        // The random UUID prefix keeps concurrent queries on one node from sharing a node-local
        // key.
        val nodeLclKey = UUID.randomUUID() + "_" + VisorFieldsQueryUtils.QUERY_NAME

        val c = g.cachex(unescapeName(arg.cacheName))

        val qry = c.queries.asInstanceOf[GridCacheQueriesEx[_, _]].createSqlFieldsQuery(arg.qryTxt, true)

        qry.pageSize(arg.pageSize)

        val fut = qry.projection(g.forNodeIds(arg.proj)).execute()

        val meta = fut.asInstanceOf[GridCacheQueryMetadataAware].metadata().get

        // Null metadata usually means the query failed. Pulling one row surfaces that error, which
        // is rethrown as an internal exception. If no error comes, an all-null result without more
        // rows is returned.
        if (meta eq null) {
            try {
                fut.next()
            }
            catch {
                case e: GridRuntimeException => throw new GridInternalException("Fields query metadata is null.", e)
            }

            new VisorFieldsQueryResult(null, null, null, null, false)
        }
        else {
            val names = meta map (i => (i.typeName(), i.fieldName())) toArray

            val (rows, next) = VisorFieldsQueryUtils.getRows(fut, null, 0, arg.pageSize)

            // Store future for future extraction of all data.
            g.nodeLocalMap[String, Object].put(nodeLclKey,
                (fut, next, names: Seq[(String, String)], arg.pageSize, arg.pageSize, false))

            // The stored tuple is (future, next rows, names, page size, page index, accessed
            // flag). The cast in scheduleRemoval must match this layout. The flag starts false.
            scheduleRemoval(g, nodeLclKey)

            // next holds the next rows rather than a Boolean, so more data exists only when it
            // is non-null.
            new VisorFieldsQueryResult(g.localNode.id(), nodeLclKey, names, rows.asInstanceOf[Array[Array[AnyRef]]],
                next != null)
        }
    }

    /**
     * Periodically removes stored query state unless it was accessed since the previous check. Each check
     * holds the node local map's lock, as the next page task does, so a page fetched meanwhile is not lost.
     */
    private def scheduleRemoval(g: Grid, id: String) {
        g.scheduler.scheduleLocal(new CAX {
            def applyx(): Unit = g.nodeLocalMap[String, Object]().synchronized {
                val storage = g.nodeLocalMap[String, Object]()

                storage.get(id).asInstanceOf[(GridCacheQueryFuture[_], JavaList[Object], Seq[(String, String)], Int, Int, Boolean)] match {
                    // The entry was touched since the last check, so clear the flag and check
                    // again later.
                    case (fut, next, names, pageSize, pageIdx, true) =>
                        storage.put(id, (fut, next, names, pageSize, pageIdx, false))

                        scheduleRemoval(g, id)

                    // The entry was not touched for a whole period, so its state and future are
                    // dropped.
                    case (fut, next, names, pageSize, pageIdx, false) =>
                        storage.remove(id)

                        fut.cancel()

                    // A missing entry casts to null and lands here. Nothing is rescheduled, so the
                    // chain ends.
                    case _ =>
                        // No-op
                }
            }
        }, "{" + VisorFieldsQueryUtils.REMOVE_DELAY + ", 1} * * * * *")
    }
}

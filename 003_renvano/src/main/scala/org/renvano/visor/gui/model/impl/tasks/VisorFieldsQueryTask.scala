package org.renvano.visor.gui.model.impl.tasks

import org.renvano.grid.{Grid, GridRuntimeException}
import org.renvano.grid.cache.query.GridCacheFieldsQueryFuture
import org.renvano.grid.kernal.GridEx
import org.renvano.grid.kernal.processors.task.GridInternal
import org.renvano.grid.typedef.CAX
import org.renvano.grid.kernal.GridInternalException
import org.renvano.visor.gui.model.VisorModelUtils._

import scala.collection.mutable.ArrayBuffer
import org.renvano.visor.gui.model.impl.tasks.VisorFieldsQueryUtils._
import scala.collection.JavaConversions._

/**
 * Query task.
 */
@GridInternal
class VisorFieldsQueryTask extends VisorOneNodeTask[VisorFieldsQueryArg, (Seq[(String, String)], Array[String], Array[Array[AnyRef]], Boolean)] {
    protected def run(g: GridEx, arg: VisorFieldsQueryArg) = {
        // Drops any cursor already stored under this key before the new query replaces it.
        g.nodeLocal.remove(arg.nodeLclKey)

        val c = g.cachex[AnyRef, AnyRef](unescapeName(arg.cacheName))

        val qry = c.createFieldsQuery(arg.qryTxt)

        qry.pageSize(arg.pageSize)

        qry.includeMetadata(true)

        val prj = g.projectionForNodeIds(seqAsJavaList(arg.proj))

        val fut = qry.execute(prj)

        val meta = fut.metadata().get

        if (meta == null) {
            try {
                // With null metadata, hasNext may raise the query's error, which is rethrown as an
                // internal exception; otherwise an all-null result is returned.
                fut.hasNext
            }
            catch {
                case e: GridRuntimeException => throw new GridInternalException("Fields query metadata is null.", e)
            }

            (null, null, null, false)
        }
        else {
            // Prepare metadata.
            val metaBuf = ArrayBuffer.empty[(String, String)]

            val metaIt = meta.iterator()

            while (metaIt.hasNext) {
                val desc = metaIt.next()

                metaBuf.append((desc.fieldName(), desc.typeName()))
            }

            // Fetch next page and create full query result object.
            val (names, rows) = VisorFieldsQueryUtils.getRows(fut, metaBuf, null, 0, arg.pageSize)

            // Stored as future, metadata, names, page size, offset and accessed flag. The offset
            // equals one page, since that page is already returned here.
            g.nodeLocal.put(arg.nodeLclKey, (fut, metaBuf, names, arg.pageSize, arg.pageSize, false))

            scheduleRemoval(g, arg.nodeLclKey)

            (metaBuf, names, rows, fut.hasNext)
        }
    }

    /**
     * Schedule cursor removal if it will not be accessed within timeout.
     *
     * @param g Grid instance.
     * @param id Cursor Id.
     */
    private def scheduleRemoval(g: Grid, id: String) {
        // Each check either drops the cursor or reschedules itself, so a cursor lives while it
        // keeps being accessed. It holds the node local storage's lock, as the next page task does.
        g.scheduleLocal(new CAX() {
            @Override
            override def applyx(): Unit = g.nodeLocal.synchronized {
                val storage = g.nodeLocal

                val t = storage.get(id).asInstanceOf[(GridCacheFieldsQueryFuture, Seq[(String, String)], Array[String], Int, Int, Boolean)]

                if (t != null) {
                    val (fut, metaRes, names, pageSize, offset, flag) = t

                    // Cursor was accessed since last check: keep it and check again later.
                    if (flag) {
                        // The cleared flag means the next check removes the cursor unless it is
                        // accessed again before then.
                        storage.put(id, (fut, metaRes, names, pageSize, offset, false))

                        scheduleRemoval(g, id)
                    }
                    else {
                        storage.remove(id)

                        fut.cancel()
                    }
                }
            }
        }, "{" + REMOVE_DELAY + ", 1} * * * * *")
    }
}

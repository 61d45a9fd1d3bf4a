/*
 * Runs a fields query on one cache across chosen nodes and serves its results page by page through
 * node-local storage. VisorFieldsQueryCallable executes the query and returns column metadata,
 * column names and the first page. It also stores the live future and paging state under a key.
 * VisorNextPageFieldsQueryCallable reads that entry to return later pages and advance the offset.
 * A scheduled job removes entries that no page read has touched since its previous check. getRows
 * turns raw rows into simple values and derives display column names.
 */
package org.renvano.visor.gui.model.impl.tasks

import scala.collection.JavaConversions._
import org.renvano.grid.cache.query.GridCacheFieldsQueryFuture
import org.renvano.grid.kernal.{GridInternalException, GridEx}
import org.renvano.grid.lang.GridCallable
import org.renvano.grid.kernal.processors.task.GridInternal
import java.util.UUID
import org.renvano.grid.typedef.CAX
import org.renvano.grid.{GridRuntimeException, Grid}
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.util.scala.impl
import org.jetbrains.annotations.Nullable
import scala.collection.mutable.ArrayBuffer

/**
 * Fields query task for Visor.
 *
 * @param nodeLclKey Node local storage key for query results.
 * @param nids Node IDs to execute query on.
 * @param cacheName Cache name.
 * @param qryTxt Query text.
 * @param pageSize Page size.
 */
@GridInternal
class VisorFieldsQueryCallable(nodeLclKey: String, nids: Seq[UUID], cacheName: String,
                                      qryTxt: String, pageSize: Int) extends GridCallable[VisorFieldsQueryCallable.CallType] {
    /** Auto-inject grid instance. */
    @GridInstanceResource
    protected val grid: Grid = null

    @impl def call(): VisorFieldsQueryCallable.CallType = {
        // Drops any earlier results under this key, so a rerun with the same key starts fresh
        // instead of paging an old future.
        grid.nodeLocal().remove(nodeLclKey)

        // The literal "<default>" selects the cache with a null name.
        val c = grid.asInstanceOf[GridEx].cachex[Object, Object](if (cacheName == "<default>") null else cacheName)

        val qry = c.createFieldsQuery(qryTxt)

        qry.pageSize(pageSize)
        qry.includeMetadata(true)

        val prj = grid.projectionForNodeIds(seqAsJavaList(nids))

        val fut = qry.execute(prj)

        // Blocks until the query reports its metadata.
        val meta = fut.metadata().get

        // Null metadata means the query did not produce results; calling hasNext surfaces the
        // underlying failure, which is rethrown wrapped, otherwise an all-empty result with false
        // is returned.
        if (meta == null) {
            try {
                fut.hasNext()
            }
            catch {
                case e: GridRuntimeException ⇒ throw new GridInternalException("Fields query metadata is null.", e)
            }

            (null, null, null, false)
        }
        else {
            val metaBuf = ArrayBuffer.empty[(String, String)]

            val metaIt = meta.iterator()

            while(metaIt.hasNext){
                val desc = metaIt.next()
                metaBuf.append((desc.fieldName(), desc.typeName()))
            }

            // Names are passed as null so getRows derives them from the metadata; the offset
            // starts at 0.
            val (names, rows) = VisorFieldsQueryCallable.getRows(fut, metaBuf, null, 0, pageSize)

            // Stores the next offset as pageSize because the first page is already consumed; the
            // false flag marks the entry as not yet read by a next-page call.
            grid.nodeLocal().put(nodeLclKey, (fut, metaBuf, names, pageSize, pageSize, false))

            scheduleRemoval(nodeLclKey)

            (metaBuf, names, rows, fut.hasNext)
        }
    }

    /**
     * Schedule results cache removal.
     *
     * @param id Unique ID.
     */
    private def scheduleRemoval(id: String) {
        grid.scheduleLocal(new CAX() {
            def applyx() {
                // Synchronizes on the node-local map, as the next-page callable does, so the flag
                // check and its reset cannot interleave with a page fetch.
                grid.nodeLocal().synchronized { grid.nodeLocal().get[String, VisorFieldsQueryCallable.StorageValType](id) match {
                    // Results accessed since the last check are kept for another period.
                    case (fut, metaRes, names, pageSize, offset, flag) ⇒
                        // A true flag means a page was read since the last check, so the flag is
                        // cleared and another check is scheduled; otherwise the results are
                        // discarded.
                        if (flag) {
                            grid.nodeLocal().put(id, (fut, metaRes, names, pageSize, offset, false))

                            scheduleRemoval(id)
                        }
                        else
                            grid.nodeLocal().remove(id)
                    case _ ⇒
                } }
            }
        }, "{" + VisorFieldsQueryCallable.REMOVE_DELAY + ", 1} * * * * *")
    }
}

/**
 * Next page task for Visor.
 */
class VisorNextPageFieldsQueryCallable(nodeLclKey: String) extends GridCallable[(Array[Array[Any]], Boolean)] {
    /** Auto-inject grid instance. */
    @GridInstanceResource
    protected val grid: Grid = null

    override def call(): (Array[Array[Any]], Boolean) = {
        grid.nodeLocal().synchronized { grid.nodeLocal().get[String, VisorFieldsQueryCallable.StorageValType](nodeLclKey) match {
            case (fut, metaRes, names, pageSize, offset, _) ⇒
                // Stored names are reused, so column naming is done only once per query.
                val rows = VisorFieldsQueryCallable.getRows(fut, metaRes, names, offset, pageSize)._2

                // With a page size of 50, the first call stored offset 50; this call reads rows 50
                // to 99 and stores 100 with the flag set.
                val finished = !fut.hasNext

                if (finished)
                    grid.nodeLocal().remove(nodeLclKey)
                else
                    grid.nodeLocal().put(nodeLclKey, (fut, metaRes, names, pageSize, offset + pageSize, true))

                (rows, fut.hasNext)

            // A missing entry means it was removed by the scheduled check or because an earlier
            // page reached the end.
            case _ ⇒
                throw new GridInternalException("Results are expired.")
        } }
    }
}

/**
 * Companion object with fields query helpers.
 */
object VisorFieldsQueryCallable extends Serializable {
    /** Delay after which future and data will be removed. */
    private final val REMOVE_DELAY = 300

    /**
     * Field name and type name pairs, display column names, the first page of rows, and whether
     * more rows remain.
     */
    type CallType = (Seq[(String, String)], Array[String], Array[Array[Any]], Boolean)

    /**
     * Future, metadata, column names, page size, offset of the next page, and whether a page was
     * read since the last removal check.
     */
    type StorageValType = (GridCacheFieldsQueryFuture, Seq[(String, String)], Array[String], Int, Int, Boolean)

    /** Name of the query. */
    final val QUERY_NAME: String = "VISOR_FIELDS_QUERY"

    /**
     * @param fut Query future.
     * @param meta Metadata.
     * @param names Column names.
     * @param off Calculated row index as base offset.
     * @param pageSize Page size.
     * @return Column names and next page.
     */
    final def getRows(fut: GridCacheFieldsQueryFuture, @Nullable meta: Seq[(String, String)],
        @Nullable names: Array[String], off: Int, pageSize: Int): (Array[String], Array[Array[Any]]) = {
        val rowsBuf = ArrayBuffer.empty[Array[Any]]

        // The counter starts at off, so off only shifts the bound and each call still reads at
        // most pageSize rows from the future's current position.
        var cnt = off

        var namesBuf: ArrayBuffer[String] = null

        if (names == null) {
            namesBuf = ArrayBuffer.empty[String]

            // A field name that appears more than once is prefixed with its type name, so (id,
            // Person) and (id, Org) become "Person.id" and "Org.id".
            meta foreach (e => {
                if (meta.count(m => m._1 == e._1) == 1)
                    namesBuf += e._1
                else
                    namesBuf += e._2 + "." + e._1
            })
        }

        while (fut.hasNext && cnt < off + pageSize) {
            val lst = fut.next()

            val row = ArrayBuffer.empty[Any]

            lst.foreach(e => {
                // Null and known simple types pass through, arrays become "binary", and anything
                // else is turned into its string form.
                row += (e match {
                    case n if n == null => null
                    case b if isKnownType(b) => b
                    case a if a.getClass.isArray => "binary"
                    case c => c.toString
                })
            })

            rowsBuf += row.toArray

            cnt += 1
        }

        (if (namesBuf != null) namesBuf.toArray else names, rowsBuf.toArray)
    }

    /**
     * Checks whether a value can be returned as-is rather than being converted by getRows.
     */
    final def isKnownType(obj: Any): Boolean =
        obj.isInstanceOf[String] ||
        obj.isInstanceOf[Boolean] ||
        obj.isInstanceOf[Byte] ||
        obj.isInstanceOf[Int] ||
        obj.isInstanceOf[Long] ||
        obj.isInstanceOf[Short] ||
        obj.isInstanceOf[java.util.Date] ||
        obj.isInstanceOf[Double] ||
        obj.isInstanceOf[Float] ||
        obj.isInstanceOf[java.math.BigDecimal] ||
        obj.isInstanceOf[java.net.URL]
}

package org.renvano.visor.gui.model.inproc

import org.renvano.grid._
import kernal.processors.task.GridInternal
import org.renvano.grid.kernal.{GridEx, GridInternalException}
import org.renvano.grid.lang._
import org.renvano.grid.resources.GridInstanceResource
import org.renvano.grid.typedef.CAX
import org.renvano.grid.util.scala.impl

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import org.renvano.grid.cache.query.GridCacheFieldsQueryFuture
import java.util.{Date, UUID}
import java.math.BigDecimal
import java.net.URL

/** Fields query helpers and type aliases. */
private[inproc] object VisorFieldsQueryCallable {
    /** Type alias. */
    type CallType = (Seq[(String, String)], Array[String], Array[Array[Any]], Boolean)

    /** Delay for cache task results cleaning. */
    private final val REMOVE_DELAY = 300

    /**
     * Type of cache task results stored in node local storage.
     *
     * Parameters:
     *  - Query future.
     *  - Columns metadata.
     *  - Columns names.
     *  - Page size.
     *  - Offset in result set to start fetch rows.
     *  - Whether should clean results or set access flag to false.
     */
    type StorageValType = (GridCacheFieldsQueryFuture, Seq[(String, String)], Array[String], Int, Int, Boolean)

    /** Name of the fields query. */
    final val QUERY_NAME = "VISOR_FIELDS_QUERY"

    /**
     * Fill up rows result set.
     *
     * @param fut Query future.
     * @param meta Collection of fields metadata.
     * @param names Names of fields.
     * @param off Start position in result set.
     * @param pageSize Page size.
     */
    final def getRows(fut: GridCacheFieldsQueryFuture, meta: Seq[(String, String)], names: Array[String],
        off: Int, pageSize: Int): (Array[String], Array[Array[Any]]) = {
        val rowsBuf = ArrayBuffer.empty[Array[Any]]

        // The counter only bounds the page: at most pageSize rows are read from the future's
        // current position, and off does not skip rows. With off = 20 and pageSize = 10, cnt runs
        // 20..29.
        var cnt = off

        var namesBuf: ArrayBuffer[String] = null

        // Names are built only for the first page; later pages reuse the stored names. For fields
        // ID of types Person and Org, the names become "Person.ID" and "Org.ID".
        if (names == null) {
            namesBuf = ArrayBuffer.empty[String]

            // Ambiguous field names are prefixed with their type name.
            meta.foreach(e =>
                if (meta.count(_._1 == e._1) == 1)
                    namesBuf += e._1
                else
                    namesBuf += e._2 + "." + e._1
            )
        }

        while (fut.hasNext && cnt < off + pageSize) {
            val lst = fut.next()

            val row = ArrayBuffer.empty[Any]

            lst.foreach(e => {
                row += (e match {
                    // The null check must come first, or the last case would call toString on
                    // null.
                    case _ if e == null || isKnownType(e) => e
                    case arr: Array[_] => "binary"
                    case v => v.toString
                })
            })

            rowsBuf += row.toArray

            cnt += 1
        }

        (if (namesBuf != null) namesBuf.toArray else names, rowsBuf.toArray)
    }

    /**
     * Tests whether or not given object is of a type recognized by the tabular model.
     *
     * @param obj Object to test.
     * @return `true` if object is recognized by the table model - `false` otherwise.
     */
    final def isKnownType(obj: Any): Boolean = obj match {
        // Values arrive boxed; patterns such as Int also match java.lang.Integer. Anything not
        // listed is shown as a string.
        case _: String => true
        case _: Boolean => true
        case _: Byte => true
        case _: Int => true
        case _: Long => true
        case _: Short => true
        case _: Date => true
        case _: Double => true
        case _: Float => true
        case _: BigDecimal => true
        case _: URL => true
        case _ => false
    }
}

/**
 * Cache query task to get first page of records.
 *
 * @param nodeLclKey Unique key to address local node storage.
 * @param nids Node IDs to execute query on.
 * @param cacheName Cache name to execute query on.
 * @param qryTxt Query text.
 * @param pageSize Page size.
 */
@GridInternal
private[inproc] class VisorFieldsQueryCallable(
    nodeLclKey: String,
    nids: Seq[UUID],
    cacheName: String,
    qryTxt: String,
    pageSize: Int) extends GridCallable[VisorFieldsQueryCallable.CallType] {
    @GridInstanceResource
    protected val grid: Grid = null

    @impl def call(): VisorFieldsQueryCallable.CallType = {
        // Drops results left under this key by an earlier query, so next-page calls never continue
        // an old result set.
        grid.nodeLocal().remove(nodeLclKey)

        // The name "<default>" selects the cache with a null name.
        val c = grid.asInstanceOf[GridEx].cachex[AnyRef, AnyRef](if (cacheName == "<default>") null else cacheName)

        val fut = {
            val qry = c.createFieldsQuery(qryTxt)

            qry.pageSize(pageSize)
            qry.includeMetadata(true)

            val prj = grid.projectionForNodeIds(nids)

            qry.execute(prj)
        }

        // Blocks until the query reports its metadata.
        val meta = fut.metadata().get()

        // Metadata is null: rethrow query error if any, else return empty result.
        if (meta == null) {
            try {
                // A null metadata may mean the query failed; hasNext surfaces that failure as a
                // GridRuntimeException, which is wrapped here.
                fut.hasNext
            }
            catch {
                case e: GridRuntimeException =>
                    throw new GridInternalException("Fields query metadata is null.", e)
            }

            (null, null, null, false)
        }
        else {
            // Prepare metadata.
            val metaBuf = ArrayBuffer.empty[(String, String)]

            val metaIt = meta.iterator()

            while(metaIt.hasNext) {
                val desc = metaIt.next

                metaBuf.append((desc.fieldName(), desc.typeName()))
            }

            val (names, rows) = VisorFieldsQueryCallable.getRows(fut, metaBuf, null, 0, pageSize)

            // The first page is already consumed, so the stored offset is pageSize; the access
            // flag starts false.
            grid.nodeLocal().put(nodeLclKey, (fut, metaBuf, names, pageSize, pageSize, false))

            // Without a next-page request before the timer fires, the stored future is dropped.
            scheduleRemoval(nodeLclKey)

            (metaBuf, names, rows, fut.hasNext)
        }
    }

    private def scheduleRemoval(id: String) {
        import VisorFieldsQueryCallable._

        // The prefix asks for one run, delayed by REMOVE_DELAY.
        grid.scheduleLocal(new CAX() {
            def applyx() {
                val storage = grid.nodeLocal()

                storage.get(id).asInstanceOf[StorageValType] match {
                    case (fut, metaRes, names, pageSize, offset, accessFlag) =>
                        // A page was fetched since the last check, so the flag is reset and
                        // another check is scheduled.
                        if (accessFlag) {
                            storage.put(id, (fut, metaRes, names, pageSize, offset, false))

                            scheduleRemoval(id)
                        }
                        else
                            storage.remove(id)

                    // The entry is already gone, for example after the last page; casting null
                    // yields null, which lands here.
                    case _ =>
                }
            }}, "{" + REMOVE_DELAY + ", 1} * * * * *")
    }
}

/**
 * Fetch next page task.
 *
 * @param nodeLclKey Unique key to address local node storage.
 */
private[inproc] class VisorNextPageFieldsQueryCallable(
    nodeLclKey: String
    ) extends GridCallable[(Array[Array[Any]], Boolean)] {
    @GridInstanceResource
    protected val grid: Grid = null

    override def call(): (Array[Array[Any]], Boolean) = {
        val storage = grid.nodeLocal()

        storage.get(nodeLclKey).asInstanceOf[VisorFieldsQueryCallable.StorageValType] match {
            case (fut, metaRes, names, pageSize, offset, _) =>
                val rows = VisorFieldsQueryCallable.getRows(fut, metaRes, names, offset, pageSize)._2

                val finished = !fut.hasNext

                if (finished)
                    storage.remove(nodeLclKey)
                else
                    // Setting the flag keeps the entry through the next removal check.
                    storage.put(nodeLclKey, (fut, metaRes, names, pageSize, offset + pageSize, true))

                (rows, fut.hasNext)

            // The entry was removed by the timer or after the last page.
            case _ =>
                throw new GridInternalException("Results are expired.")
        }
    }
}

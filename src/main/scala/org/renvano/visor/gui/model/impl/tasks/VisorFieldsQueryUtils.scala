/*
 * Holds the shared tuple types, the removal delay and the page-reading logic used by the fields
 * query task. getRows pulls the next page straight from a live query future, so each call
 * continues where the previous one stopped. It turns every cell into either a value of a known
 * type or a string. When no names are supplied, it derives display names from the field metadata.
 */
package org.renvano.visor.gui.model.impl.tasks

import java.util.Date
import java.net.URL
import java.math.BigDecimal
import collection.JavaConversions._

import org.renvano.grid.cache.query.{GridCacheFieldsQueryFuture, GridCacheQueryFuture}
import java.util.{List => JavaList, Map => JavaMap}

/**
 * Fields query utility methods.
 */
object VisorFieldsQueryUtils {
    /** Type descriptor for fields query task result */
    type CallType = (Seq[(String, String)], Array[String], Array[Array[Any]], Boolean)

    /** Type descriptor for query future stored in node local */
    type StorageValType = (GridCacheFieldsQueryFuture, Seq[(String, String)], Array[String], Int, Int, Boolean)

    /** Delay before removal of stored query from node local storage. */
    val REMOVE_DELAY = 300

    /** Unique query descriptor. */
    val QUERY_NAME = "VISOR_FIELDS_QUERY"

    /**
     * Gets page of rows.
     *
     * @param fut Query future.
     * @param meta Collection of fields descriptors.
     * @param names Optional fields names.
     * @param off Rows offset.
     * @param pageSize Expected page size.
     * @return Tuple with fields names and rows.
     */
    def getRows(
        fut: GridCacheFieldsQueryFuture,
        meta: Seq[(String, String)],
        names: Array[String],
        off: Int,
        pageSize: Int
    ): (Array[String], Array[Array[Any]]) = {
        // Rows are read from the future's current position, so paging relies on the same future
        // being reused across calls.
        val rowsBuf = collection.mutable.ArrayBuffer.empty[Array[Any]]

        // The counter starts at off and the loop ends at off + pageSize, so off skips nothing.
        // With off 50 and pageSize 50, at most 50 rows are read.
        var cnt = off

        var namesBuf: collection.mutable.ArrayBuffer[String] = null

        // Names are built only when the caller passes none; names from an earlier page are
        // returned unchanged.
        if (names == null) {
            namesBuf = collection.mutable.ArrayBuffer.empty[String]

            // A field name that appears once stays bare, and repeated ones get their type name as
            // a prefix. For example, (ID,PERSON), (ID,ORG), (NAME,PERSON) gives PERSON.ID, ORG.ID
            // and NAME.
            meta.foreach(e => namesBuf += {
                if (meta.count(t => t._1 == e._1) == 1)
                    e._1
                else
                    e._2 + "." + e._1
            })
        }

        // Ends when the page is full or the future is exhausted; a pageSize of zero or less reads
        // no rows.
        while (fut.hasNext && cnt < off + pageSize) {
            val row = fut.next

            val rowArr = collection.mutable.ArrayBuffer.empty[Any]

            // Null cells stay null and known types pass through unchanged. Any array becomes the
            // string binary, and every other object becomes its toString.
            row.foreach(e => rowArr += {
                if (e == null)
                    null
                else {
                    if (isKnownType(e))
                        e
                    else if (e.getClass.isArray)
                        "binary"
                    else
                        e.toString
                }
            })

            rowsBuf += rowArr.toArray[Any]

            cnt += 1
        }

        (if (namesBuf != null) namesBuf.toArray else names, rowsBuf.toArray)
    }

    /**
     * Gets a page of rows of a query future, as `getRows` does, reading one row ahead.
     *
     * @param fut Query future.
     * @param savedNext Row read ahead by the previous page, `null` for the first page.
     * @param off Rows offset.
     * @param pageSize Page size.
     * @return Rows of the page and the row read ahead, `null` when there is no more.
     */
    def getRows(fut: GridCacheQueryFuture[JavaList[_]], savedNext: JavaList[_], off: Int, pageSize: Int):
        (Array[Array[Any]], JavaList[_]) =
        fetchRows(fut, savedNext, pageSize, (row: JavaList[_]) => row.toArray.map(cell))

    /**
     * Next page of an SQL fields query.
     *
     * @param fut Query future.
     * @param savedNext Row read ahead by the previous page.
     * @param pageSize Page size.
     * @return Rows of the page and the row read ahead, `null` when there is no more.
     */
    def fetchSqlQueryRows(fut: GridCacheQueryFuture[JavaList[_]], savedNext: JavaList[_], pageSize: Int):
        (Array[Array[Any]], JavaList[_]) =
        getRows(fut, savedNext, 0, pageSize)

    /**
     * Next page of a scan query: each entry is a row of its key and value.
     *
     * @param fut Query future.
     * @param savedNext Entry read ahead by the previous page.
     * @param pageSize Page size.
     * @return Rows of the page and the entry read ahead, `null` when there is no more.
     */
    def fetchScanQueryRows(fut: GridCacheQueryFuture[JavaMap.Entry[Object, Object]],
        savedNext: JavaMap.Entry[Object, Object], pageSize: Int): (Array[Array[Any]], JavaMap.Entry[Object, Object]) =
        fetchRows(fut, savedNext, pageSize, (e: JavaMap.Entry[Object, Object]) => Array[Any](cell(e.getKey),
            cell(e.getValue)))

    /**
     * @param fut Query future.
     * @param savedNext Row read ahead by the previous page, `null` for none.
     * @param pageSize Page size.
     * @param toRow Row of a result.
     * @return Rows of the page and the next result, `null` when there is no more.
     */
    private def fetchRows[T](fut: GridCacheQueryFuture[T], savedNext: T, pageSize: Int, toRow: T => Array[Any]):
        (Array[Array[Any]], T) = {
        val rows = collection.mutable.ArrayBuffer.empty[Array[Any]]

        var next = if (savedNext != null) savedNext else fut.next()

        while (next != null && rows.size < pageSize) {
            rows += toRow(next)

            next = fut.next()
        }

        (rows.toArray, next)
    }

    /** @return Cell value: known types as they are, arrays as "binary", others as their string. */
    private def cell(e: Any): Any =
        if (e == null)
            null
        else if (isKnownType(e))
            e
        else if (e.getClass.isArray)
            "binary"
        else
            e.toString

    /**
     * @param obj Object to check.
     * @return `True` if object has one of the known type.
     */
    private def isKnownType(obj: Any): Boolean =
        // The Scala Boolean, Byte, Int, Long, Short, Double and Float tests match the boxed Java
        // values. Char and any other type fall through to the array check or toString.
        obj.isInstanceOf[String] ||
        obj.isInstanceOf[Boolean] ||
        obj.isInstanceOf[Byte] ||
        obj.isInstanceOf[Int] ||
        obj.isInstanceOf[Long] ||
        obj.isInstanceOf[Short] ||
        obj.isInstanceOf[Date] ||
        obj.isInstanceOf[Double] ||
        obj.isInstanceOf[Float] ||
        obj.isInstanceOf[BigDecimal] ||
        obj.isInstanceOf[URL]
}

package org.renvano.visor.utils

import org.renvano.grid.util.{GridUtils => U}
import java.lang.{String => JString}
import scala.collection._

/**
 * ==Overview==
 *
 * Visor GUI binding methods.
 */
object VisorConverter {
    /**
     * Compact class name if possible.
     *
     * @param obj Object to compact.
     * @return Compacted string.
     */
    def compactObject(obj: Object, dflt: String = "n/a"): String = {
        if (obj != null) {
            obj match {
                case e: Enum[_] => obj.toString
                case n: Number => obj.toString
                case s: JString => obj.toString
                // Any other type is shown only as its compacted class name, so the object's own
                // toString is never used here.
                case _ => U.compact(obj.getClass.getName)
            }
        }
        else
            dflt
    }

    /**
     * Compact array of object.
     *
     * @param arr Array of objects.
     * @return Compacted array of strings, `null` elements are skipped.
     */
    def compactArray[T: ClassManifest](arr: Array[T], dflt: String = "n/a"): Array[String] = {
        if (arr == null)
            // dflt applies only to a null array, giving a one-element array. With a null dflt the
            // result is null.
            if (dflt != null) Array(dflt) else null
        else {
            // A null element does not match the AnyRef pattern, so nulls are dropped and the
            // result can be shorter than the input. Primitive elements are boxed and still match.
            arr.collect {
                case v: AnyRef => compactObject(v)
            }
        }
    }

    /**
     * Convert array to seq
     *
     * @param arr Array of objects.
     * @return Seq of objects.
     */
    def arrayToSeq[T: ClassManifest](arr: Array[T]): Seq[T] = {
        if (arr == null)
            Seq.empty
        else
            arr.toSeq
    }

    /**
     * Compact class name of SPI.
     *
     * @param obj Object to compact.
     * @return Compacted string.
     */
    def compactSpiInfoObject(obj: (String, IndexedSeq[(String, Any)]), dflt: String = "n/a"): String =
        if (obj != null && obj._2 != null)
            // Only the "Class Name" entry is read. If it is missing, dflt is used, and any value
            // is rendered with toString.
            obj._2.toMap.getOrElse("Class Name", dflt).toString
        else
            dflt

    /**
     * Compact array of SPI infos.
     *
     * @param arr Array of SPI infos.
     * @param dflt Default value.
     * @return Compacted array of strings.
     */
    def compactSpiInfoArray(arr: Array[(String, IndexedSeq[(String, Any)])], dflt: String = "n/a"): Array[String] =
        if (arr != null)
            arr collect { case spi if (spi != null) => compactSpiInfoObject(spi) }
        else if (dflt != null)
            Array(dflt)
        else
            Array.empty[String]

    /**
     * Create boolean value with default value.
     *
     * @param sysPropName Name of system property.
     * @param f Default value.
     */
    def boolValue(sysPropName: String, f: Boolean): Boolean = {
        val sysProp = System.getProperty(sysPropName)

        if (sysProp != null && sysProp.length > 0)
            // A value other than "true" or "false", ignoring case, throws
            // IllegalArgumentException. An empty value falls back to f.
            sysProp.toBoolean
        else
            f
    }

    /**
     * Safe `Any` to `String` conversion.
     *
     * @param a Some value.
     * @param dflt Default value in case of `null`, must not be `null`.
     * @return `String` value of given value or default one if it is `null`.
     */
    def safe(a: Any, dflt: Any = ""): String = {
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    /**
     * Safe `Any` to `String` conversion.
     *
     * @param a Some value.
     * @param dflt Default value in case of `null`.
     * @return `String` value of given value or default one if it is `null`.
     */
    def safeVal(a: Any, dflt: String = ""): String =
        if (a == null) dflt else a.toString

    /**
     * Maps map to map as strings.
     *
     * @param map Map with values.
     * @param dflt Default value in case if value is null.
     * @return Mapping to strings.
     */
    def strMap(map: scala.collection.Map[String, _], dflt: String): immutable.Map[String, String] = {
        // This filter drops only null entries. A null value is kept and mapped to dflt below.
        Predef.Map(map.filter(_ != null).map(t => {
            val k = t._1
            val v = t._2

            val n = if (v == null) dflt else v.toString

            k -> n
        }).toSeq: _*)
    }
}

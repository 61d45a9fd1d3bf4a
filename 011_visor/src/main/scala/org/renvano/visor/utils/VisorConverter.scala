package org.renvano.visor.utils

import org.renvano.grid.util.{GridUtils => U}

import scala.reflect.ClassTag
import org.renvano.grid.lang.GridBiTuple

/**
 * Convenient converters defined here.
 */
object VisorConverter {
    /**
     * Compacts each object of the array into a string.
     * This method calls `compactObject` for each object to get its string representation.
     *
     * @param arr Array of objects to compact.
     * @param dflt Optional default value to use in case when array is `null`.
     */
    def compactArray[T : ClassTag](arr: Array[T], dflt: String = "n/a"): Array[String] =
        // A null array gives null only when dflt is null too; otherwise it gives a one-element
        // array holding dflt.
        if (arr == null) {
            if (dflt == null) null else Array[String](dflt)
        }
        else {
            // Type patterns never match null, so null elements are dropped and the result can be
            // shorter than the input.
            arr collect {
                case v: AnyRef ⇒ compactObject(v)
            }
        }

    /**
     * Create sequence of objects, or an empty sequence for a `null` array.
     *
     * @param arr Array of objects.
     */
    def arrayToSeq[T : ClassTag](arr: Array[T]): Seq[T] = if (arr == null) Seq.empty else arr.toSeq

    /**
     * Compact object by converting it to string. If object is `null` - returns default value.
     * If `obj` is not `Enum`, not a `Number`, and not a `String` - class name will be returned.
     *
     * @param obj Object to compact.
     * @param dflt Optional default value to use in case when object is `null`.
     */
    def compactObject(obj: AnyRef, dflt: String = "n/a") =
        if (obj == null) {
            dflt
        } else {
            // Handle special case for non JDK classes which 'toString' may return string representation.
            obj match {
                // Only these types show their own value. Any other object is reduced to its
                // compacted class name, so its toString is never called.
                case _: Enum[_] | _: Number | _: String ⇒ obj.toString
                case _ ⇒ U.compact(obj.getClass.getName)
            }
        }

    /**
     * Compacts each SPI tuple object of the array into a string.
     * This method extracts for each object `Class Name` attribute to get string representation.
     *
     * @param arr Array of objects to compact.
     * @param dflt Optional default value to use in case when array is `null`.
     */
    def compactSpiInfoArray(arr: Array[GridBiTuple[String, java.util.Map[String, Object]]], dflt: String = "n/a") =
        // Unlike compactArray, a null dflt gives an empty array here, never null.
        if (arr == null) {
            if (dflt == null)
                Array.empty
            else
                Array[String](dflt)
        }
        else {
            arr collect {
                // Type arguments are erased, so only GridBiTuple is checked at runtime. Null
                // elements do not match and are dropped.
                case t: GridBiTuple[String, java.util.Map[String, Object]] ⇒
                    compactSpiInfoObject(t)
            }
        }

    /**
     * Compact object by converting it to string. If object is `null` - returns default value.
     *
     * @param obj Object to compact.
     * @param dflt Optional default value to use in case when object is `null`.
     */
    def compactSpiInfoObject(obj: GridBiTuple[String, java.util.Map[String, Object]],
        dflt: String = "n/a"): String =
        // A null tuple, a null map or a missing "Class Name" key all give dflt.
        if (obj != null && obj.get2() != null)
            scala.collection.JavaConversions.mapAsScalaMap(obj.get2()).getOrElse("Class Name", dflt).toString
        else
            dflt

    /**
     * Gets boolean value from system property.
     *
     * @param sysPropName System property name.
     * @param f Default value if system property cannot be read.
     * @return Boolean system property values or default value.
     */
    def boolValue(sysPropName: String, f: Boolean): Boolean = {
        val sysProp = System.getProperty(sysPropName)

        // An empty value counts as unset. Any value other than true or false (in any case) throws
        // IllegalArgumentException instead of falling back to f.
        if (sysProp != null && sysProp.length > 0) sysProp.toBoolean else f
    }

    /**
     * Safe `String` conversion. Returns reasonable strings for `null` objects.
     *
     * @param a Value to convert.
     * @param dflt Default value.
     * @return String representation of the value.
     */
    def safe(a: Any, dflt: Any = ""): String = {
        // dflt must not be null, because it is converted with toString.
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    /**
     * Safe `String` conversion. Returns reasonable strings for `null` objects.
     *
     * @param a Value to convert.
     * @param dflt Default value.
     * @return String representation of the value.
     */
    def safeVal(a: Any, dflt: String = ""): String = {
        // Unlike safe, a null dflt is allowed and returned as is.
        if (a == null) dflt else a.toString
    }

    /**
     * Converts values of this map to strings, using given default value for `null` values.
     *
     * @param map Map to convert.
     * @param dflt Value to use for `null` values.
     */
    def strMap(map: collection.Map[String, _], dflt: String): Map[String, String] = {
        // Keys are kept and null values become dflt, e.g. Map("a" -> 1, "b" -> null) with "n/a"
        // gives Map("a" -> "1", "b" -> "n/a").
        Map((map collect {case(key, value) ⇒ (key, if (value != null) value.toString else dflt)}).toSeq: _*)
    }
}

/*
 * Turns arbitrary values into short display strings. Enums, numbers and strings keep their own
 * text, and any other object becomes its compacted class name. Arrays and SPI info tuples are
 * mapped element by element through the same rules, and nulls are replaced by caller-supplied
 * defaults. It also reads a Boolean that a system property can override, and all methods are
 * stateless and independent of each other.
 */
package org.renvano.visor.utils

import org.renvano.grid.util.{GridUtils=>U}

/**
 * Converter.
 */
object VisorConverter {
    /**
     * Compact class name by taking into account <code>String</code>, number
     * and enum objects.
     *
     * @param obj Object to compact.
     * @param dflt Default compacted object.
     * @return Compacted name.
     */
    def compactObject(obj: AnyRef, dflt: String = "<n/a>"): String = {
        if (obj == null)
            dflt
        else if (obj.isInstanceOf[Enum[_]]  ||
            obj.isInstanceOf[java.lang.Number] ||
            obj.isInstanceOf[String])
             // Enum, Number and String values are shown as their own text because their class name
             // alone would hide the value.
             obj.toString
        else
            // Any other object yields only its class name passed through U.compact, never its
            // contents.
            U.compact(obj.getClass.getName)
    }

    /**
     * Compact array of objects.
     *
     * @param arr Array of object to compact.
     * @param dflt Default compacted object.
     * @return Compacted objects array.
     */
    def compactArray[T: ClassManifest](arr: Array[T], dflt: String = "<n/a>"): Array[String] = {
        if (arr == null)
            // A null array gives a one-element array holding dflt, or null when dflt is also null.
            if (dflt == null) null else Array(dflt)
        else
            // Null elements fail the AnyRef type pattern and are dropped, so the result can be
            // shorter than arr; each element uses compactObject's own default, not this dflt.
            arr collect { case v: AnyRef => compactObject(v) }
    }

    /**
     * Compact SPI info object.
     *
     * @param obj Object to compact.
     * @param dflt Default compacted object.
     * @return Compacted name.
     */
    def compactSpiInfoObject(obj: (String, scala.collection.IndexedSeq[(String, Any)]), dflt: String = "<n/a>"): String = {
        if (obj == null || obj._2 == null)
            dflt
        else
            // Only the "Class Name" entry of the pair sequence is used; with duplicate names the
            // last pair wins in toMap.
            obj._2.toMap.getOrElse("Class Name", dflt).toString
    }

    /**
     * Compact array of SPI info objects.
     *
     * @param arr Array of object to compact.
     * @param dflt Default compacted object.
     * @return Compacted objects array.
     */
    def compactSpiInfoArray(arr: Array[(String, scala.collection.IndexedSeq[(String, Any)])],
        dflt: String = "<n/a>"): Array[String] = {
        if (arr == null)
            // Unlike compactArray, a null dflt here yields an empty array, never null.
            if (dflt == null) Array.empty else Array(dflt)
        else
            // Null tuples are removed first, and each remaining one uses compactSpiInfoObject's
            // default rather than this dflt.
            arr filter (_ != null) map(t => compactSpiInfoObject(t))
    }

    /**
     * Potentially overridden Boolean value.
     *
     * @param sysPropName System property name to check for overriding value.
     * @param f Value to return if no overriding value specified.
     */
    def boolValue(sysPropName: String, f: Boolean): Boolean = {
        val sysProp = System.getProperty(sysPropName)

        // An empty property falls back to f as if unset; toBoolean accepts only "true" or "false"
        // in any case and throws IllegalArgumentException on anything else.
        if (sysProp != null && sysProp.length > 0) sysProp.toBoolean else f
    }

    /**
     * Returns string representation of the object. If input is `null`,
     * then default value is returned.
     *
     * @param a Object.
     * @param dflt Default value if object is `null`. Must not be `null`.
     */
    def safe(a: Any, dflt: Any = "") = {
        assert(dflt != null)

        if (a == null) dflt.toString else a.toString
    }

    /**
     * Returns string representation of object's value. If value is `null`,
     * the default value is returned.
     *
     * @param a Value.
     * @param dflt Default value. Note that default value is outlined by itself and therefore can be `null`.
     * @return Safe return value.
     */
    def safeVal(a: Any, dflt: String = ""): String = if (a == null) dflt else a.toString

    /**
     * Converts map values to strings.
     *
     * @param map Map with not null keys.
     * @param dflt Value used for `null` map values.
     * @return Map with key as string and value as string.
     */
    def strMap(map: scala.collection.Map[String, _], dflt: String): Map[String, String] =
        // Null values become dflt, for example ("a" -> null) with dflt "-" gives ("a" -> "-").
        Map(map.collect { case (k, v) => (k, if (v == null) dflt else v.toString) }.toSeq: _*)
}

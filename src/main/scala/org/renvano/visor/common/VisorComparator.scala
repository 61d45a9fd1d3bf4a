/*
 * Null-tolerant comparators for sorting Visor GUI values. compare first settles any null case
 * through compareNulls, putting null before every non-null value, and calls the abstract
 * compareNotNulls only when both values are present. The companion object offers ready-made
 * instances wrapped in Some, each turning values into a key: short UUID text, node version, plain
 * string, rate counts, eight-character prefix or OS name.
 */
package org.renvano.visor.common

import java.util.Comparator

import org.renvano.grid.util.scala.impl
import org.renvano.grid.GridUuid
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.nodes.VisorNodeOS
import org.renvano.visor.gui.tabs.compute.VisorRate

/**
 * Abstract comparator.
 */
trait VisorComparator[T] extends Comparator[T] {
    /**
     * Subclasses never see null arguments, because compareNotNulls runs only when compareNulls
     * returns None.
     */
    @impl final def compare(a: T, b: T): Int = compareNulls(a, b) getOrElse compareNotNulls(a, b)

    /**
     * Two nulls are equal and a lone null sorts first, so compareNulls(null, x) gives Some(-1).
     */
    final protected def compareNulls(a: Any, b: Any): Option[Int] =
        if (a == null && b == null)
            Some(0)
        else if (a == null)
            Some(-1)
        else if (b == null)
            Some(1)
        else
            None

    protected def compareNotNulls(a: T, b: T): Int
}

/**
 * Companion object.
 */
object VisorComparator {
    /** Comparator for [[GridUuid]] objects. */
    final val GRID_UUID_COMP = Some(new VisorComparator[GridUuid] {
        // Upper-casing the short string makes the ordering ignore letter case.
        @inline private def convert(u: GridUuid) = u.shortString().toUpperCase

        override def compareNotNulls(a: GridUuid, b: GridUuid): Int = convert(a).compareTo(convert(b))
    })

    /** Node version comparator. */
    final val NODE_VER_COMPARATOR = Some(new VisorComparator[VisorNode] {
        override def compareNotNulls(a: VisorNode, b: VisorNode): Int = a.version.compareTo(b.version)
    })

    /** Comparator that ignore case of string. */
    final val IGNORE_CASE_STR_COMP = Some(new VisorComparator[AnyRef] {
        override def compareNotNulls(a: AnyRef, b: AnyRef): Int = a.toString.compareToIgnoreCase(b.toString)
    })

    /** Comparator for [[org.renvano.visor.gui.tabs.compute.VisorRate]] objects. */
    final val RATE_COMP = Some(new VisorComparator[AnyRef] {
        @inline private def convert(value: AnyRef) = value match {
            case rate: VisorRate => rate

            // Any value that is not a VisorRate counts as a zero rate, so it sorts together with
            // rates of count 0 and time 0.
            case _ => new VisorRate(0, 0)
        }

        override def compareNotNulls(a: AnyRef, b: AnyRef): Int = {
            val first = convert(a)
            val second = convert(b)

            // Count decides first and time breaks ties, so (5, 10) sorts before (5, 20).
            first.cnt.compareTo(second.cnt) match {
                case 0 => first.time.compareTo(second.time)

                case n => n
            }
        }
    })

    /** Comparator for strings that should be shorten to node id8. */
    final val NODE_ID8_COMP = Some(new VisorComparator[AnyRef] {
        // Values that share their first eight characters compare as equal.
        @inline private def convert(v: AnyRef) = v.toString.take(8)

        override def compareNotNulls(a: AnyRef, b: AnyRef): Int = convert(a).compareTo(convert(b))
    })

    /** OS information comparator. */
    final val OS_COMPARATOR = Some(new VisorComparator[AnyRef] {
        @inline private def convert(v: AnyRef) = v match {
            case os: VisorNodeOS => os.name

            // Values that are not VisorNodeOS fall back to their string form.
            case _ => v.toString
        }

        override def compareNotNulls(a: AnyRef, b: AnyRef): Int = convert(a).compareTo(convert(b))
    })
}

/*
 * Renders a table cell holding a timestamp, given as a Date or as epoch milliseconds, through
 * shared SimpleDateFormat patterns. A short pattern, picked once from the flags, gives the cell
 * text, and a long pattern with the time zone gives the HTML tooltip. Values at or below zero show
 * as n/a unless allowNegative is set, and toString formats the same way with the short pattern.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import java.awt._
import java.text._
import java.util._
import java.util.Date
import javax.swing._

/**
 * Time stamp table cell renderer.
 *
 * @param tipPrefix Prefix.
 * @param ms If `true` milliseconds will be rendered too.
 * @param date If `true` date will be rendered, otherwise only time.
 * @param year If `true` year will be rendered too.
 * @param allowNegative If `false` negative values will be considered as not applicable.
 */
class VisorTimeStampCellRenderer(
    tipPrefix: String = "",
    ms: Boolean = false,
    date: Boolean = true,
    year: Boolean = false,
    allowNegative: Boolean = false,
    align: Int = 0)
    extends VisorBaseCellRenderer(None, align) with VisorOddEvenRendered {
    assert(tipPrefix != null)

    setHorizontalTextPosition(align)
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))

    /**
     * Chosen once per instance; ms wins over year and year over date, so ms=true ignores year, and
     * year=true shows the date even if date is false.
     */
    private[this] val shortFmt =
        if (ms)
            if (date)
                VisorTimeStampCellRenderer.SHORT_MS_FMT_DATE
            else
                VisorTimeStampCellRenderer.SHORT_MS_FMT
        else {
            if (year)
                VisorTimeStampCellRenderer.SHORT_FMT_YEAR_DATE
            else if (date)
                VisorTimeStampCellRenderer.SHORT_FMT_DATE
            else
                VisorTimeStampCellRenderer.SHORT_FMT
        }

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        // Anything but a Date is unboxed as a Long; null becomes 0 under Scala unboxing, and other
        // types throw ClassCastException.
        val d = data match {
            case dt: Date => dt.getTime

            case _ => data.asInstanceOf[Long]
        }

        val longFmt =
            if (ms)
                VisorTimeStampCellRenderer.LONG_MS_FMT
            else
                VisorTimeStampCellRenderer.LONG_FMT

        // Zero counts as n/a too; with allowNegative every value is formatted, and negative ones
        // come out as dates before 1970.
        setPlainText(if (!allowNegative && d <= 0) "n/a" else shortFmt.format(d))
        setToolTipText("<html>" + tipPrefix + (if (!allowNegative && d <= 0) "Not Applicable" else longFmt.format(d)) + "</html>")

        this
    }

    override def toString(data: AnyRef): String = {
        val d = data match {
            case dt: Date => dt.getTime

            case _ => data.asInstanceOf[Long]
        }

        // Like the cell text, values at or below zero give n/a unless allowNegative is set.
        if (allowNegative || d > 0)
            shortFmt.format(d)
        else
            "n/a"
    }
}

/**
 * The formatters are shared by all instances and SimpleDateFormat is not thread-safe, so rendering
 * must stay on one thread, normally the Swing event thread.
 */
object VisorTimeStampCellRenderer {
    /** Locale for date formats. */
    private final val LOC = Locale.US

    /** Formatter for short date in table. */
    private final val SHORT_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)

    /** Formatter for short date in table with year. */
    private final val SHORT_FMT_YEAR_DATE = new SimpleDateFormat("MMM dd yyyy, HH:mm:ss", LOC)

    /** Formatter for short time in table. */
    private final val SHORT_FMT = new SimpleDateFormat("HH:mm:ss", LOC)

    /** Formatter for tooltips. */
    private final val LONG_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    /** Formatter for short date in table. */
    private final val SHORT_MS_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss.SSS", LOC)

    /** Formatter for short time in table. */
    private final val SHORT_MS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)

    /** Formatter for tooltips. */
    private final val LONG_MS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSS z", LOC)
}

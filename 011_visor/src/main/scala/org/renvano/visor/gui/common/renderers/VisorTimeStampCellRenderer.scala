package org.renvano.visor.gui.common.renderers

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.table.VisorFilterRange
import javax.swing._
import java.awt.Component
import java.text._
import java.util._

import scala.xml._

/**
 * Date cell renderer.
 *
 * @param tipPrefix Prefix for formatted value in tooltip.
 * @param ms Whether or not to show millisecond fraction.
 * @param date Whether or not to show date in addition to time.
 * @param year Whether or not to show year together with date.
 * @param allowNegative Whether or not to process negative timestamp.
 *      It usually indicates that value is not applicable.
 * @param align Horizontal text position.
 * @param rowActive Function that returns row active state.
 * @param highlight Range of highlight.
 */
class VisorTimeStampCellRenderer(
    tipPrefix: Elem = <html></html>,
    ms: Boolean = false,
    date: Boolean = true,
    year: Boolean = false,
    allowNegative: Boolean = false,
    align: Int = SwingConstants.CENTER,
    rowActive: (Int) => Boolean = (_) => true,
    highlight: (Int) => VisorFilterRange = (_) => new VisorFilterRange(-1, -1)
) extends VisorBaseCellRenderer(tipTemplate = Some(tipPrefix), align = align) with VisorHighlightSupport {
    assert(tipPrefix != null)

    setHorizontalTextPosition(align)

    /** Short format for date representation. */
    private[this] val shortFmt =
        if (ms)
            if (date) VisorTimeStampCellRenderer.SHORT_MS_FMT_DATE else VisorTimeStampCellRenderer.SHORT_MS_FMT
        else {
            if (year)
                VisorTimeStampCellRenderer.SHORT_FMT_YEAR_DATE
            else
                if (date) VisorTimeStampCellRenderer.SHORT_FMT_DATE else VisorTimeStampCellRenderer.SHORT_FMT
        }

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel, rowActive = rowActive(row))

        val d: Long = data match {
            case date: Date => date.getTime
            case num: Number => num.longValue
            case _ => -1L
        }

        val longFmt =
            if (ms)
                VisorTimeStampCellRenderer.LONG_MS_FMT
            else 
                VisorTimeStampCellRenderer.LONG_FMT

        val v = if (!allowNegative && d <= 0) "n/a" else shortFmt.format(d)

        setValueAndTip(v, if (!allowNegative && d <= 0) "n/a" else longFmt.format(d), escape = false)

        setHighlightRange(this, v, row, highlight)

        this
    }

    override def toString(data: AnyRef): String = {
        if (data == null)
            "n/a"
        else {
            val d = data match {
                case date: Date => date.getTime
                case num: Number => num.longValue
                case _ => -1L
            }

            if (!allowNegative && d <= 0) "n/a" else shortFmt.format(d)
        }
    }
}

/**
 * Companion object.
 */
object VisorTimeStampCellRenderer extends Serializable {
    /** Locale. */
    private final val LOC = Locale.US

    /** Short date format. */
    private final val SHORT_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)

    /** Displays year.*/
    private final val SHORT_FMT_YEAR_DATE = new SimpleDateFormat("MMM dd yyyy, HH:mm:ss", LOC)
    
    /** Short date format. */
    private final val SHORT_FMT = new SimpleDateFormat("HH:mm:ss", LOC)

    /** Long date format for tooltips. */
    private final val LONG_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    /** Short date format with milliseconds. */
    private final val SHORT_MS_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss.SSS", LOC)

    /** Short date format. */
    private final val SHORT_MS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)

    /** Long date format with milliseconds for tooltips. */
    private final val LONG_MS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSS z", LOC)
}

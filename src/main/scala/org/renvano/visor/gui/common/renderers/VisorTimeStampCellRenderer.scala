package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing.{JTable, SwingConstants}
import java.awt.Component
import java.text.SimpleDateFormat
import java.util.{Locale, Date}

import scala.xml.Unparsed

import org.renvano.grid.util.scala.impl

/**
 * Date and time formats used by the time stamp renderer.
 */
object VisorTimeStampCellRenderer {
    /** Locale for date and time representation. */
    final private val LOC = Locale.US

    final private val SHORT_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)
    final private val SHORT_FMT_YEAR_DATE = new SimpleDateFormat("MMM dd yyyy, HH:mm:ss", LOC)
    final private val SHORT_FMT = new SimpleDateFormat("HH:mm:ss", LOC)
    final private val LONG_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    final private val SHORT_MS_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss.SSS", LOC)
    final private val SHORT_MS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)
    final private val LONG_MS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSS z", LOC)
}

/**
 * Renderer to display time long or date value as string in table cell.
 *
 * @param tipPrefix Tooltip prefix.
 * @param ms Display time in ms.
 * @param date Display date.
 * @param year Display year.
 * @param allowNegative Display negative value.
 * @param align One of `javax.swing.SwingConstants.CENTER` (default),
 *      `javax.swing.SwingConstants.LEFT`,
 *      `javax.swing.SwingConstants.RIGHT`,
 *      `javax.swing.SwingConstants.LEADING` or
 *      `javax.swing.SwingConstants.TRAILING`.
 */
class VisorTimeStampCellRenderer(
    tipPrefix: String = "",
    ms: Boolean = false,
    date: Boolean = true,
    year: Boolean = false,
    allowNegative: Boolean = false,
    align: Int = SwingConstants.CENTER) extends VisorBaseCellRenderer(None, align) {
    import VisorTimeStampCellRenderer._

    assert(tipPrefix != null)

    setHorizontalTextPosition(align)

    private[this] val shortFmt =
        if (ms) if (date) SHORT_MS_FMT_DATE else SHORT_MS_FMT
        else if (year) SHORT_FMT_YEAR_DATE else if (date) SHORT_FMT_DATE else SHORT_FMT

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        val d: Long = data match {
            case date: Date => date.getTime
            case l => l.asInstanceOf[Long]
        }

        val longFmt = if (ms) LONG_MS_FMT else LONG_FMT

        setPlainText(if (allowNegative || d > 0) shortFmt.format(d) else "n/a")

        setToolTipText(xmlElementToString(
            <html>
                {Unparsed(tipPrefix)}{if (allowNegative || d > 0) longFmt.format(d) else "Not Applicable"}
            </html>
        ))

        this
    }

    override def toString(data: AnyRef): String = {
        val d: Long = data match {
            case date: Date => date.getTime
            case l => l.asInstanceOf[Long]
        }

        if (allowNegative || d > 0) shortFmt.format(d) else "n/a"
    }
}

package org.renvano.visor.gui.common.renderers

import java.awt.Component
import java.text.SimpleDateFormat
import java.util.{Date, Locale}
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Time-stamp column renderer.
 *
 * @param tipPrefix Tool tip prefix.
 * @param ms `True` to show milliseconds in time format.
 * @param date `True` to show date with time.
 * @param year `True` to show year with date and time.
 * @param allowNegative `True` to show negative time values.
 * @param isEnabled Function that defines if given row enabled.
 * @param align Horizontal text alignment. `SwingConstants.CENTER` by default.
 */
class VisorTimeStampRenderer(
    val tipPrefix: String = "",
    val ms: Boolean = false,
    val date: Boolean = true,
    val year: Boolean = false,
    val allowNegative: Boolean = false,
    isEnabled: (Int) => Boolean = (_) => true,
    align: Int = SwingConstants.CENTER
    ) extends VisorRenderer with VisorOddEvenRendered {
    import VisorTimeStampRenderer._

    // The prefix is concatenated straight into the tooltip's HTML.
    assert(tipPrefix != null)

    /** Short format to use. */
    private[this] val shortFmt =
        // ms takes precedence, so year is ignored when ms is set. year implies a date even when
        // date is false.
        if (ms)
            if (date) SHORT_MS_FMT_DATE else SHORT_MS_FMT
        else if (year)
            SHORT_FMT_YEAR_DATE
        else if (date)
            SHORT_FMT_DATE
        else
            SHORT_FMT

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        // The tooltip always shows the full date and year, whatever the short-format flags are.
        val longFmt = if (ms) LONG_MS_FMT else LONG_FMT

        // Only a Date or a boxed Long is expected; any other type throws ClassCastException. A
        // null becomes 0 through asInstanceOf[Long], so it shows as "n/a".
        val d = data match {
            case date: Date => date.getTime
            case _ => data.asInstanceOf[Long]
        }

        // One label is shared by every instance of this renderer, so each call must set every
        // property again, or the previous cell's settings would carry over.
        val RENDER = VisorTimeStampRenderer.RENDER

        RENDER.setHorizontalAlignment(align)
        RENDER.setHorizontalTextPosition(align)
        // Zero counts as "not applicable" along with negatives unless allowNegative is set.
        RENDER.setPlainText(if (!allowNegative && d <= 0) "n/a" else shortFmt.format(d))
        RENDER.setToolTipText("<html>" + tipPrefix +
            (if (!allowNegative && d <= 0) "Not Applicable" else longFmt.format(d)) + "</html>")
        RENDER.setEnabled(isEnabled(row))

        setOddEvenRowBackground(tbl, RENDER, row, isSel)

        RENDER
    }

    /**
     * Gets string representation of cell value.
     *
     * @param data Cell value.
     */
    override def toString(data: AnyRef) = {
        val d = data match {
            case date: Date => date.getTime
            case _ => data.asInstanceOf[Long]
        }

        // Zero and negative values give "n/a" here unless allowNegative is set.
        if (!allowNegative && d <= 0) "n/a" else shortFmt.format(d)
    }
}

/**
 * Singleton companion object.
 */
object VisorTimeStampRenderer {
    /** Locale for all formats. */
    private final val LOC = Locale.US

    /** Short time format with date. */
    private final val SHORT_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss", LOC)

    /** Short time format with date and year. */
    private final val SHORT_FMT_YEAR_DATE = new SimpleDateFormat("MMM dd yyyy, HH:mm:ss", LOC)

    /** Short time format without milliseconds. */
    private final val SHORT_FMT = new SimpleDateFormat("HH:mm:ss", LOC)

    /** Long time format without milliseconds. */
    private final val LONG_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzzz", LOC)

    /** Short time format with date and milliseconds. */
    private final val SHORT_MS_FMT_DATE = new SimpleDateFormat("MMM dd, HH:mm:ss.SSS", LOC)

    /** Short time format with milliseconds. */
    private final val SHORT_MS_FMT = new SimpleDateFormat("HH:mm:ss.SSS", LOC)

    /** Long time format with milliseconds. */
    private final val LONG_MS_FMT = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss.SSS z", LOC)

    /** Shared renderer label. */
    private final val RENDER = new VisorStyledLabel

    // Set once here because the label is shared: 5 pixels of padding left and right.
    RENDER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))
}

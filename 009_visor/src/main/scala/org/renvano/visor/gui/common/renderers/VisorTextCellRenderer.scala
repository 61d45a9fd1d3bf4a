/*
 * Renders table cells as text built from prefix, formatted value and suffix, or "n/a" when isValid
 * rejects the value. getTableCellRendererComponent sets the row background, the styled or plain
 * text, the highlight range, an HTML tooltip and an icon, then returns this same component.
 * Because one instance is reused for every cell, each call must overwrite all state the previous
 * cell left behind. toString(data) repeats the text build and, when styled, parses it onto the
 * label to read back the text without style information.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import java.awt.Component
import javax.swing._
import scala.xml.Utility
import org.renvano.visor.gui.VisorFormat

/**
 * Default text table cell renderer.
 */
class VisorTextCellRenderer(
    align: Int = 0,
    prefix: String = "",
    suffix: String = "",
    isValid: (Any) => Boolean = (a: Any) => a != null,
    valueMk: (AnyRef) => String = {
        // Int and Long values go through VisorFormat.number; any other value uses its own
        // toString.
        case i: Int => VisorFormat.number(i)
        case l: Long => VisorFormat.number(l)
        case v => v.toString
    },
    tipMk: (AnyRef) => String = (a: AnyRef) => a.toString,
    isTipEscaped: Boolean = true,
    isStyled: Boolean = true,
    tipPrefix: (AnyRef) => String = null,
    highlight: (Int) => (Int, Int) = (_: Int) => (-1, -1),
    icon: (AnyRef) => Icon = (_: AnyRef) => null,
    active: () => Boolean = () => true)
    extends VisorBaseCellRenderer(None, align) with VisorHighlightSupport with VisorOddEvenRendered {
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))
    setHorizontalTextPosition(align)

    /**
     * Renders cell value as styled or plain text with tooltip, highlight and icon.
     */
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        // active() is passed along with the row and selection state so the odd/even background can
        // reflect it.
        setOddEvenRowBackground(this, row, isSel, active())

        val b = isValid(data)

        // The text and the tooltip share one validity check, so an invalid value shows "n/a" in
        // both.
        val str = if (b) prefix + valueMk(data) + suffix else "n/a"
        val tip= if (b) prefix + tipMk(data) + suffix else "n/a"

        // Style ranges from the previously rendered cell are cleared before the new text is set.
        clearStyleRanges()

        if (isStyled)
            setStyledText(str)
        else
            setPlainText(str)

        setHighlightRange(this, str, row, highlight)

        // With no tipPrefix, the tooltip heading is the column header's value as text.
        val tp: String = if (tipPrefix == null)
            tbl.getColumnModel.getColumn(col).getHeaderValue.toString
        else
            tipPrefix(data)

        setToolTipText(
            "<html>" +
            "<b>" + tp + "</b> " +
            "&#10159;" + " " +
            (if (isTipEscaped) Utility.escape(tip) else tip) +
            "</html>")

        setIcon(icon(data))

        this
    }

    /**
     * Gets plain string that is used as a value for this cell with all style information removed.
     *
     * @param data Object that rendered by this renderer.
     * @return String value for this cell with all style information removed.
     */
    override def toString(data: AnyRef) = {
        val str = if (isValid(data)) prefix + valueMk(data) + suffix else "n/a"

        // Styled text is set on the label and read back, so this call also replaces the label's
        // current text.
        if (isStyled) {
            setStyledText(str)

            getText
        }
        else
            str
    }
}

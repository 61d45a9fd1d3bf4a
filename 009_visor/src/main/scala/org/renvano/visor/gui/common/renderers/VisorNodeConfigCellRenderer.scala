/*
 * Renders node configuration values in Swing table cells. Booleans become an on or off icon, null
 * becomes an n/a icon, and the extreme boxed numbers show as their Java constant names. Other
 * numbers are formatted by VisorFormat.number, and anything else goes through String.valueOf. The
 * tooltip pairs the column header with either the shown text or the icon's state. toString runs
 * the same rendering path with a null table, so plain-text output matches the cell.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.VisorFormat

import javax.swing._
import java.awt._
import javax.swing.BorderFactory._
import java.lang.{Number}

/**
 * Renderer for config cells.
 */
class VisorNodeConfigCellRenderer extends VisorBaseCellRenderer(None, SwingConstants.LEFT) with VisorOddEvenRendered {
    setBorder(createEmptyBorder(0, 5, 0, 5))
    // Should be LEFT aligned for image and text.
    setHorizontalTextPosition(SwingConstants.LEFT)

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        // The same component renders every cell, so the icon is cleared first; only the Boolean
        // and null branches set a new one.
        setIcon(null)

        setOddEvenRowBackground(this, row, isSel)

        var tooltip: String = null

        val str = data match {
            // Empty text leaves only the icon visible, while the tooltip carries the state as On
            // or Off.
            case b: java.lang.Boolean =>
                setIcon(if (b) VisorNodeConfigCellRenderer.ON_ICON else VisorNodeConfigCellRenderer.OFF_ICON)

                tooltip = { if (b) "On" else "Off"}

                ""
            case d: java.lang.Double =>
                // The comparisons use unboxed values, so a cell holding 1.7976931348623157E308
                // shows Double.MAX_VALUE. MinPositiveValue is the smallest positive double, which
                // Java names MIN_VALUE.
                if (d.isNaN)
                    "NaN"
                else if (d == Double.MaxValue)
                    "Double.MAX_VALUE"
                else if (d == Double.MinPositiveValue)
                    "Double.MIN_VALUE"
                else if (d == Double.PositiveInfinity)
                    "Double.POSITIVE_INFINITY"
                else if (d == Double.NegativeInfinity)
                    "Double.NEGATIVE_INFINITY"
                else
                    VisorFormat.number(d.doubleValue())
            case f: java.lang.Float =>
                if (f.isNaN)
                    "NaN"
                else if (f == Float.MaxValue)
                    "Float.MAX_VALUE"
                else if (f == Float.MinPositiveValue)
                    "Float.MIN_VALUE"
                else if (f == Float.PositiveInfinity)
                    "Float.POSITIVE_INFINITY"
                else if (f == Float.NegativeInfinity)
                    "Float.NEGATIVE_INFINITY"
                else
                    VisorFormat.number(f.doubleValue())
            case l: java.lang.Long =>
                if (l == Long.MaxValue)
                    "Long.MAX_VALUE"
                else if (l == Long.MinValue)
                    "Long.MIN_VALUE"
                else
                    VisorFormat.number(l.longValue())
            case i: java.lang.Integer =>
                if (i == Int.MaxValue)
                    "Integer.MAX_VALUE"
                else if (i == Int.MinValue)
                    "Integer.MIN_VALUE"
                else
                    VisorFormat.number(i.intValue())
            // Any other Number, such as Short or BigDecimal, is formatted through longValue, so a
            // fraction is dropped: a BigDecimal of 2.7 is formatted as 2.
            case n: Number =>
                VisorFormat.number(n.longValue())
            // Type patterns never match null, so this case is reached only for a null cell.
            case null =>
                setIcon(VisorNodeConfigCellRenderer.NA_ICON)
                tooltip = "n/a"

                ""
            case _ =>
                String.valueOf(data)
        }

        // If no branch set a tooltip, the tooltip repeats the displayed text.
        if (tooltip == null)
            tooltip = str

        setPlainText(str)

        // No table when rendered for plain text conversion.
        if (tbl != null)
            // The bold column header is joined to the value by an arrow character entity.
            setToolTipText(
                "<html><b>" + tbl.getColumnModel.getColumn(col).getHeaderValue.toString + "</b>" +
                    " &#10159; " + tooltip + "</html>")

        this
    }

    override def toString(data: AnyRef): String =
        // Passing a null table skips the tooltip step, and row 0 only affects the background. The
        // returned text therefore follows the same formatting rules as the cell.
        getTableCellRendererComponent(null, data, isSel = false, hasFocus = false, 0, 0).asInstanceOf[VisorNodeConfigCellRenderer].getText
}

/**
 * Node configuration cell renderer companion object.
 */
object VisorNodeConfigCellRenderer {
    /**
     * The icons are loaded once and shared by every renderer instance.
     */
    private final val ON_ICON = VisorImages.icon16("check")

    private final val OFF_ICON = VisorImages.icon16("sign_forbidden")

    private final val NA_ICON = VisorImages.icon16("navigate_minus")
}

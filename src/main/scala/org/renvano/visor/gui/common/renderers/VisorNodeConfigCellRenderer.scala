/*
 * Renders a value taken from node configuration. Booleans become on/off icons and null becomes the
 * N/A icon. The extreme values of Double, Float, Long and Integer show as their constant names
 * instead of digits. Other numbers go through VisorFormat.number, and any other object uses its
 * own toString. The tooltip always begins with the column header name, followed by the tooltip
 * text or the displayed text.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable
import javax.swing.SwingConstants.LEFT

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Renderer formating and displaying value from node configuration.
 */
class VisorNodeConfigCellRenderer extends VisorBaseCellRenderer(tipTemplate = None, align = LEFT) {
    setHorizontalTextPosition(LEFT)

    /**
     * Configures renderer from a value tied to a column.
     *
     * @param tbl Table.
     * @param data Consumed value.
     * @param isSel Whether or not a value is selected.
     * @param hasFocus Whether or not a value has focus.
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        // Only the Boolean and null branches set an icon, so the icon from the previous cell must
        // be cleared before matching.
        setIcon(null)
        setOddEvenRowBackground(tbl, this, row, isSel)

        // While this stays null, the tooltip repeats the displayed text.
        var tooltip: String = null

        val s = data match {
            case b: java.lang.Boolean =>
                setIcon(if (b) ON_ICON else OFF_ICON)

                tooltip = if (b) "On" else "Off"

                ""

            case d: java.lang.Double =>
                val dv = d.doubleValue()

                // NaN is tested first because it compares unequal to every constant.
                // Double.MIN_VALUE is the smallest positive double, so 4.9E-324 shows as
                // "Double.MIN_VALUE" rather than as a negative extreme.
                if (dv.isNaN) "NaN"
                else if (dv == java.lang.Double.MAX_VALUE) "Double.MAX_VALUE"
                else if (dv == java.lang.Double.MIN_VALUE) "Double.MIN_VALUE"
                else if (dv == java.lang.Double.POSITIVE_INFINITY) "Double.POSITIVE_INFINITY"
                else if (dv == java.lang.Double.NEGATIVE_INFINITY) "Double.NEGATIVE_INFINITY"
                else VisorFormat.number(dv)

            case f: java.lang.Float =>
                val fv = f.floatValue()

                // Same order as for Double. The value is widened to Double only for normal
                // formatting.
                if (fv.isNaN) "NaN"
                else if (fv == java.lang.Float.MAX_VALUE) "Float.MAX_VALUE"
                else if (fv == java.lang.Float.MIN_VALUE) "Float.MIN_VALUE"
                else if (fv == java.lang.Float.POSITIVE_INFINITY) "Float.POSITIVE_INFINITY"
                else if (fv == java.lang.Float.NEGATIVE_INFINITY) "Float.NEGATIVE_INFINITY"
                else VisorFormat.number(fv.toDouble)

            case l: java.lang.Long =>
                val lv = l.longValue()

                if (lv == java.lang.Long.MAX_VALUE) "Long.MAX_VALUE"
                else if (lv == java.lang.Long.MIN_VALUE) "Long.MIN_VALUE"
                else VisorFormat.number(lv)

            case i: java.lang.Integer =>
                val iv = i.intValue()

                if (iv == java.lang.Integer.MAX_VALUE) "Integer.MAX_VALUE"
                else if (iv == java.lang.Integer.MIN_VALUE) "Integer.MIN_VALUE"
                else VisorFormat.number(iv)

            // Other numeric types, such as Short or BigDecimal, are reduced to long. For example,
            // a BigDecimal of 2.7 is formatted as 2.
            case n: java.lang.Number =>
                VisorFormat.number(n.longValue())

            // Type patterns never match null, so this case is reached only by a null value.
            case null =>
                setIcon(NA_ICON)

                tooltip = "n/a"

                ""

            case _ =>
                data.toString
        }

        // Branches that set no tooltip of their own fall back to the cell text.
        if (tooltip == null)
            tooltip = s

        setPlainText(s)

        // The tooltip label comes from the header of column `col` in the given table.
        if (tbl != null)
            setToolTipText(
                "<html><b>"
                + tbl.getColumnModel.getColumn(col).getHeaderValue.toString
                + "</b> &#10159; "
                + tooltip
                + "</html>"
            )

        this
    }

    override def toString(data: AnyRef): String =
        getTableCellRendererComponent(null, data, false, false, 0, 0).
            asInstanceOf[VisorNodeConfigCellRenderer].getText
}

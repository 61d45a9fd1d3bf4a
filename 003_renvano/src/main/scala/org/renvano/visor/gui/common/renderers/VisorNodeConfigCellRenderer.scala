package org.renvano.visor.gui.common.renderers

import java.awt.Component
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import javax.swing.JTable
import org.renvano.visor.gui._
import org.renvano.visor.gui.plaf.VisorTheme
import swing.Label

/**
 * Renderer to show node configuration parameters.
 */
class VisorNodeConfigCellRenderer extends VisorBaseCellRenderer(None, Label.Alignment.Left.id) {
    setHorizontalTextPosition(Label.Alignment.Left.id)

    /** @inheritdoc */
    @impl def getTableCellRendererComponent(tbl: JTable, data:AnyRef, isSel:Boolean, hasFocus:Boolean, row:Int, col:Int): Component = {
        setIcon(null)

        setOddEvenRowBackground(this, row, isSel)

        var tooltip: String = null

        val str = data match {
            // Boolean values as icons.
            case bool: java.lang.Boolean =>
                setIcon(if (bool) VisorTheme.ON_ICON else VisorTheme.OFF_ICON)

                tooltip = if (bool) "On" else "Off"

                ""

            case d: java.lang.Double =>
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
                    VisorFormat.number(d)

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

            case long: java.lang.Long =>
                if (long == Long.MaxValue)
                    "Long.MAX_VALUE"
                else if (long == Long.MinValue)
                    "Long.MIN_VALUE"
                else
                    VisorFormat.number(long)

            case i: java.lang.Integer =>
                if (i == Int.MaxValue)
                    "Integer.MAX_VALUE"
                else if (i == Int.MinValue)
                    "Integer.MIN_VALUE"
                else
                    VisorFormat.number(i)


            // All other numbers.
            case num: Number =>
                VisorFormat.number(num.longValue())

            // Special case for null values.
            case null =>
                setIcon(VisorTheme.NA_ICON)

                tooltip = "n/a"

                ""

            // Non numeric values without changes.
            case _ => data.toString
        }

        if (tooltip == null)
            tooltip = str

        setPlainText(str)

        setToolTipText(xmlElementToString(
            <html>
                <b>{if (tbl != null) tbl.getColumnModel.getColumn(col).getHeaderValue.toString else ""}</b> {"\u27af"} {tooltip}
            </html>))

        this
    }

    override def toString(data: AnyRef): String =
        getTableCellRendererComponent(null, data, false, false, 0, 0)
            .asInstanceOf[VisorNodeConfigCellRenderer].getText
}

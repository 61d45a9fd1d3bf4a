package org.renvano.visor.gui.common.renderers

import java.awt._

import javax.swing._

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Renderer to show configuration values.
 */
class VisorNodeConfigCellRenderer extends VisorBaseCellRenderer(align = SwingConstants.LEFT) {
    setHorizontalTextPosition(SwingConstants.LEFT)

    @impl override def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setIcon(null)

        setOddEvenRowBackground(tbl, this, row, isSel)

        var tooltip: String = null

        val value = data match {
            case Some(v) => v
            case v => v
        }
        // Prepare string.
        val s = value match {
            case b: Boolean =>
                setIcon(if (b) ON_ICON else OFF_ICON)

                tooltip = if (b) "On" else "Off"

                ""

            case d: Double =>
                if (java.lang.Double.isNaN(d))
                    "NaN"
                else if (d == java.lang.Double.MAX_VALUE)
                    "Double.MAX_VALUE"
                else if (d == java.lang.Double.MIN_VALUE)
                    "Double.MIN_VALUE"
                else if (d == java.lang.Double.POSITIVE_INFINITY)
                    "Double.POSITIVE_INFINITY"
                else if (d == java.lang.Double.NEGATIVE_INFINITY)
                    "Double.NEGATIVE_INFINITY"
                else
                    VisorFormat.number(d)

            case f: Float =>
                if (java.lang.Float.isNaN(f))
                    "NaN"
                else if (f == java.lang.Float.MAX_VALUE)
                    "Float.MAX_VALUE"
                else if (f == java.lang.Float.MIN_VALUE)
                    "Float.MIN_VALUE"
                else if (f == java.lang.Float.POSITIVE_INFINITY)
                    "Float.POSITIVE_INFINITY"
                else if (f == java.lang.Float.NEGATIVE_INFINITY)
                    "Float.NEGATIVE_INFINITY"
                else
                    VisorFormat.number(f.asInstanceOf[Double])

            case l: Long =>
                if (l == java.lang.Long.MAX_VALUE) {
                    tooltip = VisorFormat.number(l)

                    "Long.MAX_VALUE"
                }
                else if (l == java.lang.Long.MIN_VALUE) {
                    tooltip = VisorFormat.number(l)

                    "Long.MIN_VALUE"
                }
                else
                    VisorFormat.number(l)

            case i: Int =>
                if (i == java.lang.Integer.MAX_VALUE) {
                    tooltip = VisorFormat.number(i)

                    "Integer.MAX_VALUE"
                }
                else if (i == java.lang.Integer.MIN_VALUE) {
                    tooltip = VisorFormat.number(i)

                    "Integer.MIN_VALUE"
                }
                else
                    VisorFormat.number(i)

            case n: Number =>
                VisorFormat.number(n.longValue())

            case null | None =>
                setIcon(NA_ICON)

                tooltip = "n/a"

                ""

            case x => x.toString
        }

        if (tooltip == null)
            tooltip = s

        setPlainText(s)

        if (tbl != null)
            setToolTipHtml(
                <html>
                    <b>{tbl.getColumnModel.getColumn(col).getHeaderValue.toString}</b> {"\u27af"} {tooltip}
                </html>
            )

        this
    }

    /**
     * Gets this renderer string representation.
     *
     * @param data Value to render.
     * @return String representation of this renderer.
     */
    override def toString(data: AnyRef): String = {
        val value = data match {
            case Some(v) => v
            case v => v
        }

        value match {
            case b: Boolean => if (b) "On" else "Off"
            case null | None => "n/a"
            case _ =>
                getTableCellRendererComponent(null, data, isSel = false, hasFocus = false, 0, 0).
                    asInstanceOf[VisorNodeConfigCellRenderer].getText
        }
    }
}

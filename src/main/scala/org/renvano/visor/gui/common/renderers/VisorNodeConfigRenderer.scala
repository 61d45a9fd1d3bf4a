/*
 * Renders node configuration values in JTable cells through a single label shared in the companion
 * object, picking text, icon and tooltip by the value's runtime type. Booleans become on or off
 * icons, and null becomes an n/a icon. Boxed Double, Float, Long and Integer values print their
 * extreme values as the Java constant names, other numbers go through VisorFormat.number, and
 * anything else goes through String.valueOf. toString calls the same method with no table, so the
 * plain text always matches what the cell shows.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer
import org.renvano.visor.gui.images.VisorImages

import javax.swing.SwingConstants._
import javax.swing._

/**
 * Special renderer for node configuration parameter values.
 */
class VisorNodeConfigRenderer(alignment: Int = LEFT) extends VisorRenderer with VisorOddEvenRendered {
  @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        // The label is shared, so alignment and icon are reset on every call before a branch may
        // set an icon.
        VisorNodeConfigRenderer.RENDERER.setHorizontalAlignment(alignment)
        VisorNodeConfigRenderer.RENDERER.setHorizontalTextPosition(alignment)
        VisorNodeConfigRenderer.RENDERER.setIcon(null)

        setOddEvenRowBackground(tbl, VisorNodeConfigRenderer.RENDERER, row, isSel)

        // Stays null unless a branch sets it; it then falls back to the displayed text.
        var tooltip: String = null

        val str = data match {
                // Booleans are shown as icons.
                case b: java.lang.Boolean =>
                    VisorNodeConfigRenderer.RENDERER.setIcon({
                        if (b) VisorNodeConfigRenderer.ON_ICON
                        else VisorNodeConfigRenderer.OFF_ICON
                    })

                    tooltip = if (b) "On" else "Off"

                    ""

                // NaN equals nothing, so it needs its own isNaN test. The smallest positive
                // double, 4.9E-324, is named Double.MIN_VALUE to match the Java constant's
                // meaning.
                case d: java.lang.Double =>
                    if (java.lang.Double.isNaN(d)) "NaN"
                    else if (d == Double.MaxValue) "Double.MAX_VALUE"
                    else if (d == Double.MinPositiveValue) "Double.MIN_VALUE"
                    else if (d == Double.PositiveInfinity) "Double.POSITIVE_INFINITY"
                    else if (d == Double.NegativeInfinity) "Double.NEGATIVE_INFINITY"
                    else VisorFormat.number(d)

                case f: java.lang.Float =>
                    if (java.lang.Float.isNaN(f)) "NaN"
                    else if (f == Float.MaxValue) "Float.MAX_VALUE"
                    else if (f == Float.MinPositiveValue) "Float.MIN_VALUE"
                    else if (f == Float.PositiveInfinity) "Float.POSITIVE_INFINITY"
                    else if (f == Float.NegativeInfinity) "Float.NEGATIVE_INFINITY"
                    else VisorFormat.number(f.doubleValue())

                // These boxed cases must come before the general Number case, which would
                // otherwise catch them first; for example, Long.MaxValue shows "Long.MAX_VALUE"
                // instead of a formatted number.
                case l: java.lang.Long =>
                    if (l == Long.MaxValue) "Long.MAX_VALUE"
                    else if (l == Long.MinValue) "Long.MIN_VALUE"
                    else VisorFormat.number(l.toLong)

                case i: java.lang.Integer =>
                    if (i == Int.MaxValue) "Integer.MAX_VALUE"
                    else if (i == Int.MinValue) "Integer.MIN_VALUE"
                    else VisorFormat.number(i.toLong)

                // Any other Number is cut down to a long, so a fractional BigDecimal such as 2.7
                // shows as 2.
                case n: Number =>
                    VisorFormat.number(n.longValue())

                // Type patterns never match null, so this case is still reached even though it
                // comes after them.
                case null =>
                    VisorNodeConfigRenderer.RENDERER.setIcon(VisorNodeConfigRenderer.NA_ICON)

                    tooltip = "n/a"

                    ""

                case _ =>
                    String.valueOf(data)
        }

        if (tooltip == null)
            tooltip = str

        VisorNodeConfigRenderer.RENDERER.setPlainText(str)

        // Table is absent when called for plain text only.
        if (tbl != null)
            // The tooltip puts the column header in bold before the value, e.g. a header "Port"
            // and value 47100 give "Port" followed by the formatted number.
            VisorNodeConfigRenderer.RENDERER.setToolTipText(
                "<htmL><b>" + tbl.getColumnModel.getColumn(col).getHeaderValue.toString +
                "</b> &#10159; " + tooltip + "</html>")

        VisorNodeConfigRenderer.RENDERER
    }

    // Passing a null table skips the tooltip and header lookup, and the shown text is read back
    // from the label.
    override def toString(data: AnyRef): String = {
      getTableCellRendererComponent(null, data, false, false, 0, 0).asInstanceOf[VisorStyledLabel].getText
    }
}

object VisorNodeConfigRenderer {
    /** Icon for enabled boolean field. */
    private val ON_ICON = VisorImages.icon16("check")

    /** Icon for disabled boolean field. */
    private val OFF_ICON = VisorImages.icon16("sign_forbidden")

    /** Icon to show N/A value. */
    private val NA_ICON = VisorImages.icon16("navigate_minus")

    /** Renderer. */
    private val RENDERER = new VisorStyledLabel()

    // Only the border is fixed here, because alignment and text position are set on each render
    // call.
    RENDERER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))
}

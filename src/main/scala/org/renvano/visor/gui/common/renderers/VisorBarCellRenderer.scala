/*
 * Renders a table cell as a bar filled to a fraction of the cell width, with centred text drawn
 * over it. The renderer acts as its own icon. getTableCellRendererComponent stores the fraction,
 * text and selection flags computed by mkVal. The later paintIcon call reads those fields back, so
 * the fields are shared between the two calls and must be set before each paint.
 */
package org.renvano.visor.gui.common.renderers

import java.awt._
import javax.swing._
import org.renvano.grid.util.scala.impl
import java.lang.Math._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Bar renderer.
 * 
 * @param mkVal Function that calculates renderer value.
 * @param mkStr Function that converts value to string.
 * @param tipTemplate Optional tooltip string that if provided should contain `%s` substring
 *      that will be replaced by actual tooltip value.
 * @param align Alignment mode. Can be one of <code>LEFT</code>, <code>RIGHT</code> or
 *      <code>CENTER</code> (default).
 */
class VisorBarCellRenderer(
    mkVal: (AnyRef, Int) => (Double, String),
    mkStr: (AnyRef) => String,
    tipTemplate: Option[String] = None,
    align: Int = SwingConstants.CENTER)
    extends VisorBaseCellRenderer(tipTemplate, align) with Icon {
    assert(mkVal != null)
    assert(mkStr != null)

    private[this] var sel: Boolean = false
    private[this] var bar: Double = 0.0
    private[this] var str: String = ""
    private[this] var active: Boolean = false

    // Registering itself as the icon makes Swing call paintIcon at the full component size given
    // by getIconWidth and getIconHeight.
    setIcon(this)
    setHorizontalTextPosition(align)

    /** @inheritdoc */
    @impl def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            VisorTheme.addDefaultRenderingHints(g2)

            val w = getWidth
            val h = getHeight

            // bar is a fraction of the width; for example, w=200 and bar=0.35 give bw=70.
            val bw = (w * bar).toInt

            // Draw bar.
            if (bw > 0) {
                g2.setColor(VisorTheme.GGFS_PROFILER_BAR_COLOR)

                // The fill is inset one pixel and capped at w-2, so values above 1 stop at the
                // inner edge.
                g2.fillRect(1, 1, min(bw, w - 2), h - 2)
            }

            val fn = getFont
            val fm = g.getFontMetrics(fn)

            val sw = fm.stringWidth(str)

            // The text is always centred horizontally, whatever align says; for example, w=200 and
            // a 40-pixel string give x1=80.
            val x1 = (w - sw) / 2
            // This puts the baseline so the font's full height is vertically centred in the cell.
            val y1 = (h - fm.getHeight) / 2 + fm.getAscent

            g2.setColor(VisorTheme.PLAF_TABLE_FG_COLOR)
            g2.drawString(str, x1, y1)

            if (sel) {
                // For selected rows, the text is drawn again, clipped to the part right of the
                // bar. The text over the bar keeps the table color, and the text beyond it uses
                // the selection color.
                g2.clipRect(bw + 1, 0, w, h)

                g2.setColor(
                    if (sel)
                        if (active) VisorTheme.TABLE_SEL_FG_COLOR else VisorTheme.TABLE_SEL_FG_INACTIVE_COLOR
                    else
                        VisorTheme.PLAF_TABLE_FG_COLOR)

                g2.drawString(str, x1, y1)
            }
        }
        finally {
            g2.dispose()
        }
    }

    /** @inheritdoc */
    @impl def getIconWidth(): Int = getWidth

    /** @inheritdoc */
    @impl def getIconHeight(): Int = getHeight

    /** @inheritdoc */
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        // The returned flag picks between the active and inactive selection colors in paintIcon.
        active = setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            // Converting the view column to its model index gives mkVal the same column after the
            // user reorders columns.
            val actualCol = tbl.getColumnModel.getColumn(col).getModelIndex

            val (b, s) = mkVal(data, actualCol)

            bar = b
            str = s

            sel = isSel

            // The tooltip reuses the display string produced by mkVal.
            setToolTipByTemplate(s)
        }
        else {
            bar = 0.0
            str = ""

            sel = isSel
        }

        this
    }

    /** @inheritdoc */
    override def toString(data: AnyRef): String = mkStr(data)
}

/**
 * Companion object that provides convenient factory method taking a plain string tooltip template.
 *
 * @see [[VisorBarCellRenderer]]
 */
object VisorBarCellRenderer {
    def apply(
        mkVal: (AnyRef, Int) => (Double, String),
        mkStr: (AnyRef) => String,
        tipTemplate: String,
        align: Int = SwingConstants.CENTER): VisorBarCellRenderer =
        // Option turns a null template into None.
        new VisorBarCellRenderer(mkVal, mkStr, Option(tipTemplate), align)
}

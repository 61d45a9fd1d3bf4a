/*
 * Renders a table cell as a horizontal bar that fills part of the cell, with centred text on top.
 * getTableCellRendererComponent runs mkValue on the cell value and its model column, then stores
 * the fraction, the text and the selection flag in fields. The renderer then paints itself as its
 * own icon, so paintIcon reads those fields. One instance serves every cell, so each paint uses
 * whatever the latest call stored.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.Icon
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Renderer that draw value as bar with numbers inside.
 *
 * @param mkValue Function to extract double value in `[0.0...1.0]` bounds for bar width (0 - zero width, 1 - full width),
 *      and actual value from user value with possible correction by column index.
 * @param mkString Function to show string value for bar.
 * @param tipTemplate Optional template for tooltip.
 * @param align Specifies the horizontal alignment of the icon and text. Default value is [[javax.swing.SwingConstants.CENTER]].
 */
class VisorBarCellRenderer(
    mkValue: (AnyRef, Int) => (Double, String),
    mkString: (AnyRef) => String,
    tipTemplate: Option[String] = None,
    align: Int = 0
) extends VisorBaseCellRenderer(tipTemplate, align) with Icon {
    assert(mkValue != null)
    assert(mkString != null)

    /**
     * State handed from getTableCellRendererComponent to paintIcon and shared by every cell this
     * renderer draws.
     */
    private[this] var sel: Boolean = false
    private[this] var bar: Double = 0.0
    private[this] var str: String = ""

    // The renderer is its own icon, and the icon is the same size as the component, so the bar
    // spans the whole cell.
    setIcon(this)
    setHorizontalTextPosition(align)

    /**
     * Paint icon for given component.
     *
     * @param c The component the icon is associated with.
     * @param g Render handle.
     * @param x X-offset.
     * @param y Y-offset.
     */
    @impl def paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        val g2 = g.create().asInstanceOf[Graphics2D]

        try {
            addDefaultRenderingHints(g2)

            val w = getWidth
            val h = getHeight

            // Turns the fraction into pixels, truncated: w = 100 and bar = 0.376 give bw = 37.
            val bw = (w * bar).asInstanceOf[Int]

            if (bw > 0) {
                g2.setColor(GGFS_PROFILER_BAR_COLOR)
                // Keeps a one-pixel inset on every side: bar = 1.0 at w = 100 gives bw = 100, but
                // only 98 pixels are filled.
                g2.fillRect(1, 1, math.min(bw, w - 2), h - 2)
            }

            val fn = getFont
            val fm = g.getFontMetrics(fn)

            val sw = fm.stringWidth(str)

            // These x and y shadow the offsets passed in, so the text is placed relative to the
            // cell itself: w = 100 and sw = 40 give x = 30.
            val x = (w - sw) / 2
            val y = (h - fm.getHeight) / 2 + fm.getAscent

            g2.setColor(PLAF_TABLE_FG_COLOR)
            g2.drawString(str, x, y)

            if (sel) {
                // Limits the second drawing to the area right of the bar. On a selected row, text
                // over the empty area takes the selection colour, and text over the bar keeps the
                // table colour.
                g2.clipRect(bw + 1, 0, w, h)
                g2.setColor(TABLE_SEL_FG_COLOR)
                g2.drawString(str, x, y)
            }
        }
        finally {
            g2.dispose()
        }
    }

    /**
     * Gets the width of this icon.
     *
     * @return The width of this icon.
     */
    @impl def getIconWidth(): Int = {
        getWidth
    }

    /**
     * Gets the height of this icon.
     *
     * @return The height of this icon.
     */
    @impl def getIconHeight(): Int = {
        getHeight
    }

    /**
     * Returns the component used for drawing the cell.
     *
     * @param tbl Table.
     * @param data Cell value.
     * @param isSel Whether or not the cell is selected.
     * @param hasFocus Whether or not the cell has focus.
     * @param row The row index of the cell being drawn.
     * @param col The column index of the cell being drawn.
     * @return Cell component.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        // For null data, an empty bar with no text is drawn.
        if (data != null) {
            // Conversion from view index to model index.
            val actualCol = tbl.getColumnModel.getColumn(col).getModelIndex

            val (b, s) = mkValue(data, actualCol)

            bar = b
            str = s

            sel = isSel

            setToolTipByTemplate(s)
        }
        else {
            bar = 0.0
            str = ""

            sel = isSel
        }

        this
    }

    /** Render value as string. */
    override def toString(data: AnyRef): String = mkString(data)
}

/**
 * Static helper to simplify using of `VisorBarCellRenderer`.
 */
object VisorBarCellRenderer {
    def apply(mkValue: (AnyRef, Int) => (Double, String), mkString: (AnyRef) => String,
        tipTemplate: String, align: Int = 0): VisorBarCellRenderer = {
        // A null template becomes None.
        val tt = if (tipTemplate != null) Some(tipTemplate) else None

        new VisorBarCellRenderer(mkValue, mkString, tt, align)
    }
}

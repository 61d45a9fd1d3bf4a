/*
 * Draws a filled horizontal bar behind a table cell's text. The renderer is its own icon:
 * rendering stores the fraction from mkValue in bar, and paintIcon later fills that share of the
 * cell width. The companion apply wraps a plain tooltip template string in an Option.
 */
package org.renvano.visor.gui.common.renderers

import java.awt._
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Renderer to show a number as progress bar in table cell.
 */
class VisorBarCellRenderer(
    mkValue: (AnyRef, Int) ⇒ (Double, String),
    mkString: (AnyRef) ⇒ String,
    tipTemplate: Option[String] = None,
    align: Int = SwingConstants.CENTER
) extends VisorBaseCellRenderer(tipTemplate, align) with VisorOddEvenRendered with Icon {
    // Both functions are called on every non-null cell, so neither may be null.
    assert(mkValue != null)
    assert(mkString != null)

    /**
     * This is the bar fraction of the cell width, kept between rendering and painting. It is reset
     * to zero for null cells.
     */
    private[this] var bar = 0.0

    // Registering this object as its own icon makes Swing call paintIcon on every paint.
    setIcon(this)
    setHorizontalTextPosition(align)

    @impl def paintIcon(c: java.awt.Component, g: java.awt.Graphics, x: Int, y: Int) {
        val g2 = g.asInstanceOf[Graphics2D]

        g2.setColor(GGFS_PROFILER_BAR_COLOR)
        // The given x and y are ignored. For example, a 200 px wide cell with bar 0.25 gets a
        // rectangle 50 px wide, from (1,1) to 2 px short of the bottom.
        g2.fillRect(1, 1, (getWidth * bar).toInt, getHeight - 2)
    }

    /**
     * The icon size equals the component size, so the bar can span the whole cell.
     */
    @impl def getIconWidth(): Int = getWidth

    @impl def getIconHeight(): Int = getHeight

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            // The view column is converted to the model index, so mkValue gets the same column
            // after the user reorders columns.
            val actualCol = tbl.getColumnModel.getColumn(col).getModelIndex

            val (b, s) = mkValue(data, actualCol)

            bar = b
            setString(s)
        }
        else {
            bar = 0.0
            setString("")
        }

        this
    }

    /**
     * Gets string representation of cell value.
     *
     * @param data Cell data.
     * @return String representation of given cell data.
     */
    override def toString(data: AnyRef) = mkString(data)
}

/**
 * Commons utility methods for renderer creation.
 */
object VisorBarCellRenderer {
    def apply(mkValue: (AnyRef, Int) ⇒ (Double, String), mkString: (AnyRef) ⇒ String,
        tipTemplate: String, align: Int = SwingConstants.CENTER) =
        // A null template becomes None here.
        new VisorBarCellRenderer(mkValue, mkString, Option(tipTemplate), align)
}

/*
 * Paints a Metal-style etched border around a scroll pane, optionally without its top edge. The
 * dark outline is drawn first, then a highlight line one pixel to the right and below it. Finally,
 * the pixels where the column and row headers meet the border are painted over. The top flag also
 * controls the top inset, so the reserved space matches what is drawn.
 */
package org.renvano.visor.gui.common.borders

import javax.swing.plaf.metal.{MetalLookAndFeel, MetalBorders}
import java.awt._
import javax.swing.{JViewport, JScrollPane}

/**
 * Metal scroll pane border that can optionally omit its top edge.
 */
class VisorScrollPaneBorder(top: Boolean = true) extends MetalBorders.ScrollPaneBorder {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        // Only JScrollPane components get a border; any other component is left unpainted.
        c match {
            case scroll: JScrollPane =>
                val colHeader = scroll.getColumnHeader
                val colHeaderHeight = if (colHeader == null) 0 else colHeader.getHeight

                val rowHeader = scroll.getRowHeader
                val rowHeaderWidth = if (rowHeader == null) 0 else rowHeader.getWidth

                g.translate(x, y)

                g.setColor(MetalLookAndFeel.getControlDarkShadow)
                if (top)
                    g.drawRect(0, 0, w - 2, h - 2)
                else {
                    // Without the top edge, only the left, right and bottom dark lines are drawn.
                    g.drawLine(0, 0, 0, h - 2)
                    g.drawLine(w - 2, 0, w - 2, h - 2)
                    g.drawLine(0, h - 2, w - 2, h - 2)
                }

                g.setColor(MetalLookAndFeel.getControlHighlight)
                g.drawLine(w - 1, 1, w - 1, h - 1)
                g.drawLine(1, h - 1, w - 1, h - 1)

                // Vertical offset of the header joint. For example, with a top edge and a 20-pixel
                // column header, the pixel at y = 22 on the right dark line is repainted.
                val dy = if (top) 2 else 1

                // Clear the pixels where the headers meet the border.
                g.setColor(MetalLookAndFeel.getControl)
                g.drawLine(w - 2, dy + colHeaderHeight, w - 2, dy + colHeaderHeight)
                g.drawLine(1 + rowHeaderWidth, h - 2, 1 + rowHeaderWidth, h - 2)

                g.translate(-x, -y)

            case _=>
        }
    }

    override def getBorderInsets(c: Component, insets: Insets) = {
        // The top inset is 1 only when a top line is drawn. The right and bottom insets are 2, to
        // fit both the dark line and the highlight line.
        insets.set(if (top) 1 else 0, 1, 2, 2)

        insets
    }
}

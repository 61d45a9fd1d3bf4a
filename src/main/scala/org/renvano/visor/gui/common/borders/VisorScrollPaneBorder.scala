/*
 * An etched border for scroll panes: a dark outline inset from the right and bottom edges, with
 * highlight lines on the outer right and bottom. Passing top = false drops the top line and the
 * top inset. Single control-coloured pixels are placed where the column and row headers end.
 * Components that are not JScrollPane get no painting.
 */
package org.renvano.visor.gui.common.borders

import java.awt.{Component, Graphics, Insets}
import javax.swing.JScrollPane
import javax.swing.plaf.metal.{MetalBorders, MetalLookAndFeel}

/**
 * Scroll pane border.
 */
class VisorScrollPaneBorder(top: Boolean = true) extends MetalBorders.ScrollPaneBorder {
    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
        c match {
            case pane: JScrollPane =>
                val colHeader = pane.getColumnHeader
                // A missing header counts as zero size.
                val colHeaderHeight = if (colHeader == null) 0 else colHeader.getHeight

                val rowHeader = pane.getRowHeader
                val rowHeaderWidth = if (rowHeader == null) 0 else rowHeader.getWidth

                g.translate(x, y)

                g.setColor(MetalLookAndFeel.getControlDarkShadow)

                if (top)
                    g.drawRect(0, 0, w - 2, h - 2)
                else {
                    g.drawLine(0, 0, 0, h - 2)
                    g.drawLine(w - 2, 0, w - 2, h - 2)
                    g.drawLine(0, h - 2, w - 2, h - 2)
                }

                g.setColor(MetalLookAndFeel.getControlHighlight)
                g.drawLine(w - 1, 1, w - 1, h - 1)
                g.drawLine(1, h - 1, w - 1, h - 1)

                // With top = true and a 20-pixel column header, the right-edge pixel lands at y =
                // 22.
                val dy = if (top) 2 else 1

                g.setColor(MetalLookAndFeel.getControl)
                // Each line has identical endpoints, so it paints one pixel in the control colour.
                g.drawLine(w - 2, dy + colHeaderHeight, w - 2, dy + colHeaderHeight)
                g.drawLine(1 + rowHeaderWidth, h - 2, 1 + rowHeaderWidth, h - 2)

                g.translate(-x, -y)
            case _ =>
        }
    }

    override def getBorderInsets(c: Component, insets: Insets): Insets = {
        // Insets are top 1 (or 0 without the top line), left 1, bottom 2 and right 2, matching the
        // lines drawn. The caller's Insets object is filled and returned.
        insets.set(if (top) 1 else 0, 1, 2, 2)

        insets
    }
}

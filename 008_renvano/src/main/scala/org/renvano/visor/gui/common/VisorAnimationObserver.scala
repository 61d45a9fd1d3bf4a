/*
 * Repaints one table cell each time an animated image in it gets a new frame or finishes loading.
 */
package org.renvano.visor.gui.common

import javax.swing.JTable
import java.awt.Image
import java.awt.image.ImageObserver

/**
 * Image observer that repaints a table cell when an animated image in it updates.
 */
class VisorAnimationObserver(
    tbl: JTable,
    row: Int,
    col: Int
) extends ImageObserver {
    assert(tbl != null)
    assert(row >= 0)
    assert(col >= 0)

    override def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Redraws only that cell's rectangle, not the whole table.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
            tbl.repaint(tbl.getCellRect(row, col, false))
        }

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

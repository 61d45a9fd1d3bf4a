/*
 * Repaints one table cell as frames of an animated image arrive, so the image animates inside that
 * cell.
 */
package org.renvano.visor.gui.common

import javax.swing._
import java.awt.image.ImageObserver
import java.awt._

/**
 * Animated image observer.
 *
 * @param tbl Table.
 * @param row Row.
 * @param col Column.
 */
class VisorAnimationObserver(tbl: JTable, row: Int, col: Int) extends ImageObserver {
    assert(tbl != null)
    assert(row >= 0)
    assert(col >= 0)

    override def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Only the cell's rectangle is repainted, on a new frame or a complete image. Once ALLBITS
        // or ABORT is set, the method returns false so updates stop.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            tbl.repaint(tbl.getCellRect(row, col, false))

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

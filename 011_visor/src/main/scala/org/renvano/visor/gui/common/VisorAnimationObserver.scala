package org.renvano.visor.gui.common

import javax.swing.JTable
import java.awt.image.ImageObserver
import java.awt.Image

/**
 * Image observer for table animation.
 *
 * @param tbl Table to observe.
 * @param row Row index of animated cell.
 * @param col Column index of animated cell.
 */
class VisorAnimationObserver(private[this] val tbl: JTable, private[this] val row: Int, private[this] val col: Int)
    extends ImageObserver {
    assert(tbl != null)
    assert(row >= 0)
    assert(col >= 0)

    override def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Repaint only the animated cell when a frame or the whole image is ready. Returning false
        // after ALLBITS or ABORT stops further updates.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            tbl.repaint(tbl.getCellRect(row, col, false))

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

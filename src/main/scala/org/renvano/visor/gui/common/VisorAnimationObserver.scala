package org.renvano.visor.gui.common

import java.awt.Image
import java.awt.image.ImageObserver
import javax.swing._

/**
 * Animation image observer for Visor table.
 *
 * @param tbl Table to observe.
 * @param row Row in the table.
 * @param col Column in the table.
 */
class VisorAnimationObserver(tbl: JTable, row: Int, col: Int) extends ImageObserver {
    assert(tbl != null)
    assert(row >= 0)
    assert(col >= 0)

    /**
     * @param img Image.
     * @param flags Flags.
     * @param x X.
     * @param y Y.
     * @param width Width.
     * @param height Height.
     */
    override def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Repaints only this cell, once a new frame or the whole image arrives. Returning false on
        // ALLBITS or ABORT ends further updates.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            tbl.repaint(tbl.getCellRect(row, col, false))

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

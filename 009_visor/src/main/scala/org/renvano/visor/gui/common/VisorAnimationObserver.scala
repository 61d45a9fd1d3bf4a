/*
 * Repaints one table cell whenever an animated image drawn in it reports a new frame or a complete
 * image.
 */
package org.renvano.visor.gui.common

import java.awt.Image
import javax.swing.JTable
import java.awt.image.ImageObserver

/**
 * Image observer that repaints a table cell while an animated image in it updates.
 */
class VisorAnimationObserver(tbl: JTable, row: Int, col: Int) extends ImageObserver {
    assert(tbl != null)
    assert(row >= 0)
    assert(col >= 0)

    /**
     * Returns false once ALLBITS or ABORT is set, which tells the image producer to stop sending
     * updates; until then it returns true.
     */
    override def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int) = {
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            tbl.repaint(tbl.getCellRect(row, col, false))

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

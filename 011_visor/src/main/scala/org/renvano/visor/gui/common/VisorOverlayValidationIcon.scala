/*
 * Paints a warning or error image over a Swing component through a JLayer and swaps the
 * component's tool tip to match the current state. The good, warning and error methods all go
 * through setState, which stores the image that the layer's paint reads, sets the tip and
 * repaints; a null image, as in the good state, means nothing is drawn.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing._
import javax.swing.plaf.LayerUI

/**
 * Visor overlay validation icon.
 */
class VisorOverlayValidationIcon[T <: JComponent] (
    view: T,
    goodTip: String,
    warningImg: Image,
    warningTip: String,
    errorImg: Image,
    errorTip: String,
    horizontalAlignment: Int = SwingConstants.LEFT,
    verticalAlignment: Int = SwingConstants.CENTER) {

    /**
     * Null until warning or error is called, and good sets it back to null, so the icon disappears
     * on the next repaint.
     */
    private[this] var image: Image = _

    view.setToolTipText(goodTip)

    // Add UI layer to the view.
    val layered = new JLayer[T](view, new LayerUI[T] {
        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            if (image != null) {
                // Any value other than CENTER or RIGHT, LEFT included, puts the image 2 pixels
                // from the left edge; RIGHT leaves a 2-pixel gap on the right.
                val x = horizontalAlignment match {
                    case SwingConstants.CENTER => (view.getWidth - image.getWidth(null)) / 2
                    case SwingConstants.RIGHT => view.getWidth - image.getWidth(null) - 2
                    case _ => 2
                }

                val y = verticalAlignment match {
                    case SwingConstants.CENTER => (view.getHeight - image.getHeight(null)) / 2
                    case SwingConstants.BOTTOM => view.getHeight - image.getHeight(null)
                    case _ => 0
                }

                g.drawImage(image, x, y, null)
            }
        }
    })

    /**
     * @param img Optional state image.
     * @param tip Tool tip.
     */
    private[this] def setState(img: Image, tip: String) {
        image = img

        view.setToolTipText(tip)

        view.repaint()
    }

    /**
     * Sets good state.
     */
    def good() {
        setState(null, goodTip)
    }

    /**
     * Sets warning state.
     */
     def warning() {
        setState(warningImg, warningTip)
    }

    /**
     * Sets error state.
     */
    def error() {
        setState(errorImg, errorTip)
    }
}

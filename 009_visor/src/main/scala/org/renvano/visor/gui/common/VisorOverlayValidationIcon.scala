/*
 * Wraps a component in a JLayer that paints a state image over it and switches the component's
 * tooltip among three texts. good clears the image, while warning and error set their own image
 * and tip, and each repaints so paint picks up the change. The image position comes from Swing
 * alignment constants.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.plaf.LayerUI
import javax.swing.{JComponent, JLayer, SwingConstants}

/**
 * Validation overlay.
 *
 */
class VisorOverlayValidationIcon[T <: JComponent](
    view: T,
    goodTip: String,
    warningImg: Image,
    warningTip: String,
    errorImg: Image,
    errorTip: String,
    horizontalAlignment: Int = SwingConstants.LEFT,
    verticalAlignment: Int = SwingConstants.CENTER
    ) {
    /** Current image. */
    private[this] var image: Image = _

    // The component starts in the good state: no image and the good tooltip.
    view.setToolTipText(goodTip)

    private[this] def setState(img: Image, tip: String) {
        this.image = img

        view.setToolTipText(tip)
        view.repaint()
    }

    /**
     * Set good state.
     */
    def good() {
        setState(null, goodTip)
    }

    /**
     * Set warning state.
     */
    def warning() {
        setState(warningImg, warningTip)
    }

    /**
     * Set error state.
     */
    def error() {
        setState(errorImg, errorTip)
    }

    /**
     * Define layer UI.
     */
    val layered = new JLayer[T](view, new LayerUI[T] {
        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            if (image != null) {
                // Alignment values not listed fall back to the left edge, 2 pixels in.
                val x = horizontalAlignment match {
                    // A 100 pixel wide view with a 16 pixel image puts it at x = 42.
                    case SwingConstants.CENTER => (view.getWidth - image.getWidth(null)) / 2
                    case SwingConstants.RIGHT => view.getWidth - image.getWidth(null) - 2
                    case SwingConstants.LEFT | _ => 2
                }

                val y = verticalAlignment match {
                    case SwingConstants.CENTER => (view.getHeight - image.getHeight(null)) / 2
                    case SwingConstants.BOTTOM => view.getHeight - image.getHeight(null)
                    case SwingConstants.TOP | _ => 0
                }

                g.drawImage(image, x, y, null)
            }
        }
    })
}

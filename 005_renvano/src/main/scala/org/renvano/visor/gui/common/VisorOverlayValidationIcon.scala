/*
 * Overlays a status image on a component through a JLayer and keeps the component's tooltip
 * matched to one of three states. good clears the image, while warning and error install their own
 * image and tip; every change repaints, so paint picks up the new image.
 */
package org.renvano.visor.gui.common

import java.awt.{Graphics, Image}
import javax.swing.plaf.LayerUI
import javax.swing.{JComponent, JLayer, SwingConstants}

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
    // The component starts in the good state, with no image and the good tip.
    view.setToolTipText(goodTip)

    private[this] var image: Image = null

    val layered: JLayer[T] = new JLayer(view, new LayerUI[T] {
        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            if (image ne null) {
                val x = horizontalAlignment match {
                    // Right alignment keeps a 2 pixel gap from the edge, like the left default;
                    // bottom alignment has no gap, and unrecognized values fall back to left or
                    // top.
                    case SwingConstants.RIGHT ⇒ view.getWidth - image.getWidth(null) - 2
                    case SwingConstants.CENTER ⇒ (view.getWidth - image.getWidth(null)) / 2
                    case _ ⇒ 2 // Default is left.
                }

                val y = verticalAlignment match {
                    case SwingConstants.BOTTOM ⇒ view.getHeight - image.getHeight(null)
                    case SwingConstants.CENTER ⇒ (view.getHeight - image.getHeight(null)) / 2
                    case _ ⇒ 0 // Default is top.
                }

                g.drawImage(image, x, y, null)
            }
        }
    })

    private[this] def setState(img: Image, tip: String) {
        image = img

        view.setToolTipText(tip)
        view.repaint()
    }

    def good() {
        setState(null, goodTip)
    }

    def warning() {
        setState(warningImg, warningTip)
    }

    def error() {
        setState(errorImg, errorTip)
    }
}

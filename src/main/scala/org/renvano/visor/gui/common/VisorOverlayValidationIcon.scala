/*
 * Wraps a component in a JLayer that paints a warning or error image over it and switches its
 * tooltip to match the current validation state. good, warning and error all go through setState,
 * which stores the image, sets the tooltip and repaints. The layer's painter reads that image on
 * the next paint and draws nothing when it is null.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing.plaf.LayerUI
import javax.swing.{JComponent, JLayer, SwingConstants}

/**
 * Special layered UI to show validation results on given component.
 *
 * @param view View that need to be overlaid with validations icon.
 * @param goodTip Tooltip for good state.
 * @param warningImg Warning image.
 * @param warningTip Tooltip for warning state.
 * @param errorImg Error image.
 * @param errorTip Tooltip for error state.
 * @param horizontalAlignment Horizontal alignment.
 * @param verticalAlignment Vertical alignment.
 */
class VisorOverlayValidationIcon[T <: JComponent](
    view: T,
    goodTip: String,
    warningImg: Image,
    warningTip: String,
    errorImg: Image,
    errorTip: String,
    horizontalAlignment: Int = SwingConstants.LEFT,
    verticalAlignment: Int = SwingConstants.CENTER) {
    view.setToolTipText(goodTip)

    /**
     * Null means the good state, in which only the tooltip changes and nothing is drawn.
     */
    private[this] var image: Image = null

    private[this] def setState(img: Image, tip: String) {
        image = img

        view.setToolTipText(tip)

        view.repaint()
    }

    val layered= {
        val ui = new LayerUI[T]() {
            override def paint(g: Graphics, c: JComponent) {
                super.paint(g, c)

                // Paint image over all.
                if (image != null) {
                    // Positions come from the view's size, with a 2-pixel inset at left and right:
                    // a 16-pixel image aligned RIGHT on a 100-pixel-wide view starts at 82.
                    // Unrecognised alignments fall back to left and top.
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
        }

        new JLayer[T](view, ui)
    }

    /**
     * Called when input is good.
     */
    def good() {
        setState(null, goodTip)
    }

    /**
     * Called when input is not good.
     */
    def warning() {
        setState(warningImg, warningTip)
    }

    /**
     * Called when input is bad.
     */
    def error() {
        setState(errorImg, errorTip)
    }
}

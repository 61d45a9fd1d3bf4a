package org.renvano.visor.gui.common

import java.awt.{Rectangle, RenderingHints, Graphics2D, Image}
import javax.swing.{SwingUtilities, JComponent}

import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme
import org.jdesktop.jxlayer.JXLayer
import org.jdesktop.jxlayer.plaf.AbstractLayerUI

/**
 * Overlay message.
 *
 * @param view Component to show message over.
 * @param initOn Initial state.
 * @param top Y-axis offset from the centralized location.
 * @param left X-axis offset from the centralized location.
 * @param image Optional image for the message.
 * @param message Message text.
 */
class VisorOverlayMessage[T <: JComponent] (
    view: T,
    initOn: Boolean,
    top: Int,
    left: Int,
    image: Option[Image],
    var message: Seq[String]) {
    assert(view != null)
    assert(message != null)
    // Checked only at construction; "message" is a var, and widths.max throws if it is later set
    // to an empty sequence.
    assert(message.nonEmpty)

    /**
     * Written by show/hide and read in paintLayer, so volatile makes a change visible to the
     * painting thread.
     */
    @volatile private var on: Boolean = false

    private var horMargin: Int = VisorOverlayMessage.HOR_MARGIN
    private var verMargin: Int = VisorOverlayMessage.VER_MARGIN

    val layered: JXLayer[T] = new JXLayer[T](view, new AbstractLayerUI[T]() {
        override def paintLayer(g: Graphics2D, layer: JXLayer[_ <: T]) {
            super.paintLayer(g, layer)

            if (on) {
                val fm = g.getFontMetrics

                val widths = message map (s => fm.charsWidth(s.toCharArray, 0, s.length))

                val maxW = widths.max

                val w = layer.getWidth
                val h = layer.getHeight

                val fh = fm.getHeight + 2
                // The box width is capped so side margins stay inside the layer. With maxW = 100
                // and margins of 20, w2 = 140 unless w - 40 is smaller.
                val w2 = math.min(horMargin * 2 + maxW, w - horMargin * 2)
                // With two lines and a font height of 14, fh = 16, so h2 = 40 + 32 = 72, capped at
                // the layer height.
                val h2 = math.min(verMargin * 2 + message.length * fh, h)
                val x = (w - w2) / 2 + left
                var y = (h - h2) / 2 + top

                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.setColor(VisorTheme.OVERLAY_MESSAGE_BORDER_COLOR)

                g.fillRoundRect(x, y, w2, h2, 12, 12)
                g.setColor(VisorTheme.OVERLAY_MESSAGE_BACKGROUND_COLOR)
                g.fillRoundRect(x + 1, y + 1, w2 - 2, h2 - 2, 12, 12)

                // Image, if provided
                image foreach (img => g.drawImage(img, x + 5, y + 4, null))

                g.setColor(VisorTheme.OVERLAY_MESSAGE_FOREGROUND_COLOR)

                // drawString takes a baseline, so the first line sits 30 pixels below the box top.
                y += 30

                for (i <- 0 until message.length) {
                    if (i == 0)
                        // Each line derives from the previous font, so PLAIN is needed to undo the
                        // bold of the first line.
                        g.setFont(g.getFont.deriveFont(java.awt.Font.BOLD))
                    else
                        g.setFont(g.getFont.deriveFont(java.awt.Font.PLAIN))

                    val pad = math.max(left, 2)
                    val viewR = new Rectangle(pad, 0, w - pad * 2 - horMargin * 2, h)
                    val textR = new Rectangle()

                    // Lines wider than viewR come back shortened by Swing's label layout.
                    val txt = SwingUtilities.layoutCompoundLabel(g.getFontMetrics, message(i),
                        null, 0, 0, 0, 0, viewR, new Rectangle(), textR, 0)

                    g.drawString(txt, horMargin + pad + textR.x, y)

                    y += fh
                }
            }
        }
    })

    /**
     * Assigns margins.
     *
     * @param horMargin Horizontal margin.
     * @param verMargin Vertical margin.
     */
    def setMargins(horMargin: Int, verMargin: Int) {
        // Takes effect at the next paint; no repaint is requested here.
        this.horMargin = horMargin
        this.verMargin = verMargin
    }

    // Applies the initial state.
    if (initOn) show()

    /**
     * Switches on this overlay message.
     */
    def show() {
        if (!on) {
            on = true

            view.repaint()
        }
    }

    /**
     * Switches off this overlay message.
     */
    def hide() {
        if (on) {
            on = false

            view.repaint()
        }
    }

    /**
     * Shows or hides this overlay message.
     *
     * @param state Visible state.
     */
    def setVisible(state: Boolean) {
        if (state) show() else hide()
    }
}

object VisorOverlayMessage {
    private final val VER_MARGIN: Int = 20
    private final val HOR_MARGIN: Int = 20
    private final val CORNER_SIZE: Int = 12

    private final val SIGN_WARNING = Some(VisorImages.image16("sign_warning_bw"))

    /**
     * Creates two-line overlay message with warning sign.
     *
     * @param view Component to show message over.
     * @param msg1 First line of the message.
     * @param msg2 Second line of the message.
     */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String): VisorOverlayMessage[T] = {
        // Shown immediately, 8 pixels below centre.
        new VisorOverlayMessage[T](view, true, 8, 0, SIGN_WARNING, Seq(msg1, msg2))
    }

    /**
     * Creates overlay message with warning sign.
     *
     * @param view Component to show message over.
     * @param msg Message lines.
     */
    def apply[T <: JComponent](view: T, msg: Seq[String]): VisorOverlayMessage[T] = {
        new VisorOverlayMessage[T](view, true, 8, 0, SIGN_WARNING, msg)
    }
}

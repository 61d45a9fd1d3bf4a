/*
 * Wraps a Swing component in a JLayer that paints a centered overlay on top of it: either an
 * animated busy icon, or a rounded box with a bold first line, plain following lines and an
 * optional corner image. Two volatile flags, set by showIcon, showMessage and hide, decide what
 * paint draws, and each setter repaints the view afterwards. While the busy icon is shown, mouse,
 * motion and key input reaching the layer is consumed. The overlay only appears where `layered` is
 * displayed in place of the view.
 */
package org.renvano.visor.gui.common

import java.awt.event.InputEvent
import java.awt.image.ImageObserver
import java.awt.{AWTEvent, Graphics, Graphics2D, Image}
import javax.swing.plaf.LayerUI
import javax.swing.{ImageIcon, JComponent, JLayer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * UI for displaying overlay busy message on given component.
 * Message consist of few lines of text in the center of component.
 *
 * <b>Note:</b>
 * <ul>
 *     <li>
 *         Use `showIcon()` and `showMessage()` methods to show busy icon or messages.
 *     </li>
 *     <li>Use `hide()` method to hide message.</li>
 * </ul>
 */
class VisorOverlayBusyMessage[T <: JComponent](
    view: T,
    top: Int,
    left: Int,
    image: Option[Image],
    busyIcon: ImageIcon,
    var messages: Seq[String]
) extends ImageObserver {
    import VisorOverlayBusyMessage._

    assert(view != null)
    assert(busyIcon != null)
    assert(messages != null)
    // At least two messages are required; paint treats the first as a bold heading and calls max
    // on the widths, which throws on an empty sequence.
    assert(messages.length >= 2)

    // Busy flag.
    @volatile private[this] var busy = false

    // Whether this overlay message is visible or not.
    @volatile private[this] var visible = false

    /**
     * Shows busy icon instead of message with given messages.
     */
    def showIcon() {
        // Both flags must be true for eventDispatched to swallow input, and paint then draws the
        // icon instead of the text box.
        busy = true
        visible = true

        view.repaint()
    }

    /**
     * Show or hide message.
     *
     * @param show `True` to show message or `false` to hide it.
     */
    def showMessage(show: Boolean) {
        // Clearing busy switches paint to the text box and lets input through again, even when
        // show is true.
        busy = false
        visible = show

        view.repaint()
    }

    /**
     * Hide overlay message.
     */
    def hide() {
        // Only visibility is cleared; busy keeps its value but has no effect, because paint and
        // eventDispatched both check visible first.
        visible = false

        view.repaint()
    }

    val layered: JLayer[T] = new JLayer(view, new LayerUI[T] {
        override def installUI(c: JComponent) {
            super.installUI(c)

            // Without this mask the layer receives no mouse, motion or key events, so
            // eventDispatched could not consume them.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK |
                AWTEvent.KEY_EVENT_MASK)
        }

        override def uninstallUI(c: JComponent) {
            // Resetting the mask stops a removed layer from intercepting events.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
            if (visible && busy) {
                e match {
                    // Consuming input events blocks interaction with the wrapped component while
                    // busy; other event types pass untouched.
                    case ie: InputEvent ⇒ ie.consume()
                    case _ ⇒ ()
                }
            }
        }

        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            if (visible) {
                val g2 = g.asInstanceOf[Graphics2D]

                g2.addRenderingHints(HINTS)

                val w = c.getWidth
                val h = c.getHeight

                if (busy) {
                    val img = busyIcon.getImage
                    // Centers the icon, then shifts it by left and top; a 24 pixel icon in a 200
                    // by 100 view with top 8 lands at x 88, y 46. Passing this as observer routes
                    // frame updates to imageUpdate.
                    val x = (w - img.getWidth(VisorOverlayBusyMessage.this)) / 2 + left
                    val y = (h - img.getHeight(VisorOverlayBusyMessage.this)) / 2 + top

                    g2.drawImage(img, x, y, VisorOverlayBusyMessage.this)
                }
                else {
                    val normalFont = g2.getFont
                    // Style value 1 is Font.BOLD, used only for the first message.
                    val boldFont = normalFont.deriveFont(1)

                    val nfm = g2.getFontMetrics(normalFont)
                    val bfm = g2.getFontMetrics(boldFont)

                    val msgs = messages.zipWithIndex

                    val widths = msgs.map { case (s, i) ⇒ if (i == 0) bfm.stringWidth(s) else nfm.stringWidth(s)}

                    val maxW = widths.max

                    // Every line, including the bold heading, advances by the normal font height
                    // plus two pixels.
                    val fh = nfm.getHeight + 2

                    // The box is text plus margins, capped so a margin remains on each side
                    // horizontally and at the view height vertically; two lines with a 14 pixel
                    // font height give fh 16 and h2 = 36 + 32 = 68.
                    val w2 = Math.min(2 * HOR_MARGIN + maxW, w - 2 * HOR_MARGIN)
                    val h2 = Math.min(2 * VER_MARGIN + messages.size * fh, h)

                    val x0 = (w - w2) / 2 + left
                    var y0 = (h - h2) / 2 + top

                    g2.setColor(OVERLAY_MESSAGE_BORDER_COLOR)
                    // The border color fills the whole shape and the background is painted one
                    // pixel inside it, leaving a one pixel outline.
                    g2.fillRoundRect(x0, y0, w2, h2, CORNER_SIZE, CORNER_SIZE)

                    g2.setColor(OVERLAY_MESSAGE_BACKGROUND_COLOR)
                    g2.fillRoundRect(x0 + 1, y0 + 1, w2 - 2, h2 - 2, CORNER_SIZE, CORNER_SIZE)

                    // The optional image sits near the box's top-left corner; with a null observer
                    // an image that is not yet loaded triggers no repaint.
                    image.foreach(img ⇒ g2.drawImage(img, x0 + 5, y0 + 4, null))

                    g2.setColor(OVERLAY_MESSAGE_FOREGROUND_COLOR)

                    // The first baseline is a fixed 33 pixels below the box top, independent of
                    // VER_MARGIN and font size.
                    y0 += 33

                    for ((s, i) ← msgs) {
                        g2.setFont(if (i == 0) boldFont else normalFont)

                        g2.drawString(s, x0 + (w2 - widths(i)) / 2, y0)

                        y0 += fh
                    }
                }
            }
        }
    })

    @impl override def imageUpdate(
        img: Image,
        flags: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ): Boolean = {
        // Repainting on each new frame or on completion keeps an animated GIF moving; returning
        // false after ALLBITS or ABORT stops further updates.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            view.repaint()

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

object VisorOverlayBusyMessage {
    /**
     * Creates overlay busy message on given component with given messages and default icons.
     *
     * @param view Component.
     * @param msgs Sequence of messages for overlay.
     */
    def apply[T <: JComponent](view: T, msgs: Seq[String]): VisorOverlayBusyMessage[T] =
        // Defaults shift the overlay 8 pixels down with no horizontal offset and put the warning
        // sign in the box corner.
        new VisorOverlayBusyMessage(view, 8, 0, DFLT_SIGN_WARNING, DFLT_BUSY_ICON, msgs)

    /**
     * Creates overlay busy message on given component with default icons.

     * @param view Component.
     * @param msg1 First message (bold font will be used).
     * @param msg2 Second message.
     */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String): VisorOverlayBusyMessage[T] =
        apply(view, Seq(msg1, msg2))

    /** Default vertical margin for message. */
    private final val VER_MARGIN = 18

    /** Default horizontal margin for message. */
    private final val HOR_MARGIN = 25

    /** Corner radius for message border. */
    private final val CORNER_SIZE = 12

    /** Default warning icon. */
    private final val DFLT_SIGN_WARNING = Some(VisorImages.image16("sign_warning_bw"))

    /** Default busy icon. */
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")
}

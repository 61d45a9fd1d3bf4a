/*
 * Wraps a Swing component in a JLayer that draws one of two overlays on top of it: a centered
 * animated busy icon, or a rounded box listing text lines with the first one in bold. Two volatile
 * flags, busy and visible, decide what paint draws and whether input events reaching the layer are
 * consumed. showIcon, showMessage and hide only set these flags and request a repaint, so they may
 * be called from any thread. The instance is also the image observer for the animated icon and
 * repaints the view on each new frame.
 */
package org.renvano.visor.gui.common

import java.awt._
import java.awt.event.InputEvent
import java.awt.image.ImageObserver
import javax.swing.plaf.LayerUI
import javax.swing.{ImageIcon, JComponent, JLayer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing.SwingUtilities._

/**
 * Busy panel message.
 */
object VisorOverlayBusyMessage {
    /** Default size of the shade corner. */
    private final val CORNER_SIZE = 12

    /** Default vertical margin. */
    private final val VER_MARGIN = 20

    /** Default horizontal margin. */
    private final val HOR_MARGIN = 20

    /** Default sign warning image. */
    private final val DFLT_SIGN_WARNING = Some(VisorImages.image16("sign_warning_bw"))

    /** Default busy icon. */
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")

    /**
     * @param view View.
     * @param msgs Messages to show.
     */
    def apply[T <: JComponent](view: T, msgs: Seq[String]) =
        // The top offset of 8 moves the overlay 8 pixels below center, and the left offset of 0
        // keeps it centered horizontally.
        new VisorOverlayBusyMessage[T](view, 8, 0, DFLT_SIGN_WARNING, DFLT_BUSY_ICON, msgs)
    
    /**
     * @param view View.
     * @param msg1 First message to show.
     * @param msg2 Second message to show.
     */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String): VisorOverlayBusyMessage[T] =
        apply(view, Seq(msg1, msg2))
}

import org.renvano.visor.gui.common.VisorOverlayBusyMessage._

/**
 * Busy panel message.
 *
 * @param view View.
 * @param top Component top offset from center.
 * @param left Component left offset from center.
 * @param image Sign image.
 * @param busyIcon Busy icon.
 * @param messages Messages to display, at least 2 messages should be provided.
 */
class VisorOverlayBusyMessage[T <: JComponent](
    view: T,
    top: Int,
    left: Int,
    image: Option[Image],
    busyIcon: ImageIcon,
    var messages: Seq[String]
) extends ImageObserver {
    // Check arguments.
    assert(view != null)
    assert(busyIcon != null)
    // Paint takes the maximum of the message widths, which needs a non-empty sequence; this check
    // runs only here, while messages is a public var read on every paint.
    assert(messages != null && messages.length >= 2)

    /**
     * busy picks the icon over the message box, and visible gates both; they are volatile because
     * the setters may run off the event thread while paint reads them on it.
     */
    @volatile private[this] var busy: Boolean = false
    @volatile private[this] var visible: Boolean = false

    /**
     * Define layer UI.
     */
    val layered = new JLayer[T](view, new LayerUI[T] {
        // The event mask must be set for eventDispatched to receive key and mouse events from the
        // wrapped component; uninstallUI clears it again.
        override def installUI(c: JComponent) {
            super.installUI(c)

            // enable key, mouse and mouse motion events for the layer's subcomponents
            c.asInstanceOf[JLayer[_]].setLayerEventMask(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK)
        }

        override def uninstallUI(c: JComponent) {
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
            // Input is swallowed only while the busy icon is shown, so a visible message box still
            // lets the user work with the view beneath.
            if (visible && busy && e.isInstanceOf[InputEvent])
                e.asInstanceOf[InputEvent].consume()
        }

        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            val g2 = g.asInstanceOf[Graphics2D]

            if (visible) {
                val w = c.getWidth
                val h = c.getHeight

                if (busy) {
                    val img = busyIcon.getImage
                    // Passing this instance as observer lets the image report its size once
                    // loaded; until then getWidth and getHeight return -1.
                    val x = (w - img.getWidth(VisorOverlayBusyMessage.this)) / 2 + left
                    val y = (h - img.getHeight(VisorOverlayBusyMessage.this)) / 2 + top

                    g2.drawImage(img, x, y, VisorOverlayBusyMessage.this)
                }
                else {
                    val fm = g2.getFontMetrics

                    val widths = messages map (s => fm.charsWidth(s.toCharArray, 0, s.length))

                    val maxW = widths.max

                    val fh = fm.getHeight + 2
                    // Box width is the longest line plus a margin on each side, capped so the box
                    // leaves HOR_MARGIN at each edge: a 300 pixel view with a 400 pixel line gives
                    // min(440, 260) = 260.
                    val w2 = math.min(2 * HOR_MARGIN + maxW, w - 2 * HOR_MARGIN)
                    // With two lines and a font height of 15, fh is 17 and the box is 40 + 34 = 74
                    // pixels tall, capped at the view height.
                    val h2 = math.min(2 * VER_MARGIN + messages.size * fh, h)
                    val x0 = (w - w2) / 2 + left
                    var y0 = (h - h2) / 2 + top

                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_BORDER_COLOR)
                    g2.fillRoundRect(x0, y0, w2, h2, CORNER_SIZE, CORNER_SIZE)
                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_BACKGROUND_COLOR)
                    // Filling an inset rectangle one pixel smaller on every side over the border
                    // color leaves a one pixel outline.
                    g2.fillRoundRect(x0 + 1, y0 + 1, w2 - 2, h2 - 2, CORNER_SIZE, CORNER_SIZE)

                    image foreach(g2.drawImage(_, x0 + 5, y0 + 4, null))

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_FOREGROUND_COLOR)

                    // drawString takes a baseline, so the first line sits 30 pixels below the box
                    // top.
                    y0 += VER_MARGIN + 10

                    for (i <- 0 until messages.size) {
                        // The font is derived from the one set in the previous pass, so the style
                        // is set explicitly every time.
                        g2.setFont(g2.getFont.deriveFont(if (i == 0) Font.BOLD else Font.PLAIN))

                        // Text is inset by the left offset, or by at least 2 pixels.
                        val pad = math.max(left, 2)

                        // Alignment arguments of 0 are SwingConstants.CENTER, so textR.x centers
                        // the line within viewR, and the returned string is shortened with an
                        // ellipsis when it is wider than viewR.
                        val viewR = new Rectangle(pad, 0, w - (pad * 2) - 2 * HOR_MARGIN, h)
                        val textR = new Rectangle

                        val s = layoutCompoundLabel(g2.getFontMetrics, messages(i), null, 0, 0, 0, 0, viewR,
                            new Rectangle, textR, 0)

                        g2.drawString(s, HOR_MARGIN + pad + textR.x, y0)

                        y0 += fh
                    }
                }
            }
        }
    })

    /**
     * Show busy icon. Warning: this method could be invoked from any thread.
     */
    def showIcon() {
        busy = true
        visible = true

        // repaint only queues the drawing for the event thread.
        view.repaint()
    }

    /**
     * Show a message.
     * @param show Whether or message should be shown.
     */
    def showMessage(show: Boolean) {
        busy = false
        // showMessage(false) clears both flags and hides the overlay.
        visible = show

        view.repaint()
    }

    /**
     * Hide message.
     */
    def hide() {
        visible = false

        view.repaint()
    }

    /**
     * {@inheritDoc}
     */
    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Repainting on each finished frame or full image keeps the animated icon moving; the
        // result is true while more updates are wanted and false once ALLBITS or ABORT arrives.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            view.repaint()

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

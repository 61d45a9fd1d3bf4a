/*
 * Wraps a Swing component in a JLayer that paints either a centered busy icon or a rounded box of
 * text lines over it, and swallows mouse and key input to the component while shown. The
 * companion's factories fill in the default warning image, loader icon and offsets. The flags busy
 * and visible are set by showIcon, showMessage and hide, each of which repaints; paint reads them.
 * Each message paint recomputes the on-screen rectangles of hyperlink text, which the mouse
 * handlers then use for the cursor and for clicks, so links only respond after a paint has
 * happened.
 */
package org.renvano.visor.gui.common

import java.awt._
import java.awt.event._
import java.awt.image.ImageObserver

import com.jidesoft.swing.FontUtils
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing._
import javax.swing.plaf.LayerUI

/**
 * ==Overview==
 * Factory for overlays that show a busy icon or a message box over a view.
 */
object VisorOverlayBusyMessage {
    /** Default warning sign image. */
    private final val DFLT_SIGN_WARNING = Some(VisorImages.image16("sign_warning_bw"))

    /** Default loader image. */
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")

    /** Vertical margin around message. */
    private final val VER_MARGIN = 18

    /** Horizontal margin around message. */
    private final val HOR_MARGIN = 25

    /** Size of the RoundRectangle to draw the box with message in corners. */
    private final val CORNER_SIZE = 12

    /**
      *
      * @param view View for painting message.
      * @param msgs Messages to display with hyperlinks.
      * @param hyperlinks Hyperlinks to highlight in messages with actions to execute.
      * @tparam T Type of view.
      */
    def apply[T <: JComponent](view: T, msgs: Seq[String], hyperlinks: Map[String, VisorAction]) =
        // All factories pass top 8 and left 0, so the box or icon sits 8 pixels below center.
        new VisorOverlayBusyMessage[T](view, 8, 0, DFLT_SIGN_WARNING, DFLT_BUSY_ICON, msgs, hyperlinks)

    /**
      *
      * @param view View for painting message.
      * @param msgs Messages to display.
      * @tparam T Type of view.
      */
    def apply[T <: JComponent](view: T, msgs: Seq[String]) = new VisorOverlayBusyMessage[T](
        view, 8, 0, DFLT_SIGN_WARNING, DFLT_BUSY_ICON, msgs, Map.empty[String, VisorAction])

    /**
      *
      * @param view View for painting message.
      * @param msg1 First message line.
      * @param msg2 Second message line.
      * @tparam T Type of view.
      */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String) = new VisorOverlayBusyMessage[T](
        view, 8, 0, DFLT_SIGN_WARNING, DFLT_BUSY_ICON, Seq(msg1, msg2), Map.empty[String, VisorAction])

    /**
      *
      * @param view View for painting message.
      * @param msg1 First message line.
      * @param msg2 Second message line.
      * @param hyperlinks Hyperlinks to highlight in messages with actions to execute.
      * @tparam T Type of view.
      */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String, hyperlinks: Map[String, VisorAction]) =
        new VisorOverlayBusyMessage[T](view, 8, 0, DFLT_SIGN_WARNING, DFLT_BUSY_ICON, Seq(msg1, msg2), hyperlinks)
}

import org.renvano.visor.gui.common.VisorOverlayBusyMessage._

/**
 * Creates new overlay.
 *
 * @param view View for painting message.
 * @param top Number of pixels to shift message box from center top to bottom.
 * @param left Number of pixels to shift message box from center left to right.
 * @param image Image to paint near message.
 * @param busyIcon Busy icon.
 * @param messages Messages to display.
 * @param hyperlinks Hyperlinks to highlight in messages with actions to execute.
 */
class VisorOverlayBusyMessage[T <: JComponent] (
    private[this] val view: T,
    private[this] val top: Int,
    private[this] val left: Int,
    private[this] val image: Option[Image],
    private[this] val busyIcon: ImageIcon,
    var messages: Seq[String],
    var hyperlinks: Map[String, VisorAction]
) extends ImageObserver {
    assert(view != null)
    assert(busyIcon != null)
    // At least two lines are required; the first line is the title, which paint renders in bold.
    assert(messages != null && messages.length >= 2)
    assert(hyperlinks != null)

    /** Whether to display busy icon or message. */
    private[this] var busy = false

    /** Whether to show this layer or not. */
    private[this] var visible = false

    /** List of recalculated bounds for links in last message painting call. */
    private[this] var hyperlinksBounds = Seq.empty[(Rectangle, VisorAction)]

    /**
     * Layer with message.
     */
    val layered: JLayer[T] = new JLayer[T](view, new LayerUI[T] {
        /** Re-usable Swing label. */
        private[this] val lbl = new VisorStyledLabel

        override def installUI(c: JComponent)  {
            super.installUI(c)

            // Without this mask the layer's eventDispatched receives no mouse, motion or key
            // events, so nothing could be blocked or clicked.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK)
        }

        override def uninstallUI(c: JComponent)  {
            // Clears the mask so the layer stops listening once the UI is removed.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T])  {
            // Only while visible are events forwarded to the process methods and then consumed, so
            // the wrapped view gets no input under the overlay; when hidden, events pass through
            // untouched.
            if (visible && e.isInstanceOf[InputEvent]) {
                super.eventDispatched(e, l)

                e.asInstanceOf[InputEvent].consume()
            }
        }

        override def processMouseMotionEvent(e: MouseEvent, l: JLayer[_ <: T]) {
            // Shows a hand cursor when the pointer is inside any link rectangle recorded by the
            // most recent message paint.
            view.setCursor(
                if (hyperlinksBounds.exists(b => b._1.contains(e.getPoint)))
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                else
                    Cursor.getDefaultCursor
            )
        }

        override def processMouseEvent(e: MouseEvent, l: JLayer[_ <: T])  {
            // Only full clicks count; every recorded rectangle containing the point runs its
            // action with the event source, so overlapping links would all fire.
            if (e.getID == MouseEvent.MOUSE_CLICKED) {
                hyperlinksBounds foreach (tuple =>
                    if (tuple._1.contains(e.getPoint))
                        tuple._2.execute(e.getSource))
            }
        }

        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            if (visible) {
                val g2 = g.asInstanceOf[Graphics2D]

                VisorTheme.addDefaultRenderingHints(g2)

                val w = c.getWidth
                val h = c.getHeight

                if (busy) {
                    // Paint busy icon.
                    val img = busyIcon.getImage

                    // Centers the icon, for example width 400 and a 24 pixel icon gives x = 188 +
                    // left; passing this as observer lets imageUpdate drive animation repaints.
                    val x = (w - img.getWidth(VisorOverlayBusyMessage.this)) / 2 + left

                    val y = (h - img.getHeight(VisorOverlayBusyMessage.this)) / 2 + top

                    g2.drawImage(img, x, y, VisorOverlayBusyMessage.this)
                }
                else {
                    // Paint message.
                    val title = messages.head

                    val msgs = messages.map(s => {
                        // Any line equal to the title text, not just the first, gets the bold
                        // markup; each line is measured with the shared label before painting.
                        val msg = if (title == s) "{" + s + ":b}" else s

                        lbl.setStyledText(msg)

                        msg -> lbl.getPreferredSize
                    })

                    // Widest and tallest measured line, with 100 and 17 passed as the fallbacks.
                    val maxW = maxOrElseBy[(String, Dimension), Int](msgs, 100)(_._2.width)
                    val maxH = maxOrElseBy[(String, Dimension), Int](msgs, 17)(_._2.height)

                    // Box width is text plus margins, capped to leave a margin on each side: maxW
                    // 200 in a 400 wide view gives min(250, 350) = 250, while a 260 wide view caps
                    // it at 210. Height with two lines of 17 is 36 + 34 = 70, capped at the view
                    // height.
                    val w2: Int = math.min(HOR_MARGIN * 2 + maxW, w - HOR_MARGIN * 2)
                    val h2: Int = math.min(VER_MARGIN * 2 + messages.size * maxH, h)

                    val boxX = (w - w2) / 2 + left

                    var boxY = (h - h2) / 2 + top

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_BORDER_COLOR)
                    // Filling the border color first and then a background rect inset by one pixel
                    // leaves a one-pixel rounded outline.
                    g2.fillRoundRect(boxX, boxY, w2, h2, CORNER_SIZE, CORNER_SIZE)

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_BACKGROUND_COLOR)
                    g2.fillRoundRect(boxX + 1, boxY + 1, w2 - 2, h2 - 2, CORNER_SIZE, CORNER_SIZE)

                    // The optional image sits at a fixed inset from the box's top-left corner.
                    image.foreach(g2.drawImage(_, boxX + 5, boxY + 4, null))

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_FOREGROUND_COLOR)

                    boxY = boxY + VER_MARGIN
                    // Bounds are rebuilt on every message paint so links from earlier text are
                    // dropped.
                    hyperlinksBounds = Seq.empty

                    msgs foreach (tuple => {
                        val text = tuple._1
                        val dim = tuple._2

                        lbl.setStyledText(text)

                        // Each line is centered on its own measured width inside the box.
                        val xx = boxX + (w2 - dim.width) / 2

                        SwingUtilities.paintComponent(g2, lbl, view, xx, boxY, dim.width, dim.height)

                        // This nasty code only to get X coordinate to place for styled link and it's width.
                        val s = lbl.getText

                        hyperlinks.foreach(kv => {
                            val lnk = kv._1

                            // Only the first occurrence of each link text in the label's plain
                            // text is located.
                            val idx = s.indexOf(lnk)

                            if (idx >= 0) {
                                val planeFont = lbl.getFont

                                val ranges = lbl.getStyleRanges

                                val fm = lbl.getFontMetrics(lbl.getFont)

                                var plane = s.substring(0, idx)

                                // The x offset of the link is the summed width of the styled
                                // ranges before it, each measured in its derived font, plus the
                                // width of what remains of the prefix in the plain font. Ranges
                                // are walked from last to first so that cutting one out of plane
                                // leaves the start offsets of the earlier ones valid.
                                val dx = ranges.reverse.filter(_.getStart < idx).map(r => {
                                    val size = if (r.isSuperscript || r.isSubscript)
                                        math.round(planeFont.getSize() / r.getFontShrinkRatio())
                                    else
                                        planeFont.getSize()

                                    val style = if (r.getFontStyle() == -1) planeFont.getStyle() else r.getFontStyle()

                                    val font = FontUtils.getCachedDerivedFont(planeFont, style, size)

                                    val end = r.getStart() + r.getLength()

                                    plane = plane.substring(0, r.getStart()) + plane.substring(end)

                                    lbl.getFontMetrics(font).stringWidth(s.substring(r.getStart(), end))
                                }).sum + fm.stringWidth(plane)

                                // Link width in the plain font plus five pixels of slack.
                                val dw = fm.stringWidth(s.substring(idx, idx + lnk.length)) + 5

                                // Pairs the rectangle with its action for the mouse handlers.
                                hyperlinksBounds = hyperlinksBounds :+
                                    (new Rectangle(xx + dx, boxY, dw, dim.height), kv._2)
                            }
                        })

                        // Every line advances by the same maxH, matching the height used for h2.
                        boxY = boxY + maxH
                    })
                }
            }
        }
    })

    /**
     * Show busy icon and this layer
     */
    def showIcon() {
        // Busy wins over any message while set; the repaint triggers paint, which starts
        // requesting icon frames.
        busy = true
        visible = true

        view.repaint()
    }

    /**
     * Show message.
     *
     * @param show Flag.
     */
    def showMessage(show: Boolean) {
        // Passing false hides the overlay and also clears busy mode.
        busy = false
        visible = show

        view.repaint()
    }

    /**
     * Show message.
     *
     * @param msg1 First message line.
     * @param msg2 Second message line.
     */
    def showMessage(msg1: String, msg2: String) {
        assert(msg1 != null)
        assert(msg2 != null)

        // Replaces the lines but keeps the existing hyperlinks map.
        messages = Seq(msg1, msg2)

        showMessage(true)
    }

    /**
     * Change message text.
     *
     * @param msg1 First message line.
     * @param msg2 Second message line.
     */
    def setMessage(msg1: String, msg2: String) {
        // No repaint here; the new text appears on the next paint.
        messages = Seq(msg1, msg2)
    }

    /**
     * Hide this layer
     */
    def hide() {
        // busy is left as is, but every show method sets it explicitly.
        visible = false

        view.repaint()
    }

    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // A new animation frame or a completed image repaints the view; returning false once
        // ALLBITS or ABORT is seen stops further updates for that image.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            view.repaint()

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

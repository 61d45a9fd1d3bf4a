package org.renvano.visor.gui.common

import org.renvano.grid.util.scala.impl

import java.awt._
import java.awt.event._
import java.awt.image.ImageObserver
import javax.swing._
import javax.swing.plaf.LayerUI

import org.renvano.visor.gui.images.VisorImages
import com.jidesoft.swing.FontUtils
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorCollectionUtils._

/**
 * Easy-to-use wrapper around [[javax.swing.JLayer JLayer]] component
 * that allows to overlay any Swing component with busy icon and message overlay.
 *
 * The input component gets "blocked" with a busy icon or the message shown
 * on top of it. The input component is not accessible, but still fully visible.
 *
 * This class provides convenient API to show busy icon and messages and
 * manages appropriate component re-rendering.
 *
 * @param view Input component to wrap.
 * @param top Optional top (+) or bottom (-) offset.
 * @param left Optional left (+) of right (-) offset.
 * @param image Optional image to show before the text messages.
 * @param busyIcon Busy icon to show.
 * @param messages Messages to show.
 * @param hyperlinks Map of hyperlinks in message and their actions.
 */
class VisorOverlayBusyMessage[T <: JComponent](
    view: T,
    top: Int,
    left: Int,
    image: Option[Image],
    busyIcon: ImageIcon,
    var messages: Seq[String],
    var hyperlinks: Map[String, VisorAction]) extends ImageObserver {
    import VisorOverlayBusyMessage._

    assert(view != null)
    assert(busyIcon != null)
    // The first message is used as the title, so at least two messages are required when the
    // overlay is built.
    assert(messages != null && messages.length >= 2)
    assert(hyperlinks != null)

    // Internal state.
    private[this] var busy = false
    /**
     * The visible flag controls both painting and input blocking. The busy flag only chooses
     * between the icon and the message box.
     */
    private[this] var visible = false
    /**
     * This is written during paint and read by the mouse handlers. It stays empty until a message
     * box has been painted.
     */
    private[this] var hyperlinksBounds = Seq.empty[(Rectangle, VisorAction)]

    /**
     * Allocates layer with busy-icon and message overlay on given component.
     */
    val layered: JLayer[T] = new JLayer[T](view, new LayerUI[T] {
        /** Styled label. */
        private val lbl = new VisorStyledLabel

        /**
         * @param c Component to install to.
         */
        override def installUI(c: JComponent) {
            super.installUI(c)

            // Without this mask the layer receives no key or mouse events, and nothing could be
            // blocked.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK)
        }

        /**
         * @param c Component to uninstall from.
         */
        override def uninstallUI(c: JComponent) {
            // Clearing the mask stops events from reaching this UI once it is detached.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        /**
         * @param e Event to handle.
         * @param l Layer.
         */
        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
            // Input is blocked only while the overlay is visible. The event is still routed to the
            // process* handlers for hyperlinks, then consumed so the wrapped component never gets
            // it.
            if (visible)
                e match {
                    case ie: InputEvent =>
                        super.eventDispatched(e, l)

                        ie.consume()
                    case _ =>
                        /* No-op. */
                }
        }

        /**
         * @param e Processes mouse motion events occurring on this component.
         * @param l Layer.
         */
        override def processMouseMotionEvent(e: MouseEvent, l: JLayer[_ <: T]) {
            view.setCursor(
                if (hyperlinksBounds.exists(_._1.contains(e.getPoint)))
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                else
                    Cursor.getDefaultCursor)
        }

        /**
         * @param e Processes mouse events occurring on this component.
         * @param l Layer.
         */
        override def processMouseEvent(e: MouseEvent, l: JLayer[_ <: T]) {
            if (e.getID == MouseEvent.MOUSE_CLICKED)
                hyperlinksBounds.foreach {
                    case (bound, act) =>
                        if (bound.contains(e.getPoint))
                            act.execute(e.getSource)
                }
        }

        /**
         * @param g The Graphics context in which to paint.
         * @param c The component being painted.
         */
        override def paint(g: Graphics, c: JComponent) {
            // The wrapped view is painted first, so the overlay is drawn on top of it.
            super.paint(g, c)

            if (visible) {
                val g2 = g.asInstanceOf[Graphics2D]

                VisorTheme.addDefaultRenderingHints(g2)

                val w = c.getWidth
                val h = c.getHeight

                if (busy) {
                    hyperlinksBounds = Seq.empty[(Rectangle, VisorAction)]

                    val img = busyIcon.getImage

                    // Centres the icon, then shifts it by the offsets. A 300 px wide view with a
                    // 24 px icon gives x = 138 + left.
                    val x = (w - img.getWidth(VisorOverlayBusyMessage.this)) / 2 + left
                    val y = (h - img.getHeight(VisorOverlayBusyMessage.this)) / 2 + top

                    g2.drawImage(img, x, y, VisorOverlayBusyMessage.this)
                }
                else {
                    // The first message is the title. Any message with the same text as the title
                    // is also wrapped as bold, not only the first.
                    val title = messages.head

                    val msgs = messages.map(s => {
                        val msg = if (title == s) "{" + s + ":b}" else s

                        lbl.setStyledText(msg)

                        msg -> lbl.getPreferredSize
                    })

                    val maxW = maxOrElseBy(msgs, 100)((x: (_, Dimension)) => x._2.width)
                    val maxH = maxOrElseBy(msgs, 17)((x: (_, Dimension)) => x._2.height)

                    // Box width is the widest line plus both margins, capped at the view width
                    // minus both margins. With maxW 200 and w 240, the result is min(250, 190) =
                    // 190.
                    val w2 = math.min(HOR_MARGIN * 2 + maxW, w - HOR_MARGIN * 2)
                    // With two lines of height 17, the box height is 36 + 34 = 70, capped at the
                    // view height.
                    val h2 = math.min(VER_MARGIN * 2 + messages.size * maxH, h)

                    val x = (w - w2) / 2 + left
                    var y = (h - h2) / 2 + top

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_BORDER_COLOR)
                    // The border colour fills the full box, and the background is then drawn 1 px
                    // inside it, which leaves a 1 px border.
                    g2.fillRoundRect(x, y, w2, h2, CORNER_SIZE, CORNER_SIZE)
                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_BACKGROUND_COLOR)
                    g2.fillRoundRect(x + 1, y + 1, w2 - 2, h2 - 2, CORNER_SIZE, CORNER_SIZE)

                    image match {
                        // A null observer means an image that is not fully loaded causes no later
                        // repaint.
                        case Some(img) => g2.drawImage(img, x + 5, y + 4, null)
                        case _ => /* No-op. */
                    }

                    g2.setColor(VisorTheme.OVERLAY_MESSAGE_FOREGROUND_COLOR)

                    y += VER_MARGIN

                    // Bounds are rebuilt on every paint, so areas from an earlier layout or
                    // message never stay clickable.
                    hyperlinksBounds = Seq.empty[(Rectangle, VisorAction)]

                    msgs.foreach {
                        case (msg, dim) =>
                            lbl.setStyledText(msg)

                            val xx = x + (w2 - dim.width) / 2

                            SwingUtilities.paintComponent(g2, lbl, view, xx, y, dim.width, dim.height)

                            val s = lbl.getText

                            hyperlinks.foreach(h => {
                                val lnk = h._1

                                // Only the first occurrence of each link text in a line gets a
                                // clickable area.
                                val idx = s.indexOf(lnk)

                                if (idx >= 0) {
                                    val planeFont = lbl.getFont
                                    val ranges = lbl.getStyleRanges
                                    val fm = lbl.getFontMetrics(lbl.getFont)

                                    var plane = s.substring(0, idx)

                                    // Do not do that in case of hyperlink is inside of style range.
                                    val dx = ranges.reverse.filter(_.getStart < idx).map(r => {
                                        // Superscript and subscript ranges use a smaller font: a
                                        // size of 12 with a shrink ratio of 1.5 gives 8.
                                        val size = if (r.isSuperscript || r.isSubscript)
                                            math.round(planeFont.getSize / r.getFontShrinkRatio)
                                        else
                                            planeFont.getSize

                                        val style =
                                            // A style of -1 means the range keeps the label's own
                                            // font style.
                                            if (r.getFontStyle == -1)
                                                planeFont.getStyle
                                            else
                                                r.getFontStyle

                                        val font = FontUtils.getCachedDerivedFont(planeFont, style, size)

                                        val end = r.getStart + r.getLength

                                        plane = plane.substring(0, r.getStart) + plane.substring(end)

                                        lbl.getFontMetrics(font).stringWidth(s.substring(r.getStart, end))
                                    }).sum + fm.stringWidth(plane)

                                    // The extra 5 px widens the clickable area past the measured
                                    // link text.
                                    val dw = fm.stringWidth(s.substring(idx, idx + lnk.length)) + 5

                                    hyperlinksBounds = hyperlinksBounds :+ (new Rectangle(xx + dx, y, dw, dim.height) -> h._2)
                                }
                            })

                            // Every line advances by the tallest line's height, not by its own
                            // height.
                            y += maxH
                    }
                }
            }
        }
    })

    /**
     * Shows busy icon with previously set message(s).
     */
    def showIcon() {
        this.busy = true
        this.visible = true

        view.repaint()
    }

    /**
     * Shows/hides message(s).
     *
     * @param show If `true` - makes message visible, otherwise - hides it.
     */
    def showMessage(show: Boolean) {
        // Hiding through this method also clears busy, so a later showMessage(true) never shows
        // the icon.
        this.busy = false
        this.visible = show

        view.repaint()
    }

    /**
     * Makes message visible.
     *
     * @param msg1 Message #1.
     * @param msg2 Message #2.
     */
    def showMessage(msg1: String, msg2: String) {
        assert(msg1 != null)
        assert(msg2 != null)

        messages = Seq(msg1, msg2)

        showMessage(true)
    }

    /**
     * Updates visible message.
     *
     * @param msg1 Message #1.
     * @param msg2 Message #2.
     */
    def setMessage(msg1: String, msg2: String) {
        // No repaint happens here. The new text appears on the next paint of the view.
        messages = Seq(msg1, msg2)
    }

    /**
     * Hides message.
     */
    def hide() {
        // The busy flag is left as is, so only showIcon or showMessage decides the next mode.
        this.visible = false

        view.repaint()
    }

    /**
     * This method is called as the image is loaded with more image bits available.
     * If image width (`w`) or height (`h`) is not yet available it will be -1.
     *
     * @param img The image being observed.
     * @param flags The bitwise inclusive OR of the following flags: WIDTH, HEIGHT, PROPERTIES,
     *      SOMEBITS, FRAMEBITS, ALLBITS, ERROR, ABORT.
     * @param x If the ALLBITS or FRAMEBITS flags are set, x is the X coordinate of the upper left
     *      corner of the rectangle of pixels to draw.
     *      If the SOMEBITS flag is set, x is the X coordinate of the left edge of the rectangle
     *      of pixels to draw. x is -1 if the ALLBITS, FRAMEBITS, and SOMEBITS flags are not set.
     * @param y If the ALLBITS or FRAMEBITS flags are set, y is the Y coordinate of the upper left
     *      corner of the rectangle of pixels to draw.
     *      If the SOMEBITS flag is set, y is the Y coordinate of the top edge of the rectangle
     *      of pixels to draw. y is -1 if the ALLBITS, FRAMEBITS, and SOMEBITS flags are not set.
     * @param width If the ALLBITS or FRAMEBITS flags are set, width is the width of the rectangle
     *      of pixels to draw. If the SOMEBITS flag is set, width is the width of the rectangle of
     *      pixels currently available for drawing (which will progressively get larger until the
     *      entire image is available). width is -1 if the ALLBITS, FRAMEBITS, and SOMEBITS flags
     *      are not set.
     * @param height If the ALLBITS or FRAMEBITS flags are set, height is the height of the rectangle
     *      of pixels to draw. If the SOMEBITS flag is set, height is the height of the rectangle
     *      of pixels currently available for drawing (which will progressively get larger until
     *      the entire image is available). height is -1 if the ALLBITS, FRAMEBITS, and SOMEBITS
     *      flags are not set.
     * @return `false` if the flags indicate that the image is completely loaded;
     *      `true` otherwise.
     */
    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Repainting on each frame or on full load is what animates the busy GIF, since paint
        // passes this object as the image observer.
        if (busy && ((flags & ImageObserver.FRAMEBITS) != 0 || (flags & ImageObserver.ALLBITS) != 0))
            view.repaint()

        // Repaint the layer until the image is completely loaded.
        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

/**
 * Companion object for `VisorOverlayBusyMessage`.
 */
object VisorOverlayBusyMessage {
    /** Vertical margin between message box border and message. */
    private final val VER_MARGIN = 18

    /** Horizontal margin between message box border and message. */
    private final val HOR_MARGIN = 25

    /** Message box corners rounding radius. */
    private final val CORNER_SIZE = 12

    /** Default warning image. */
    private final val DFLT_SIGN_WARNING = Some(VisorImages.image16("sign_warning_bw"))

    /** Default busy icon to show. */
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")

    /**
     * Creates new busy layer over given component with given title and message.
     *
     * @param view Input component to wrap.
     * @param msgs Message to show.
     * @param hyperlinks Map of hyperlinks in message and their actions.
     */
    def apply[T <: JComponent](view: T, msgs: Seq[String], hyperlinks: Map[String, VisorAction]) =
        // The overlay is shifted 9 px down from the centre of the view.
        new VisorOverlayBusyMessage[T](
            view,
            top = 9,
            left = 0,
            image = DFLT_SIGN_WARNING,
            busyIcon = DFLT_BUSY_ICON,
            messages = msgs,
            hyperlinks = hyperlinks
        )

    /**
     * Creates new busy layer over given component with given title and message.
     *
     * @param view Input component to wrap.
     * @param msgs Message to show.
     */
    def apply[T <: JComponent](view: T, msgs: Seq[String]): VisorOverlayBusyMessage[T] =
        // The empty hyperlink map means no area is clickable. The messages must still contain at
        // least two entries.
        apply(view, msgs, Map.empty[String, VisorAction])

    /**
     * Creates new busy layer over given component with given title and message.
     *
     * @param view Input component to wrap.
     * @param msg1 Message #1 to show. Usually a title.
     * @param msg2 Message #2 to show. Usually an hint.
     */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String): VisorOverlayBusyMessage[T] =
        apply(view, Seq(msg1, msg2), Map.empty[String, VisorAction])

    /**
     * Creates new busy layer over given component with given title and message.
     *
     * @param view Input component to wrap.
     * @param msg1 Message #1 to show. Usually a title.
     * @param msg2 Message #2 to show. Usually an hint.
     * @param hyperlinks Map of hyperlinks in message and their actions.
     */
    def apply[T <: JComponent](view: T, msg1: String, msg2: String, hyperlinks: Map[String, VisorAction]) =
        new VisorOverlayBusyMessage[T](
            view,
            top = 9,
            left = 0,
            image = DFLT_SIGN_WARNING,
            busyIcon = DFLT_BUSY_ICON,
            messages = Seq(msg1, msg2),
            hyperlinks = hyperlinks
        )
}

/*
 * Wraps a component in a JLayer that, while busy, blocks its keyboard and mouse input and draws an
 * animated icon centred over it. Callers add `layered` to their layout in place of the view and
 * switch states with setBusy. The shared `locked` flag drives both the input filter and the
 * painter. The instance is also the icon's image observer, so each new animation frame arrives in
 * imageUpdate, which repaints the view while busy.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.images.VisorImages

import java.awt._
import java.awt.event.InputEvent
import javax.swing.plaf.LayerUI
import javax.swing.{ImageIcon, JComponent, JLayer}
import java.awt.image.ImageObserver
import java.awt.image.ImageObserver.{ABORT, ALLBITS, FRAMEBITS}
import org.renvano.grid.util.scala.impl

/**
 * Special layered UI to show that particular UI component is busy.
 *
 * @param view View that need to be overlaid with busy icon.
 * @param busyIcon Busy icon.
 * @param verOffset Optional vertical icon offset.
 * @param horOffset Optional horizontal icon offset.
 */
class VisorOverlayBusyIcon[T <: JComponent](
    view: T,
    busyIcon: ImageIcon,
    verOffset: Int = 0,
    horOffset: Int = 0) extends ImageObserver {
    /**
     * Volatile because setBusy writes it while painting, event dispatch and image-update callbacks
     * read it, and these may run on different threads.
     */
    @volatile private[this] var locked = false

    val layered = {
        val ui = new LayerUI[T]() {
            override def installUI(c: JComponent) {
                super.installUI(c)

                // Enable key and mouse events for the layer's subcomponents.
                c.asInstanceOf[JLayer[_]].setLayerEventMask(
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK)
            }

            override def uninstallUI(c: JComponent) {
                // Still the same reference as during installUI: JLayer.
                c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

                super.uninstallUI(c)
            }

            // The layer receives these events only because installUI set its event mask; consuming
            // them keeps input from reaching the wrapped view, and nothing is filtered when not
            // busy.
            override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
                // Disable all input events if locked.
                if (locked && e.isInstanceOf[InputEvent])
                    e.asInstanceOf[InputEvent].consume()
            }

            override def paint(g: Graphics, c: JComponent) {
                super.paint(g, c)

                val g2 = g.asInstanceOf[Graphics2D]

                // Paint the busy icon above all.
                if (locked) {
                    val w: Int = c.getWidth
                    val h: Int = c.getHeight
                    // The icon is centred and then shifted by the offsets: a 24x24 icon on a
                    // 200x100 view with zero offsets lands at 88, 38. Passing this instance as
                    // observer routes frame updates to imageUpdate.
                    val img: Image = busyIcon.getImage
                    // Simple paint in the center of the view.
                    g2.drawImage(img, (w - img.getWidth(VisorOverlayBusyIcon.this)) / 2 + horOffset,
                        (h - img.getHeight(VisorOverlayBusyIcon.this)) / 2 + verOffset, VisorOverlayBusyIcon.this)
                }
            }
        }

        new JLayer[T](view, ui)
    }

    /**
     * Set busy state of the widget.
     *
     * @param busy `True` to show busy icon, `false` to hide it.
     */
    def setBusy(busy: Boolean) {
        locked = busy

        view.repaint()
    }

    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Returning true asks for more updates; once ALLBITS or ABORT is set the image is complete
        // or has failed, so false ends notifications. Each frame repaints the view only while
        // busy.
        if (locked && (flags & (FRAMEBITS | ALLBITS)) != 0)
            view.repaint()

        (flags & (ALLBITS | ABORT)) == 0
    }
}

/**
 * Companion object.
 */
object VisorOverlayBusyIcon {
    /** Default busy icon. */
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")

    /**
     * Creates new model with given parameters.
     *
     * @param view View that need to be overlaid with busy icon.
     * @param verOffset Optional vertical icon offset.
     * @param horOffset Optional horizontal icon offset.
     */
    def apply[T <: JComponent](view: T, verOffset: Int = 0, horOffset: Int = 0) =
        new VisorOverlayBusyIcon(view, DFLT_BUSY_ICON, verOffset, horOffset)
}

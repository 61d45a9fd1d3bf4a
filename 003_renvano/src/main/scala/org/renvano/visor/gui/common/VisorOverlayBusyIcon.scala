/*
 * Wraps a component in a JLayer whose LayerUI, while the volatile locked flag is set, swallows
 * mouse, motion and key input and paints the busy icon centered over the view, shifted by the
 * given offsets. setBusy flips the flag and repaints the view. The instance also serves as the
 * ImageObserver for the icon, so new animation frames trigger repaints. The companion's apply
 * supplies a default 24-pixel loader icon.
 */
package org.renvano.visor.gui.common

import java.awt.event.InputEvent
import java.awt.image.ImageObserver
import java.awt.{AWTEvent, Graphics, Graphics2D, Image}
import javax.swing.plaf.LayerUI
import javax.swing.{ImageIcon, JComponent, JLayer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages

/**
 * Overlay busy screen.
 */
class VisorOverlayBusyIcon[T <: JComponent](
    view: T,
    busyIcon: ImageIcon,
    verOffset: Int = 0,
    horOffset: Int = 0
) extends ImageObserver {
    /** Whether or not content is locked. */
    @volatile private[this] var locked = false

    /** The top level component */
    val layered = new JLayer[T](view, new LayerUI[T]() {
        override def installUI(c: JComponent) {
            super.installUI(c)

            // This mask makes eventDispatched receive mouse, motion and key events for the layer's
            // subtree; uninstallUI resets it to 0.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | 
                AWTEvent.KEY_EVENT_MASK)
        }

        override def uninstallUI(c: JComponent) {
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
            if (locked) {
                // Input events are consumed only while locked, which blocks interaction with the
                // view; other events pass untouched.
                if (e.isInstanceOf[InputEvent])
                    e.asInstanceOf[InputEvent].consume()

            }
        }

        override def paint(g: Graphics, c: JComponent): Unit = {
            super.paint(g, c)

            val g2 = g.asInstanceOf[Graphics2D]

            if (locked) {
                val w = c.getWidth
                val h = c.getHeight

                val img = busyIcon.getImage

                // Example: a 200-pixel-wide layer, a 24-pixel-wide image and horOffset 5 give x =
                // (200 - 24) / 2 + 5 = 93.
                val x = (w - img.getWidth(VisorOverlayBusyIcon.this)) / 2 + horOffset
                val y = (h - img.getHeight(VisorOverlayBusyIcon.this)) / 2 + verOffset

                g2.drawImage(img, x, y, VisorOverlayBusyIcon.this)
            }
        }
    })

    /**
     * Sets busy state.
     *
     * @param busy Busy state.
     */
    def setBusy(busy: Boolean) {
        locked = busy

        view.repaint()
    }

    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int) = {
        // A repaint on each new frame or completed image keeps the icon animating; returning false
        // once ALLBITS or ABORT is set stops further updates.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
            view.repaint()
        }

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }
}

object VisorOverlayBusyIcon {
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")
    
    def apply[T <: JComponent](
        view: T, 
        verOffset: Int = 0, 
        horOffset: Int = 0
    ): VisorOverlayBusyIcon[T] = {
        new VisorOverlayBusyIcon(view, DFLT_BUSY_ICON, verOffset, horOffset)
    }
}

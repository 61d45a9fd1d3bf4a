/*
 * Wraps a component in a JLayer that, while busy, swallows keyboard and mouse input and paints an
 * icon centered over the component. setBusy writes a shared flag and repaints, and the layer UI
 * reads that flag both when filtering events and when painting. The wrapper also acts as the
 * icon's ImageObserver, so it repaints the view as image frames arrive and an animated icon keeps
 * moving. Callers must add layered to their container, not the original view.
 */
package org.renvano.visor.gui.common

import java.awt.event.InputEvent
import java.awt.image.ImageObserver
import java.awt._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.images.VisorImages

import javax.swing._
import javax.swing.plaf.LayerUI

/**
 * Overlay that blocks input and paints a busy icon over the component.
 */
class VisorOverlayBusyIcon[T <: JComponent](
    view: T,
    busyIcon: ImageIcon,
    verOffset: Int = 0,
    horOffset: Int = 0) extends ImageObserver {
    /** Busy flag. */
    @volatile private var locked = false

    /** Receive notifications when the Image is being loaded. */
    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Frame or full-image updates repaint the view. Once ALLBITS or ABORT is set, returning
        // false stops further notifications; a plain FRAMEBITS update returns true so later frames
        // keep arriving.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
            view.repaint()

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }

    /** Lock layer. */
    def setBusy(busy: Boolean) {
        // The flag is volatile, so the layer's event filter and painter read the value written
        // here.
        locked = busy

        view.repaint()
    }

    val layered: JLayer[T] = new JLayer[T](view, new LayerUI[T] {
        override def installUI(c: JComponent) {
            super.installUI(c)

            // Enable key and mouse events for the layer.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(
                AWTEvent.KEY_EVENT_MASK |
                AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK)
        }

        override def uninstallUI(c: JComponent) {
            // Disable events for the layer.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        /**
         * Consumes input events while busy.
         *
         * @param e Input event.
         * @param l Layer that capture event.
         */
        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
            // Only input events are consumed, and only while locked, which keeps the wrapped view
            // from acting on them; the event mask set in installUI is what routes these events
            // here.
            if (locked && e.isInstanceOf[InputEvent])
                e.asInstanceOf[InputEvent].consume()
        }

        /** Paint component. */
        override def paint(g: Graphics, c: JComponent) {
            super.paint(g, c)

            val g2 = g.asInstanceOf[Graphics2D]

            if (locked) {
                val w = c.getWidth
                val h = c.getHeight

                val img = busyIcon.getImage

                // With a 200-pixel-wide layer, a 24-pixel-wide image and zero offsets, x is (200 -
                // 24) / 2 = 88, which centers the icon.
                val x = (w - img.getWidth(VisorOverlayBusyIcon.this)) / 2 + horOffset
                val y = (h - img.getHeight(VisorOverlayBusyIcon.this)) / 2 + verOffset

                g2.drawImage(img, x, y, VisorOverlayBusyIcon.this)
            }
        }
    })
}

object VisorOverlayBusyIcon {
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")

    /** Creates busy overlay with the default busy icon. */
    def apply[T <: JComponent](view: T, verOffset: Int = 0, horOffset: Int = 0): VisorOverlayBusyIcon[T] = new VisorOverlayBusyIcon[T](view, DFLT_BUSY_ICON, verOffset, horOffset)
}

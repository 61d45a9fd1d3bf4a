package org.renvano.visor.gui.common

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorDelayedLockSupport
import org.renvano.visor.gui.images.VisorImages
import java.awt._
import java.awt.event._
import java.awt.image.ImageObserver
import javax.swing._
import javax.swing.plaf.LayerUI

/**
 * Visor overlay busy icon.
 */
class VisorOverlayBusyIcon[T <: JComponent] (
    view: T,
    busyIcon: ImageIcon,
    verOffset: Int = 0,
    horOffset: Int = 0) extends ImageObserver with VisorDelayedLockSupport {
    // Whether busy UI is shown.
    @volatile private[this] var uiVisible = false

    // Add UI layer to the view.
    val layered: JLayer[T] = new JLayer[T](view, new LayerUI[T] {
        override def installUI(c: JComponent) {
            super.installUI(c)

            // The layer only gets events whose types are in this mask, so without it
            // eventDispatched never runs and input is not blocked.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(
                AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK |
                AWTEvent.KEY_EVENT_MASK)
        }

        override def uninstallUI(c: JComponent) {
            // Clear the mask before the UI is removed so the layer stops getting events.
            c.asInstanceOf[JLayer[_]].setLayerEventMask(0)

            super.uninstallUI(c)
        }

        override def eventDispatched(e: AWTEvent, l: JLayer[_ <: T]) {
            if (locked && e.isInstanceOf[InputEvent])
                e.asInstanceOf[InputEvent].consume()
        }

        override def paint(g: Graphics, c: JComponent) {
            // The view is painted first so the icon is drawn on top of it.
            super.paint(g, c)

            val g2 = g.asInstanceOf[Graphics2D]

            if (uiVisible) {
                val w = c.getWidth
                val h = c.getHeight

                val img = busyIcon.getImage

                // Centres the image: a 100-pixel-wide view with a 24-pixel image gives 38, plus
                // the offset.
                val x = (w - img.getWidth(VisorOverlayBusyIcon.this)) / 2 + horOffset
                val y = (h - img.getHeight(VisorOverlayBusyIcon.this)) / 2 + verOffset

                g2.drawImage(img, x, y, VisorOverlayBusyIcon.this)
            }
        }
    })

    /**
     * @param busy Whether or not to show busy UI.
     */
    def setBusy(busy: Boolean) {
        if (locked != busy) {
            if (busy) {
                startLock()

                // Setting locked here makes eventDispatched consume mouse and key input from this
                // call on.
                locked = true
            }
            else
                stopLock()
        }
    }

    @impl def imageUpdate(img: Image, flags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = {
        // Repaint on each new frame so an animated image keeps moving while busy.
        if (locked && ((flags & ImageObserver.FRAMEBITS) != 0 || (flags & ImageObserver.ALLBITS) != 0))
            view.repaint()

        (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0
    }

    @impl protected def lockUI() {
        uiVisible = true

        view.repaint()
    }

    @impl protected def unlockUI() {
        uiVisible = false

        view.repaint()
    }
}

/**
 * Companion object.
 */
object VisorOverlayBusyIcon {
    /** Default busy icon. */
    private final val DFLT_BUSY_ICON = VisorImages.icon24("loader.gif")

    /**
     * Overlays a secondary UI over the given component and blocks all
     * mouse and keyboard input from reaching the original component.
     *
     * @param view The component to overlay.
     * @param verOffset Vertical image offset.
     * @param horOffset Horizontal image offset.
     */
    def apply[T <: JComponent](
        view: T,
        verOffset: Int = 0,
        horOffset: Int = 0
    ) = new VisorOverlayBusyIcon[T](view, DFLT_BUSY_ICON, verOffset, horOffset)
}

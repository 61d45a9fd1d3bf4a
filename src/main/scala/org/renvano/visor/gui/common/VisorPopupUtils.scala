package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.statusbar.VisorStatusBar
import org.renvano.visor.gui.charts.VisorChartPopupUtils._
import java.awt.event._
import javax.swing._
import java.awt._

/**
 * Popup closing utility methods.
 */
trait VisorPopupUtils {
    /**
     * Holds the shown component, its Popup, and the source of the mouse event that opened it. It
     * is None while no popup is shown.
     */
    protected var popup: Option[(Component, Popup, AnyRef)] = None

    /**
     * Ensures the toolkit-wide listener and the owner-window listeners are added only once per
     * instance of this trait.
     */
    private var listenersRegistered = false

    /**
     * Registers global listeners to properly close popup.
     *
     * @param owner Owner component.
     */
    private def registerPopupListeners(owner: Component) {
        if (!listenersRegistered) {
            // The owner must already be inside a window here, because the listeners are attached
            // to that window.
            val win = SwingUtilities.windowForComponent(owner)

            // The mask 8 | 16 is AWTEvent.KEY_EVENT_MASK | MOUSE_EVENT_MASK, so this sees every
            // key and mouse event in the application.
            win.getToolkit.addAWTEventListener(new AWTEventListener {
                def eventDispatched(e: AWTEvent) {
                    e match {
                        // Entered and exited events carry NOBUTTON and are skipped. Clicks on the
                        // opener are also skipped, so they don't close the popup it just opened.
                        // Any other click outside the popup's bounds closes it.
                        case me: MouseEvent if me.getButton != MouseEvent.NOBUTTON =>
                            popup filter (p => p._3 != me.getSource) foreach (p =>
                                if (!p._1.contains(me.getLocationOnScreen.x - p._1.getLocationOnScreen.x,
                                                   me.getLocationOnScreen.y - p._1.getLocationOnScreen.y)
                                )
                                    hidePopup()
                            )

                        // Closes the popup on a key event from anywhere except the popup component
                        // or its direct children.
                        case ke: KeyEvent => popup foreach (p =>
                            if (ke.getComponent != p._1 && ke.getComponent.getParent != p._1) hidePopup())

                        case _ => ()
                    }
                }
            }, 8 | 16)

            // The popup sits at fixed screen coordinates and won't follow the window, so focus
            // changes, moves and resizes close it.
            win.addWindowFocusListener(fl)

            win.addComponentListener(cl)

            listenersRegistered = true
        }
    }

    /**
     * Shows popup window with given with given component at the location of the mouse pointer of given mouse event.
     *
     * @param me Mouse event.
     * @param comp Component to show in popup window.
     * @param owner Owner component.
     */
    protected def showPopup(me: MouseEvent, comp: Component, owner: JComponent) {
        // Listeners are registered lazily, on the first popup.
        registerPopupListeners(owner)

        // Hide previous popup.
        hidePopup()

        // Converts the event point into screen coordinates.
        val compLoc = me.getComponent.getLocationOnScreen
        val loc = me.getPoint

        loc.translate(compLoc.x, compLoc.y)

        val (xMax, yMax) = VisorGuiUtils.screenBounds(loc)

        val width = comp.getPreferredSize.width
        val height = comp.getPreferredSize.height

        // Clamps to the right edge but flips above the pointer. With xMax=1920, x=1900 and
        // width=100, x becomes 1820. With yMax=1080, y=1050 and height=100, y becomes 950.
        val x: Int = if (loc.x + width > xMax) xMax - width else loc.x
        val y: Int = if (loc.y + height > yMax) loc.y - height else loc.y

        val p = PopupFactory.getSharedInstance.getPopup(null, comp, x, y)

        // Must be set before showing, so the listener can ignore clicks on the opener.
        popup = Some(comp, p, me.getSource)

        comp.setVisible(true)

        p.show()
    }

    /**
     * Hides popup window if any.
     */
    def hidePopup() {
        // Can be called when no popup is shown.
        popup foreach (t => {
            t._1.setVisible(false)
            t._2.hide()
        })

        popup = None
    }

    /**
     * Component listener.
     */
    private[this] val cl = new ComponentListener() {
        def componentShown(e: ComponentEvent) {
            hidePopup()
        }

        def componentHidden(e: ComponentEvent) {
            hidePopup()
        }

        def componentMoved(e: ComponentEvent) {
            hidePopup()
        }

        def componentResized(e: ComponentEvent) {
            hidePopup()
        }
    }

    /**
     * Window focus listener.
     */
    private[this] val fl = new WindowFocusListener {
        override def windowLostFocus(e: WindowEvent) {
            hidePopup()
        }

        override def windowGainedFocus(e: WindowEvent) {
            hidePopup()
        }
    }

    /**
     * Utility method to register popup close listeners for dialog windows.
     *
     * @param dialog Dialog To register this listeners for.
     */
    def registerDialogPopupListenersInt(dialog: JDialog) {
        // A dialog is a separate window, so its moves and focus changes need their own listeners.
        dialog.addComponentListener(cl)
        dialog.addWindowFocusListener(fl)
    }

    /**
     * Utility method to remove popup close listeners from dialog windows.
     *
     * @param dialog Dialog To remove this listeners from.
     */
    def unregisterDialogPopupListenerInt(dialog: JDialog) {
        dialog.removeComponentListener(cl)
        dialog.removeWindowFocusListener(fl)
    }
}

/**
 * Each call reaches both the chart popup utilities (through the wildcard import) and the status
 * bar, since each keeps its own listeners.
 */
object VisorPopupUtils {
    /**
     * Utility method to register all needed popup close listeners for dialog windows.
     *
     * @param dialog Dialog To register this listeners for.
     */
    def registerDialogPopupListeners(dialog: JDialog) {
        // Clients code could call this utility method for all dialogs in the system,
        // but we need to register listeners only for dialogs that have charts and status bars.

        registerDialogPopupListenersInt(dialog)

        VisorStatusBar.registerDialogPopupListenersInt(dialog)
    }

    /**
     * Utility method to remove all needed popup close listeners from dialog windows.
     *
     * @param dialog Dialog To remove this listeners from.
     */
    def unregisterDialogPopupListener(dialog: JDialog) {
        // Clients code could call this utility method for all dialogs in the system,
        // but we need to unregister listeners only for dialogs that have charts and status bars.

        unregisterDialogPopupListenerInt(dialog)

        VisorStatusBar.unregisterDialogPopupListenerInt(dialog)
    }
}

package org.renvano.visor.gui.charts

import java.awt._
import java.awt.event._
import javax.swing._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartModel
import org.renvano.visor.gui.common.VisorLink
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Popup utilities.
 */
object VisorChartPopupUtils {
    /** Current popup. */
    private var popup = Option.empty[(Component, Popup)]

    /** Flag indicating if listener were registered. */
    private var listenersRegistered = false

    /**
     * Creates link with given name.
     *
     * @param mdl Time line chart model.
     * @param name Link text.
     * @param owner Link owner.
     */
    def link(mdl: VisorTimeLineChartModel, name: String, owner: JComponent): VisorLink =
        linkAndLegend(mdl, name, owner)._1

    def linkAndLegend(mdl: VisorTimeLineChartModel, name: String, owner: JComponent): (VisorLink, VisorChartLegend) = {
        val legend = new VisorChartLegend(mdl, hidePopup)

        link(legend, name + " Legend", <html>Click To See Legend For <b>{name}</b> Chart</html>, owner) -> legend
    }

    /**
     * Creates link with given name.
     *
     * @param comp Component to show in popup.
     * @param name Link text.
     * @param owner Link owner.
     */
    def link(comp: Component, name: String, tip: String, owner: JComponent): VisorLink = {
        new VisorLink(name, tip, (e: MouseEvent) => {
            registerPopupListeners(owner)

            hidePopup()

            val compLoc = e.getComponent.getLocationOnScreen
            val loc = e.getPoint

            loc.translate(compLoc.x, compLoc.y)

            val (xMax, yMax) = screenBounds(loc)
            val width = comp.getPreferredSize.width
            val height = comp.getPreferredSize.height
            val x = if (loc.x + width > xMax) xMax - width else loc.x
            val y = if (loc.y + height > yMax) loc.y - height else loc.y
            val p = PopupFactory.getSharedInstance.getPopup(null, comp, x, y)

            popup = Some(comp, p)

            showPopup()
        })
    }

    /**
     * Shows popup.
     */
    def showPopup() {
        popup.foreach { case (c, p) =>
            c.setVisible(true)

            p.show()
        }
    }

    /**
     * Hides popup if any.
     */
    def hidePopup() {
        popup.foreach { case (c, p) =>
            c.setVisible(false)

            p.hide()
        }

        popup = None
    }

    /**
     * @param owner Owner frame.
     */
    private def registerPopupListeners(owner: Component) {
        if (!listenersRegistered) {
            val win = SwingUtilities.windowForComponent(owner)

            win.getToolkit.addAWTEventListener(new AWTEventListener {
                def eventDispatched(e: AWTEvent) {
                    if (e.isInstanceOf[MouseEvent] && e.asInstanceOf[MouseEvent].getButton != 0) {
                        val src = e.getSource

                        if (!src.isInstanceOf[VisorLink])
                            popup.foreach { case (c, p) =>
                                if (!c.contains(e.asInstanceOf[MouseEvent].getLocationOnScreen.x - c.getLocationOnScreen.x,
                                    e.asInstanceOf[MouseEvent].getLocationOnScreen.y - c.getLocationOnScreen.y))
                                    hidePopup()
                            }
                    }
                    else if (e.isInstanceOf[KeyEvent])
                        popup.foreach { case (c, p) =>
                            if (e.asInstanceOf[KeyEvent].getComponent != c && e.asInstanceOf[KeyEvent].getComponent.getParent != c)
                                hidePopup()
                        }
                }
            }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK)

            win.addWindowFocusListener(fl)
            win.addComponentListener(cl)

            listenersRegistered = true
        }
    }

    /**
     * @param dialog Dialog to register listeners for.
     */
    def registerDialogPopupListeners(dialog: JDialog) {
        dialog.addComponentListener(cl)
        dialog.addWindowFocusListener(fl)
    }

    /**
     * @param dialog Dialog to remove listeners for.
     */
    def unregisterDialogPopupListener(dialog: JDialog) {
        dialog.removeComponentListener(cl)
        dialog.removeWindowFocusListener(fl)
    }

    // Listeners.
    private val cl = new ComponentListener {
        override def componentShown(e: ComponentEvent) {
            hidePopup()
        }

        override def componentHidden(e: ComponentEvent) {
            hidePopup()
        }

        override def componentMoved(e: ComponentEvent) {
            hidePopup()
        }

        override def componentResized(e: ComponentEvent) {
            hidePopup()
        }
    }

    private val fl = new WindowFocusListener {
        override def windowLostFocus(e: WindowEvent) {hidePopup()}
        override def windowGainedFocus(e: WindowEvent) {hidePopup()}
    }
}

package org.renvano.visor.gui.charts

import java.awt.event._
import java.awt._
import javax.swing._

import org.renvano.visor.gui._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChartModel
import org.renvano.visor.gui.common.VisorLink

/**
 * Popup-related utilities.
 */
object VisorChartPopupUtils {
    /** Current popup. */
    private var popup: Option[(Component, Popup)] = None
    
    /** Whether or not popup listeners were registered. */
    private var listenersRegistered = false

    /**
     * Creates new hyper-link with given name attached to the [[VisorChartLegend]]
     * as a popup component shown when hyper-link is clicked.
     *
     * @param mdl Chart model.
     * @param name Hyper-link name.
     * @param owner Tabbed pane this link is part of.
     */
    def link(mdl: VisorTimeLineChartModel, name: String, owner: JTabbedPane): VisorLink =
        linkAndLegend(mdl, name, owner)._1

    /**
     * Creates new hyper-link with given name attached to the [[VisorChartLegend]]
     * as a popup component shown when hyper-link is clicked.
     *
     * @param mdl Chart model.
     * @param name Hyper-link name.
     * @param owner Tabbed pane this link is part of.
     */
    def linkAndLegend(mdl: VisorTimeLineChartModel, name: String, owner: JTabbedPane):
        (VisorLink, VisorChartLegend) = {
        val legend = new VisorChartLegend(mdl, 1, Some(() => hidePopup()))

        (
            link(
                legend,
                name + " Legend",
                VisorGuiUtils.xmlElementToString(<html>Click To See Legend For <b>{name}</b> Chart</html>),
                owner
            ),
            legend
        )
    }

    /**
     * Creates new hyper-link with given name and tool tip for given component
     * as a popup shown when hyper-link is clicked.
     *
     * @param comp Component to show when link is clicked.
     * @param name Hyper-link name.
     * @param tip Hyper-link tip.
     * @param owner Tabbed pane this link is part of.
     */
    def link(comp: Component, name: String, tip: String, owner: JTabbedPane): VisorLink =
        new VisorLink(
            name,
            tip,
            (e: MouseEvent) => {
                registerPopupListeners(owner)

                hidePopup()

                val compLoc = e.getComponent.getLocationOnScreen
                val loc = e.getPoint

                loc.translate(compLoc.x, compLoc.y)

                val (xMax, yMax) = VisorGuiUtils.screenBounds(loc)

                val width = comp.getPreferredSize.width
                val height = comp.getPreferredSize.height

                val x = if (loc.x + width > xMax) xMax - width else loc.x
                val y = if (loc.y + height > yMax) loc.y - height else loc.y

                val p = PopupFactory.getSharedInstance.getPopup(null, comp, x, y)

                popup = Some((comp, p))

                showPopup() // Show popup.
            }
        )

    /**
     * Shows popup panel on the chart.
     * Note that user should never call it directly.
     */
    def showPopup() {
        popup match {
            case Some(p) =>
                p._1.setVisible(true)
                p._2.show()

            case None => () // No-op.
        }
    }

    /**
     * Hide popup panel from chart.
     * Note that user should never call it directly.
     */
    def hidePopup() {
        popup match {
            case Some(p) =>
                p._1.setVisible(false)
                p._2.hide()

            case None => () // No-op.
        }

        popup = None
    }

    /**
     * Register listeners to control hints popup.
     *
     * @param owner Parent component to register listeners for.
     */
    private def registerPopupListeners(owner: JTabbedPane) {
        // Avoid multiple hook subscriptions.
        if (!listenersRegistered) {
            val win = SwingUtilities.windowForComponent(owner)

            // Hide popup on mouse click or key press outside of it.
            win.getToolkit.addAWTEventListener(new AWTEventListener() {
                def eventDispatched(e: AWTEvent) {
                    e match {
                        case me: MouseEvent if me.getButton != 0 && !me.getSource.isInstanceOf[VisorLink] =>
                            popup match {
                                case Some(p) =>
                                    if (!p._1.contains(
                                        me.getLocationOnScreen.x - p._1.getLocationOnScreen.x,
                                        me.getLocationOnScreen.y - p._1.getLocationOnScreen.y))
                                        hidePopup()

                                case None => // No-op.
                            }
                        case ke: KeyEvent =>
                            popup match {
                                case Some(p)
                                    if ke.getComponent != p._1 && ke.getComponent.getParent != p._1 =>
                                    hidePopup()

                                case _ => // No-op.
                            }
                        case _ => // No-op.
                    }
                }
            }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK)

            // Treat any focus change of the window as signal to close popup.
            win.addWindowFocusListener(fl)

            // Catch all events that cause main window move, resize, show or hide.
            win.addComponentListener(cl)

            listenersRegistered = true
        }
    }

    /**
     * Register listeners to control hint popup position and visibility.
     *
     * @param dialog Owner dialog.
     */
    def registerDialogPopupListeners(dialog: JDialog) {
        dialog.addComponentListener(cl)
        dialog.addWindowFocusListener(fl)
    }

    /**
     * Unregisters all listeners used to track popup position in the dialog.
     *
     * @param dialog Owner dialog.
     */
    def unregisterDialogPopupListener(dialog: JDialog) {
        dialog.removeComponentListener(cl)
        dialog.removeWindowFocusListener(fl)
    }

    /** Component listener. */
    private val cl: ComponentListener = new ComponentListener {
        def componentHidden(e: ComponentEvent) {
            hidePopup()
        }

        def componentResized(e: ComponentEvent) {
            hidePopup()
        }

        def componentMoved(e: ComponentEvent) {
            hidePopup()
        }

        def componentShown(e: ComponentEvent) {
            hidePopup()
        }
    }

    /** Window focus listener. */
    private val fl: WindowFocusListener = new WindowFocusListener {
        def windowLostFocus(e: WindowEvent) {
            hidePopup()
        }

        def windowGainedFocus(e: WindowEvent) {
            hidePopup()
        }
    }
}

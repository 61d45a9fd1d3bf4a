package org.renvano.visor.gui.tabs

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.charts.VisorChartPopupUtils._
import org.renvano.visor.gui.pref.VisorPreferences._
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.Dialog.ModalExclusionType._
import java.awt._
import javax.swing._
import org.renvano.visor.gui.common.{VisorButton, VisorAction, VisorPanel}
import java.awt.event.ActionEvent
import VisorDockableTab._

/**
 * Various helper methods for docking a panel.
 */
abstract class VisorDockableTab extends VisorPanel with VisorTabbed {
    private[this] var floatingWin: VisorFloatingTab = null

    lazy private[this] val closable = label.close

    protected[this] val dockingAction = VisorAction(
        name = UNDOCK_ACTION_NAME,
        icon = UNDOCK_ICON_NAME,
        tooltip = xmlElementToString(<html><b>Undock</b> This Tab To Separate Window</html>),
        act = (_: ActionEvent) => toggleDock()
    )

    protected[this] val tabActionsButtons: JPanel =
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(closeAction))
            .container

    /**
     * Reset docking action to undocked state.
     */
    private[this] def dockingActionUndocked() {
        dockingAction.setName(UNDOCK_ACTION_NAME)
        dockingAction.setIcon(UNDOCK_ICON_NAME)
        dockingAction.setTooltip(xmlElementToString(<html><b>Undock</b> This Tab To Separate Window</html>))
    }

    /**
     * Toggle between dock/undock state.
     */
    def toggleDock() {
        dockingAction.getName match {
            case UNDOCK_ACTION_NAME =>
                dockingAction.setName("Dock")
                dockingAction.setIcon(DOCK_ICON_NAME)
                dockingAction.setTooltip(xmlElementToString(<html><b>Dock</b> This Window</html>))

                undock()

            case _ =>
                dockingActionUndocked()

                dock()
        }
    }

    /**
     * @return `true` if panel is in dock mode.
     */
    def docked = floatingWin == null

    /**
     * Call back for floating window close event.
     */
    def onWindowClosed() {
        if (closable) closeTab() else toggleDock()
    }

    /**
     * Disposes floating window and removes the tab if it is closable.
     */
    override def closeTab() {
        disposeWin()
        dockingActionUndocked()

        if (closable) {
            super.closeTab()

            VisorGuiManager.frame.removeTab(this)
        }
    }

    /**
     * Sets position for undocked tab.
     *
     * @param x X position.
     * @param y Y position.
     */
    def position(x: Int, y: Int) {
        assert(floatingWin != null)

        floatingWin.setLocation(x, y)
    }

    /**
     * Brings this panel to front.
     */
    def bringToFront() {
        if (floatingWin == null) {
            owner.setSelectedComponent(this)

            VisorGuiManager.toFront()
        }
        else
            floatingWin.toFront()
    }

    /**
     * Remove this tab into the separate undocked window.
     */
    private[this] def undock() {
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1) {
            val comp = owner.getComponentAt(idx)

            owner match {
                case pane: VisorTabbedPane => pane.restoreFromHistory()
                case _ => // No-op.
            }

            // Remove tab.
            owner.remove(idx)

            floatingWin = new VisorFloatingTab("Visor - " + dockTitle, this)

            floatingWin.setModalExclusionType(APPLICATION_EXCLUDE)

            val s = comp.getSize

            val ins =
                if (floatingWin.getInsets.top == 0) VisorGuiManager.frame.getInsets
                else floatingWin.getInsets

            val size = new Dimension(
                s.width + ins.left + ins.right + 4,
                s.height + ins.top + ins.bottom + 4)

            floatingWin.setPreferredSize(size)
            floatingWin.setMinimumSize(DEFAULT_MIN_SIZE)
            floatingWin.add(comp)

            registerDialogPopupListeners(floatingWin)

            floatingWin.positionShow()
        }
    }

    /**
     * Docks panel back to the tabbed pane.
     */
    private[this] def dock() {
        disposeWin()

        VisorGuiManager.frame.dock(this)
    }

    /**
     * Unregisters and disposes floating window.
     */
    private[this] def disposeWin() {
        if (floatingWin != null) {
            if (floatingWin.isVisible) {
                floatingWin.setVisible(false)
                floatingWin.dispose()
            }

            unregisterDialogPopupListener(floatingWin)

            floatingWin = null
        }
    }

    /**
     * @return Title of the dockable tab.
     */
    def dockTitle: String = name
}

/**
 * Names used by the docking action.
 */
object VisorDockableTab {
    private final val UNDOCK_ACTION_NAME = "Undock"

    private final val DOCK_ICON_NAME = "pin2_orange"

    private final val UNDOCK_ICON_NAME = "windows"
}

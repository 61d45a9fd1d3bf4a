package org.renvano.visor.gui.tabs

import java.awt.event.ActionEvent
import java.awt.{Dialog, Dimension}
import javax.swing.JPanel
import org.renvano.visor.gui.charts.VisorChartPopupUtils._
import org.renvano.visor.gui.common.{VisorButton, VisorPanel, VisorAction}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.pref.VisorPreferences.DEFAULT_MIN_SIZE
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}

/**
 * Dockable UI tab.
 */
abstract class VisorDockableTab extends VisorPanel with VisorTabbed {
    import VisorDockableTab._

    /** Floating window, `null` while the tab is docked. */
    private[this] var floatingWin: VisorFloatingTab = null // Initially - docked window.

    /** Name used to show tab in dialog title. */
    def dockTitle: String = name

    /**
     * Closable flag (lazy field initialized from parent's label).
     */
    private[this] lazy val closable = label.close

    /**
     * Dock/undock UI action.
     */
    protected[this] val dockingAction = VisorAction(
        UNDOCK_ACTION_NAME,
        VisorGuiUtils.xmlElementToString(<html><b>Undock</b> This Tab To Separate Window</html>),
        UNDOCK_ICON_NAME) { (_: ActionEvent) =>
        toggleDock()
    }

    /**
     * Back to dockable state.
     */
    private[this] def dockingActionUndocked() {
        dockingAction.setName(UNDOCK_ACTION_NAME)
        dockingAction.setIcon(UNDOCK_ICON_NAME)
        dockingAction.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Undock</b> This Tab To Separate Window</html>))
    }

    /**
     * Toggles tab between docked and undocked state.
     */
    def toggleDock() {
        if (dockingAction.getName == UNDOCK_ACTION_NAME) {
            dockingAction.setName("Dock")

            dockingAction.setIcon(DOCK_ICON_NAME)
            dockingAction.setTooltip(VisorGuiUtils.xmlElementToString(<html><b>Dock</b> This Window</html>))

            undock()
        }
        else {
            dockingActionUndocked()

            dock()
        }
    }

    /**
     * Buttons panel.
     */
    protected[this] val tabActionsButtons: JPanel = {
        val x = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]5[]5[]", "[]push[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(closeAction))

        x.container.asInstanceOf[JPanel]
    }

    /**
     * @return `True` if tab is docked.
     */
    def docked: Boolean = floatingWin == null

    /**
     * Callback used by internal components of Visor on close
     * of undocked (floating) tab.
     */
    def onWindowClosed() {
        if (closable)
            closeTab()
        else
            toggleDock()
    }

    /**
     * Closes and cleans tab.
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
     * Position tab if it is undocked and visible.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    def position(x: Int, y: Int) {
        assert(floatingWin != null)

        floatingWin.setLocation(x, y)
    }

    /**
     * Bring docked tab to front.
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
     * Moves tab content into a separate floating window and shows it.
     */
    private[this] def undock() {
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1) {
            val comp = owner.getComponentAt(idx)

            owner match {
                case p: VisorTabbedPane => p.restoreFromHistory()

                case _ => // Do-nothing.
            }

            owner.remove(idx)

            floatingWin = new VisorFloatingTab("Visor - " + dockTitle, this)

            floatingWin.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)

            // Size of the tab content plus window insets.
            val s = comp.getSize()
            val ins = if (floatingWin.getInsets.top == 0) VisorGuiManager.frame.getInsets else floatingWin.getInsets
            val size: Dimension = new Dimension(s.width + ins.left + ins.right + 4, s.height + ins.top + ins.bottom + 4)

            floatingWin.setPreferredSize(size)
            floatingWin.setMinimumSize(DEFAULT_MIN_SIZE);

            floatingWin.add(comp)

            registerDialogPopupListeners(floatingWin)

            floatingWin.positionShow()
        }
    }

    /**
     * Makes tab dockable back.
     */
    private[this] def dock() {
        disposeWin()

        VisorGuiManager.frame.dock(this)
    }

    /**
     * Disposes undocked window.
     */
    private[this] def disposeWin() = {
        if (floatingWin != null) {
            if (floatingWin.isVisible) {
                floatingWin.setVisible(false)
                floatingWin.dispose()
            }

            unregisterDialogPopupListener(floatingWin)

            floatingWin = null
        }
    }
}

/**
 * Dockable tab constants.
 */
object VisorDockableTab extends Serializable {
    private final val UNDOCK_ACTION_NAME = "Undock"
    private final val DOCK_ICON_NAME = "pin2_orange"
    private final val UNDOCK_ICON_NAME = "windows"
}

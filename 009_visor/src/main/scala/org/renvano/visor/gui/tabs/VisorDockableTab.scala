/*
 * Lets a tab move between the main frame's tab pane and a floating window of its own. One action
 * switches its name, icon and tooltip between undock and dock, and its current name decides which
 * way toggleDock goes. The floatingWin field is the only other docking state. It is set while
 * undocked and cleared by disposeWin, which dock and closeTab both call first. Closing the
 * floating window either closes the tab or docks it again, depending on the label's close flag.
 */
package org.renvano.visor.gui.tabs

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.common.{VisorPanel, VisorAction}
import org.renvano.visor.gui.images.VisorImages
import java.awt.{Dimension, Dialog}
import java.awt.event.ActionEvent
import javax.swing.Action

/**
 * Dockable portion of Visor GUI. It can either be docked on not.
 * Dockable tabs are reside within docking frame.
 */
abstract class VisorDockableTab extends VisorPanel with VisorTabbed {
    private final val UNDOCK_ACTION_NAME = "Undock"
    private final val DOCK_ICON_NAME = "pin2_orange"
    private final val UNDOCK_ICON_NAME = "windows"

    /** Floating window if tab is in separate window. */
    private var floatingWin: VisorFloatingTab = null

    /**
     * Read on first use rather than during construction, then kept.
     */
    private lazy val closable = label.close

    /** Action for undocking and docking. */
    val dockingAction: VisorAction = VisorAction(
        name = UNDOCK_ACTION_NAME,
        icon = UNDOCK_ICON_NAME,
        tooltip = "<html><b>Undock</b> This Tab To Separate Window</html>",
        act = (_: ActionEvent) => toggleDock()
    )

    /**
     * Title of the undocked window.
     */
    def dockTitle = name()

    /**
     * Toggle docking state.
     */
    protected def toggleDock() {
        // The action's name is the state flag, so it is switched together with the call to undock
        // or dock.
        if (dockingAction.getValue(Action.NAME) == UNDOCK_ACTION_NAME) {
            dockingAction.putValue(Action.NAME, "Dock")

            dockingAction.putValue(Action.SMALL_ICON, VisorImages.icon16(DOCK_ICON_NAME))
            dockingAction.putValue(Action.LARGE_ICON_KEY, VisorImages.icon16(DOCK_ICON_NAME))
            dockingAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>Dock</b> This Window</html>")

            undock()
        }
        else {
            dockingAction.putValue(Action.NAME, UNDOCK_ACTION_NAME)

            dockingAction.putValue(Action.SMALL_ICON, VisorImages.icon16(UNDOCK_ICON_NAME))
            dockingAction.putValue(Action.LARGE_ICON_KEY, VisorImages.icon16(UNDOCK_ICON_NAME))
            dockingAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>Undock</b> This Tab To Separate Window</html>")

            dock()
        }
    }

    /**
     * Whether this tab is currently docked.
     */
    def docked = floatingWin == null

    /**
     * Handles closing of the floating dockable window.
     */
    protected def onWindowClosed() {
        // A tab that cannot be closed is docked back into the frame instead of being lost with its
        // window.
        if (closable)
            closeTab()
        else
            toggleDock()
    }

    /**
     * Closes this tab.
     */
    override def closeTab() {
        disposeWin()

        // A tab that cannot be closed keeps its place; only the floating window is removed.
        if (closable) {
            super.closeTab()

            VisorGuiManager.frame.unregisterTab(this)
        }
    }

    /**
     * Position this tab in the given position.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    def position(x: Int, y: Int) {
        // Valid only while undocked.
        assert(floatingWin != null)

        floatingWin.setLocation(x, y)
    }

    /**
     * Triggers this tab to be brought to front.
     */
    def bringToFront() = {
        // Returns true when the floating window was raised, and false when the main frame was
        // raised instead.
        if (floatingWin == null) {
            VisorGuiManager.frame.toFront()

            false
        }
        else {
            floatingWin.toFront()

            true
        }
    }

    private def undock() {
        // The tab is found through its header component; -1 means it is not in the pane, so
        // nothing is undocked.
        val idx = owner.indexOfTabComponent(label)

        if (idx != -1) {
            val comp = owner.getComponentAt(idx)

            owner.remove(idx)

            // Create undocked window component.
            floatingWin = new VisorFloatingTab("Visor - " + dockTitle, this)

            floatingWin.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)

            val s = comp.getSize()

            // A window not yet shown can report zero insets, so the main frame's insets are used
            // in that case. For example, a 600x400 tab with insets of 30 top and 8 elsewhere gives
            // a 620x442 window.
            val ins = if (floatingWin.getInsets().top == 0) VisorGuiManager.frame.getInsets() else floatingWin.getInsets()

            val size = new Dimension(
                s.width + ins.left + ins.right + 4,
                s.height + ins.top + ins.bottom + 4
            )

            floatingWin.setPreferredSize(size)

            floatingWin.setMinimumSize(VisorPreferences.DEFAULT_MIN_SIZE)

            floatingWin.add(comp)
            floatingWin.positionShow()
        }
    }

    private def dock() {
        disposeWin()

        VisorGuiManager.frame.addTab(this)
    }

    private def disposeWin() {
        if (floatingWin != null) {
            // Only a visible window is hidden and disposed, but the field is cleared either way so
            // the tab counts as docked.
            if (floatingWin.isVisible) {
                floatingWin.setVisible(false)
                floatingWin.dispose()
            }

            floatingWin = null
        }
    }
}

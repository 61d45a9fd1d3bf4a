package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.{VisorButton, VisorColorSwatch, VisorStyledLabel}
import org.renvano.visor.gui.model.data.VisorTaskSessionState
import VisorTaskSessionState._
import java.awt.{Component, Window}
import org.renvano.visor.gui.common.{VisorDialogBanner, VisorDialog}
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Color scheme dialog.
 */
object VisorTasksSessionsStatesColorsDialog {
    def openFor(win: Window) {
        new VisorTasksSessionsStatesColorsDialog(win).centerShow()
    }
}

/**
 * Color scheme dialog.
 *
 * @param win Parent window.
 */
class VisorTasksSessionsStatesColorsDialog(win: Window) extends VisorDialog(win) {
    /**
     * Gets controls for given task state.
     *
     * @param state Task state.
     * @param info State description.
     */
    def controlsForState(state: VisorTaskSessionState.VisorTaskSessionState, info: String): Seq[Component] =
        Seq(
            VisorColorSwatch(TASKS_SESSIONS_COLOR_SCHEME(state), 13),
            VisorStyledLabel(<html><b>{state}</b> - {info}</html>)
        )

    closeAct.setTooltip(<html><b>Closes</b> Tasks Sessions States Colors Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[37,right]10[fill,grow]", "[][][][][]10[]")
        .add(new VisorDialogBanner("about", "Tasks Sessions States Colors", "For Visual Tracking States Are Colored"), "north")
        .addAll(controlsForState(STARTED, "Task session started."))
        .addAll(controlsForState(FINISHED, "Task session finished."))
        .addAll(controlsForState(TIMEDOUT, "Task session timed out."))
        .addAll(controlsForState(FAILED, "Task session failed."))
        .addAll(controlsForState(UNDEFINED, "Task session state is undefined."))
        .add(VisorButton(closeAct), "spanx, center")

    // Set all actions and key accelerators.
    setDefaultAction(closeAct)
    setEscAction(closeAct)

    setResizable(false)
}

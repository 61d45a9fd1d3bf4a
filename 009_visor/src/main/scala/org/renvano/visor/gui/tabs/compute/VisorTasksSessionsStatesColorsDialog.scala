package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.{VisorButton, VisorColorSwatch, VisorDialog, VisorDialogBanner, VisorStyledLabel}
import org.renvano.visor.gui.model.VisorTaskSessionState
import java.awt.{Component, Window}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Tasks sessions states colors dialog.
 */
class VisorTasksSessionsStatesColorsDialog(win: Window) extends VisorDialog(win) {
    /** Lays out single state for given message. */
    def controlsForState(state: VisorTaskSessionState.VisorTaskSessionState, info: String): Seq[Component] = {
        Seq(
            VisorColorSwatch(VisorTheme.TASKS_SESSIONS_COLOR_SCHEME(state), 13),
            VisorStyledLabel(<html><b>{state}</b> - {info}</html>)
        )
    }

    {
        val action = closeAct

        action.setTooltip(<html><b>Closes</b> Tasks Sessions States Colors Dialog</html>)

        VisorMigLayoutHelper(this, "ins 10, wrap", "[37,right]10[fill,grow]", "[][][][][]10[]").
            add(new VisorDialogBanner("about", "Tasks Sessions States Colors", "For Visual Tracking States Are Colored"), "north").
            addAll(controlsForState(VisorTaskSessionState.STARTED, "Task session started.")).
            addAll(controlsForState(VisorTaskSessionState.FINISHED, "Task session finished.")).
            addAll(controlsForState(VisorTaskSessionState.TIMEDOUT, "Task session timed out.")).
            addAll(controlsForState(VisorTaskSessionState.FAILED, "Task session failed.")).
            addAll(controlsForState(VisorTaskSessionState.UNDEFINED, "Task session state is undefined.")).
            add(VisorButton(closeAct), "spanx, center")

        setDefaultAction(closeAct)
        setEscAction(closeAct)
    }

    setResizable(false)
}

object VisorTasksSessionsStatesColorsDialog {
    def openFor(win: Window) {
        new VisorTasksSessionsStatesColorsDialog(win).centerShow()
    }
}

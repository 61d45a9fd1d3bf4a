package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.common.{VisorColorSwatch, VisorDialog, VisorStyledLabel}
import java.awt.{Component, Window}
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.model.data.VisorTaskSessionState._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Tasks sessions states colors dialog.
 */
class VisorTasksSessionsStatesColorsDialog(win: Window) extends VisorDialog(win) {
    /**
      * @param state Task session state.
      * @param info Info about session state.
      * @return Tuple for tasks sessions states colors grid bag panel.
      */
    def controlsForState(state: VisorTaskSessionState, info: String): Seq[Component] = Seq(
        VisorColorSwatch(VisorTheme.TASKS_SESSIONS_COLOR_SCHEME(state), 13),
        VisorStyledLabel(<html><b>{state}</b> - {info}</html>)
    )

    closeAct.setTooltip(<html><b>Closes</b> Tasks Sessions States Colors Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[37,right]10[fill,grow]", "[][][][][]10[]")
        .addBanner("about", "Tasks Sessions States Colors", "For Visual Tracking States Are Colored")
        .addAll(controlsForState(STARTED, "Task session started."))
        .addAll(controlsForState(FINISHED, "Task session finished."))
        .addAll(controlsForState(TIMEDOUT, "Task session timed out."))
        .addAll(controlsForState(FAILED, "Task session failed."))
        .addAll(controlsForState(UNDEFINED, "Task session state is undefined."))
        .addButton(closeAct, "spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Companion object.
 */
object VisorTasksSessionsStatesColorsDialog extends Serializable {
    def openFor(win: Window) {
        new VisorTasksSessionsStatesColorsDialog(win).centerShow()
    }
}

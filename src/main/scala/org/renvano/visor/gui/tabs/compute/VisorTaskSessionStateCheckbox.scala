package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.model.data.VisorTaskSessionState
import VisorTaskSessionState._
import org.renvano.visor.gui.common.VisorColorSwatchCheckBox
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Checkbox.
 */
private class VisorTaskSessionStateCheckbox(state: VisorTaskSessionState, tip: String, dx: Int, onClick: => Unit)
    extends VisorColorSwatchCheckBox(
        TASKS_SESSIONS_SHORT_NAMES(state),
        xmlElementToString(<html>Click To Hide <b>{tip}</b> Tasks Sessions</html>),
        xmlElementToString(<html>Click To Show <b>{tip}</b> Tasks Sessions</html>),
        TASKS_SESSIONS_COLOR_SCHEME(state),
        dx,
        true,
        onClick) {
    /**
     * Gets selected state.
     */
    def selectedState: Option[VisorTaskSessionState] = {
        if (isSelected) Some(state) else None
    }
}

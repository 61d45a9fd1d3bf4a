/*
 * Turns a string into a label styled with the move dialog's moveTip.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Move tip label.
 */
class VisorFilesMoveTipLabel(outer: VisorFilesMoveDialog) extends (String => VisorStyledLabel) {
    def apply(s: String) = VisorStyledLabel(s, outer.moveTip)
}

/*
 * Wraps a string in a styled label that carries the move dialog's tooltip, usable as a
 * String-to-label function.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Creates a label with the dialog's move tooltip.
 */
class MoveTipLabel(outer: VisorFilesMoveDialog) extends (String => VisorStyledLabel) with Serializable {
    def apply(s: String) = VisorStyledLabel(s, outer.moveTip)
}

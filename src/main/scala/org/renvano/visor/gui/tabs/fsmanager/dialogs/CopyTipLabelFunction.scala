/*
 * Makes a styled label from a string, using the given copy dialog's copyTip.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.common.VisorStyledLabel

class CopyTipLabelFunction(outer: VisorFilesCopyDialog) extends (String => VisorStyledLabel) {
    def apply(s: String): VisorStyledLabel = VisorStyledLabel(s, outer.copyTip)
}

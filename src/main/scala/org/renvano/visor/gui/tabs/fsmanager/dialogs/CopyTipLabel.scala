/*
 * Wraps any text in a styled label using the copy dialog's copyTip value, as a reusable function
 * object.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Copy tip label.
 *
 * @param outer Outer class reference.
 */
class CopyTipLabel (outer: VisorFilesCopyDialog) extends (String => VisorStyledLabel) {
    override def apply(s: String) = {
        VisorStyledLabel(s, outer.copyTip)
    }
}

/*
 * Wraps any text in a styled label using the delete dialog's deleteTip value, as a reusable function
 * object.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Delete tip label.
 *
 * @param outer Outer class reference.
 */
class DeleteTipLabel(outer: VisorFilesDeleteDialog) extends (String => VisorStyledLabel) {
    override def apply(s: String) = {
        VisorStyledLabel(s, outer.deleteTip)
    }
}

/*
 * Supplies, as a zero-argument function, a fixed agenda label warning that GGFS deletes finish
 * asynchronously.
 */
package org.renvano.visor.gui.tabs.fsmanager.dialogs

import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Agenda note for delete task.
 *
 * @param outer Outer class reference.
 */
class DeleteAgendaNote(outer: VisorFilesDeleteDialog) extends (() => VisorStyledLabel) {
    /**
     * Each call builds a new label instance.
     */
    override def apply() = {
        VisorStyledLabel.agenda("NOTE: delete for GGFS will be performed asynchronously - metrics may not change right away.")
    }
}

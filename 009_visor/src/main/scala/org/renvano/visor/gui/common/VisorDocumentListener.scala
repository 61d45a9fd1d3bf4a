/*
 * Sends every Swing document change (insert, remove or attribute change) to one check method. The
 * validating subclass uses it to keep an action's enabled state in step with a text document's
 * contents, which by default must not be empty.
 */
package org.renvano.visor.gui.common

import javax.swing.event.{DocumentEvent, DocumentListener}
import org.renvano.grid.util.scala.impl

/**
 * Adapter for `javax.swing.event.DocumentListener`.
 */
abstract class VisorDocumentListener extends DocumentListener {
    /**
     * Checks document change event.
      *
      * @param e Document change event.
     */
    def check(e: DocumentEvent)

    @impl def insertUpdate(e: DocumentEvent) { check(e) }

    @impl def removeUpdate(e: DocumentEvent) { check(e) }

    @impl def changedUpdate(e: DocumentEvent) { check(e) }
}

/**
 * Changes enable state of the input action based on input text field contents.
 *
 * @param act Actions to change state for.
 * @param validate Validation closure. Default validator checks that string is not empty.
 */
class VisorActionValidateDocumentListener(act: VisorAction, validate: (String) => Boolean = (s: String) => !s.isEmpty)
    extends VisorDocumentListener {
    assert(act != null)
    assert(validate != null)

    @impl override def check(e: DocumentEvent) {
        val d = e.getDocument

        // Reads the whole text from offset zero on each event, so the check sees the full current
        // contents and not just the changed range.
        act.setEnabled(validate(d.getText(0, d.getLength)))
    }
}

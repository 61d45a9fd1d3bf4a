/*
 * Enables or disables an action after every document change by running a predicate over the
 * document's full text. By default the action is enabled only while the text is non-empty.
 */
package org.renvano.visor.gui.common

import javax.swing.event.DocumentEvent
import org.renvano.grid.util.scala.impl

/**
 * Document listener to validate input in text component and change action state depending on validation result.
 *
 * @param act Action to validate.
 * @param validate Function to validate input.
 */
class VisorActionValidateDocumentListener(act: VisorAction, validate: (String) => Boolean = _.nonEmpty)
    extends VisorDocumentListener {
    assert(act != null)
    assert(validate != null)

    /**
     * Invoked when text in the text component changed.
     *
     * @param e Document event.
     */
    @impl override def check(e: DocumentEvent) {
        val d = e.getDocument

        // Reads the whole text from offset 0 on every insert, remove or attribute change, so the
        // result never depends on which edit happened.
        act.setEnabled(validate(d.getText(0, d.getLength)))
    }
}

/*
 * Routes all three Swing document callbacks to a single check method. The concrete listener
 * re-evaluates the whole document text on each change and enables the action only if validate
 * accepts it; by default that means the text must be non-empty.
 */
package org.renvano.visor.gui.common

import org.renvano.grid.util.scala.impl
import javax.swing.event.{DocumentEvent, DocumentListener}

/**
 * Convenient document listener.
 */
abstract class VisorDocumentListener extends DocumentListener {
    def check(e: DocumentEvent)

    @impl def insertUpdate(e: DocumentEvent) { check(e) }
    @impl def removeUpdate(e: DocumentEvent) { check(e) }
    @impl def changedUpdate(e: DocumentEvent) { check(e) }
}

/**
 * Simple document listener that enables given action if document is not empty.
 *
 * @param act Action to enable/disable.
 * @param validate Optional validation closure.
 */
class VisorActionValidateDocumentListener(
    act: VisorAction,
    validate: (String) => Boolean = !_.isEmpty
)
    extends VisorDocumentListener {
    assert(act != null)
    assert(validate != null)

    @impl def check(e: DocumentEvent) {
        val d = e.getDocument

        // For example, typing into an empty field gives the text "a", so the default validate
        // returns true and the action is enabled.
        act.setEnabled(validate(d.getText(0, d.getLength)))
    }
}

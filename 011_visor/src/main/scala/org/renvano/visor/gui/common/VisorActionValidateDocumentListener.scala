package org.renvano.visor.gui.common

import javax.swing.event.DocumentEvent

import org.apache.ignite.internal.util.scala.impl

/**
 * Document listener that enables or disables action object depending on document text.
 * This class can be used to disable actions on empty input fields, etc.
 *
 * @param act Action to listen on.
 * @param validate Optional function that takes editable document text and returns `true` if
 *      associated action should be enabled, `false` - if disabled. If function is not provided
 *      than action will be enabled only if document text is not empty.
 */
class VisorActionValidateDocumentListener(private[this] val act: VisorAction,
    private[this] val validate: (String) => Boolean = (x: String) => !x.isEmpty) extends VisorDocumentListener  {
    assert(act != null)
    assert(validate != null)

    @impl def check(e: DocumentEvent) = {
        val d = e.getDocument

        // Every change re-validates the whole current text. By default the action is enabled only
        // when the text is not empty.
        act.setEnabled(validate(d.getText(0, d.getLength)))
    }
}

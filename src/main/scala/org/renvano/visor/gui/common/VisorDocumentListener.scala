package org.renvano.visor.gui.common

import javax.swing.event.{DocumentEvent, DocumentListener}
import org.renvano.grid.util.scala.impl

/**
 * Special document listener to handle text changes in text components.
 */
abstract class VisorDocumentListener extends DocumentListener {
    /**
     * Invoked when text in the text component changed.
     *
     * @param e Document event.
     */
    def check(e: DocumentEvent)

    /**
     * Fires on the text insert into text component.
     *
     * @param e Document event.
     */
    @impl def insertUpdate(e: DocumentEvent) { check(e) }

    /**
     * Fires on the text remove from text component.
     *
     * @param e Document event.
     */
    @impl def removeUpdate(e: DocumentEvent) { check(e) }

    /**
     * Fires on the text change in text component.
     *
     * @param e Document event.
     */
    @impl def changedUpdate(e: DocumentEvent) { check(e) }
}

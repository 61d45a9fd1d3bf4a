package org.renvano.visor.gui.common

import javax.swing.event.{DocumentEvent, DocumentListener}

import org.renvano.grid.util.scala.impl

/**
 * Simplified implementation for [[DocumentListener]].
 */
abstract class VisorDocumentListener extends DocumentListener {
    /**
     * Method that will be called when text field content updated.
     *
     * @param e Document event.
     */
    def check(e: DocumentEvent)

    /**
     * Inserts, removals and attribute changes all go to check, so subclasses handle every edit in
     * one place.
     */
    @impl def insertUpdate(e: DocumentEvent) {
        check(e)
    }

    @impl def removeUpdate(e: DocumentEvent) {
        check(e)
    }

    @impl def changedUpdate(e: DocumentEvent) {
        check(e)
    }
}

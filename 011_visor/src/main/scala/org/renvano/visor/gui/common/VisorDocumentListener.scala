package org.renvano.visor.gui.common

import org.apache.ignite.internal.util.scala.impl

import javax.swing.event.{DocumentEvent, DocumentListener}

/**
 * Document listener that delegates every kind of document change to `check`.
 */
abstract class VisorDocumentListener extends DocumentListener {
    /**
     * Runs for inserts, removals and attribute changes alike; use the event type to tell them
     * apart.
     */
    def check(e: DocumentEvent)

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

/*
 * A text field that filters a filterable table model as the user types: every insert or removal in
 * its document passes the whole current text to mdl.filter. A listener on the model tints the
 * field when non-empty text leaves no rows. Escape clears the text and moves focus to the optional
 * table, and any tooltip set on the field is copied onto nameLabel.
 */
package org.renvano.visor.gui.common.table

import java.awt.Color._
import java.awt.event.{KeyEvent, KeyAdapter}
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing.JTable
import javax.swing.event._

import org.renvano.visor.gui.common.{VisorStyledLabel, VisorTextField}
import org.renvano.visor.gui.plaf.VisorTheme.FILTER_NO_MATCH_BG_COLOR

/**
 * Visor table filter text field.
 *
 * @param mdl Model to use.
 * @param name Filter field name.
 * @param tip Optional tip.
 * @param tbl Optional table to focus when the filter is cancelled with escape.
 */
class VisorTableFilterTextField(
    mdl: VisorFilterableTableModel,
    name: String,
    tip: Option[String] = None,
    tbl: Option[JTable] = None)
    extends VisorTextField(15) {
    assert(name != null)

    /** Filter field name. */
    val nameLabel = VisorStyledLabel(name)

    // This is registered before tip.foreach runs, so the initial tip also reaches nameLabel, as
    // does every later tooltip change.
    addPropertyChangeListener("ToolTipText", new PropertyChangeListener() {
        def propertyChange(evt: PropertyChangeEvent) {
            nameLabel.setToolTipText(evt.getNewValue.asInstanceOf[String])
        }
    })

    tip.foreach(setToolTipText)

    addKeyListener(new KeyAdapter {
        override def keyPressed(evt: KeyEvent) {
            if (evt.getKeyCode == KeyEvent.VK_ESCAPE) {
                // Clearing the text fires removeUpdate below, which resets the model's filter.
                if (VisorTableFilterTextField.this.getText.size != 0)
                    setText("")

                tbl.foreach(_.requestFocusInWindow)

                // Consuming the event stops the escape key from being processed any further.
                evt.consume()
            }
        }
    })

    getDocument.addDocumentListener(new DocumentListener {
        def changedUpdate(e: DocumentEvent) {
            // No-op.
        }

        def removeUpdate(e: DocumentEvent) {
            // Both edits pass the complete document text, so the filter always gets the full
            // current string rather than the changed fragment.
            mdl.filter(e.getDocument.getText(0, e.getDocument.getLength))
        }

        def insertUpdate(e: DocumentEvent) {
            mdl.filter(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    // Add listener to the table model.
    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            // For example, the text "abc" with zero matching rows gives FILTER_NO_MATCH_BG_COLOR,
            // while empty text stays white even if the model has no rows.
            if (!VisorTableFilterTextField.this.getText.isEmpty && mdl.getRowCount == 0)
                setBackground(FILTER_NO_MATCH_BG_COLOR)
            else
                setBackground(WHITE)
        }
    })

    /**
     * Clear the field and the filter (clearing the filter will happen due to the document listener).
     */
    def clear() {
        setText("")
    }
}

/**
 * Companion object.
 */
object VisorTableFilterTextField {
    /**
     * Auxiliary factory method.
     *
     * @param mdl Model to use.
     * @param name Filter field name.
     * @param tip Optional tip.
     * @param tbl Optional table.
     */
    def apply(mdl: VisorFilterableTableModel, name: String, tip: String, tbl: Option[JTable] = None) =
        new VisorTableFilterTextField(mdl, name, Option(tip), tbl)
}

/*
 * A text field that filters a VisorFilterableTableModel as the user types: every text insert or
 * removal passes the full current text to mdl.filter. It also listens to the model's change events
 * and turns its background to the no-match color when it holds text but the filtered model has no
 * rows. Its tooltip is mirrored onto a companion name label. Escape clears the text and moves
 * focus to the optional table.
 */
package org.renvano.visor.gui.common.table

import java.awt.Color
import java.awt.event.{KeyAdapter, KeyEvent}
import java.beans.{PropertyChangeEvent, PropertyChangeListener}

import javax.swing.event.{TableModelEvent, TableModelListener, DocumentEvent, DocumentListener}
import javax.swing.JTable

import org.renvano.visor.gui.common.{VisorStyledLabel, VisorTextField}
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * UI component that allows to filter table rows using string input for given 
 * Visor table model [[org.renvano.visor.gui.common.table.VisorFilterableTableModel]].
 */
object VisorTableFilterTextField {
    /**
     * Factory method.
     *
     * @param mdl Table model to filter.
     * @param name Component name.
     * @param tip Optional tooltip for this filter.
     * @param tbl Optional table to update when filter is activated or hidden.
     * @param consumeEsc Whether to consume the first `Escape` key pressed in text field.
     */
    def apply(mdl: VisorFilterableTableModel, name: String, tip: String,
        tbl: Option[JTable] = None, consumeEsc: Boolean = true): VisorTableFilterTextField = {
        // Option(tip) turns a null tip into None, so then no tooltip is set.
        new VisorTableFilterTextField(mdl, name, Option(tip), tbl, consumeEsc)
    }
}

/**
 * UI component that allows to filter table rows using string input for given 
 * Visor table model [[org.renvano.visor.gui.common.table.VisorFilterableTableModel]].
 *
 * @param mdl Table model to filter.
 * @param name Component name.
 * @param tip Optional tooltip for this filter.
 * @param tbl Optional table to update when filter is activated or hidden.
 * @param consumeEsc Whether to consume the first `Escape` key pressed in text field.
 */
class VisorTableFilterTextField(
    mdl: VisorFilterableTableModel,
    name: String,
    tip: Option[String] = None,
    tbl: Option[JTable] = None,
    consumeEsc: Boolean = true
) extends VisorTextField(15) {
    assert(name != null)

    val nameLabel = VisorStyledLabel(name)

    // Keeps the label's tooltip in step with this field's, including the tooltip set from tip just
    // below.
    addPropertyChangeListener("ToolTipText", new PropertyChangeListener() {
        override def propertyChange(evt: PropertyChangeEvent) {
            nameLabel.setToolTipText(evt.getNewValue.asInstanceOf[String])
        }
    })

    // Note that we set visor text field tooltips, not name label ones.
    tip.foreach(setToolTipText)

    /** Clears filter. */
    def clear() {
        setText("")
    }

    addKeyListener(new KeyAdapter {
        override def keyPressed(evt: KeyEvent) {
            // When consumeEsc is false, this handler does nothing and Escape passes on untouched.
            if (evt.getKeyCode == KeyEvent.VK_ESCAPE && consumeEsc) {
                // Clearing fires removeUpdate, which resets the filter to the empty string. An
                // empty field is left alone, so no extra refilter occurs.
                if (getText.size != 0) setText("")

                tbl.foreach(_.requestFocusInWindow())

                // Consuming the event keeps other handlers from also acting on this Escape.
                evt.consume()
            }
        }
    })

    getDocument.addDocumentListener(new DocumentListener {
        // This reports attribute changes rather than text changes, so there is nothing to
        // refilter.
        override def changedUpdate(e: DocumentEvent) {}
        override def removeUpdate(e: DocumentEvent) {
            // The whole document is re-read instead of the single edit, so the filter always gets
            // the final string. A replacement arrives as a removal then an insertion, filtering
            // twice.
            mdl.filter(e.getDocument.getText(0, e.getDocument.getLength))
        }
        override def insertUpdate(e: DocumentEvent) {
            mdl.filter(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    // If text in this field is non-empty and set of filtered results is empty -
    // highlight this field in warning colors.
    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            // Example: with text "abc" and zero filtered rows, the field turns to the warning
            // color. An empty field is white even when the model has no rows.
            if (getText.nonEmpty && emptyResults)
                setBackground(VisorTheme.FILTER_NO_MATCH_BG_COLOR)
            else
                setBackground(Color.WHITE)
        }
    })

    /**
     * Predicate to detect if applied filter produced no results.
     */
    protected def emptyResults: Boolean = mdl.getRowCount == 0
}

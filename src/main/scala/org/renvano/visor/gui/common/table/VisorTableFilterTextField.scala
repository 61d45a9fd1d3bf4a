package org.renvano.visor.gui.common.table

import java.awt.Color
import java.awt.event.{KeyEvent, KeyAdapter}
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing.event._

import org.renvano.visor.gui.common.{VisorStyledLabel, VisorTextField}
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing.JTable

/**
 * Makes `text field` and `filtering table model` synced.
 */
class VisorTableFilterTextField(
    mdl: VisorFilterableTableModel,
    name: String,
    tip: Option[String] = None,
    tbl: Option[JTable] = None,
    consumeEsc: Boolean = true
)
    extends VisorTextField(15) {

    // Init.
    assert(name != null)

    val nameLabel = VisorStyledLabel(name)

    // Registered before the tip is applied below, so the initial tooltip also reaches the label.
    addPropertyChangeListener("ToolTipText", new PropertyChangeListener() {
        def propertyChange(evt: PropertyChangeEvent) {
            nameLabel.setToolTipText(evt.getNewValue.asInstanceOf[String])
        }
    })

    tip.foreach(setToolTipText(_))

    addKeyListener(new KeyAdapter() {
        override def keyPressed(evt: KeyEvent) {
            // Key code 27 is Escape. When consumeEsc is false the key is ignored here and passes
            // on unconsumed.
            if (evt.getKeyCode == KeyEvent.VK_ESCAPE && consumeEsc) {
                // Skipping setText on an empty field avoids a needless document event and filter
                // run.
                if (getText.size != 0) {
                    setText("")
                }

                tbl.foreach(_.requestFocusInWindow())

                evt.consume()
            }
        }
    })

    getDocument.addDocumentListener(new DocumentListener {
        @Override def changedUpdate(e: DocumentEvent) { /* No-op. */ }

        @Override def removeUpdate(e: DocumentEvent) {
            // Each edit re-filters with the whole current text, so clearing the field filters with
            // an empty string.
            mdl.filter(e.getDocument.getText(0, e.getDocument.getLength))
        }

        @Override def insertUpdate(e: DocumentEvent) {
            mdl.filter(e.getDocument.getText(0, e.getDocument.getLength))
        }
    })

    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            // An empty filter is never flagged, even when the model has no rows.
            if (getText.nonEmpty && emptyResults)
                setBackground(VisorTheme.FILTER_NO_MATCH_BG_COLOR)
            else
                setBackground(Color.WHITE)
        }
    })

    def clear(): Unit = setText("")

    protected def emptyResults = mdl.getRowCount == 0
}

object VisorTableFilterTextField {
    /**
     * Creates new visor table filter text field.
     *
     * @param mdl Table model to sync with this filter.
     * @param name Name of the field - will be used in label.
     * @param tip Optional tooltip text.
     * @param tbl Optional table to transfer focus on 'Escape' key press.
     * @param consumeEsc Whether or not to consume Escape key.
     */
    def apply(
        mdl: VisorFilterableTableModel,
        name: String,
        tip: String,
        tbl: Option[JTable] = None,
        consumeEsc: Boolean = true) =
        // A null tip becomes None, so no tooltip is set.
        new VisorTableFilterTextField(mdl, name, Option(tip), tbl, consumeEsc)
}

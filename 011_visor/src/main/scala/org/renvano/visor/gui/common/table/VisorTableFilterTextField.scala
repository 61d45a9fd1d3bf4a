package org.renvano.visor.gui.common.table

import org.renvano.visor.gui.common.VisorTextField
import org.renvano.visor.gui.common.VisorNamedComponent
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme
import org.apache.ignite.internal.util.scala.impl
import java.beans.{PropertyChangeEvent, PropertyChangeListener}

/**
 * Customizable table filter field.
 *
 */
object VisorTableFilterTextField {
    /** Filter delay in milliseconds. */
    final val FILTER_DELAY_TIME = 500

    /**
     * Factory method to create new `VisorTableFilterTextField`.
     *
     * @param mdl Table model to filter.
     * @param name Name of filter field.
     * @param tip Tool tip text.
     * @param tbl Optional table to request focus on ESC. If not provided - focus will not change.
     * @return `VisorTableFilterTextField` instance.
     */
    def apply(mdl: VisorFilterableTableModel, name: String, tip: scala.xml.Elem, tbl: Option[javax.swing.JTable] = None) =
        // A null tip becomes None, so no tool tip is set.
        new VisorTableFilterTextField(mdl, name, Option(tip), tbl)
}

import VisorTableFilterTextField._

/**
 * Customizable table filter field.
 *
 * @param mdl Table model to filter.
 * @param name Name of filter field.
 * @param tip Tool tip text. By default no tool tip is provided.
 * @param tbl Optional table to request focus on ESC. If not provided - focus will not change.
 */
class VisorTableFilterTextField(
    mdl: VisorFilterableTableModel,
    name: String,
    tip: Option[scala.xml.Elem] = None,
    tbl: Option[javax.swing.JTable] = None
) extends VisorTextField("", 15, 0) with VisorNamedComponent {
    assert(name != null)

    /** Name label. */
    @impl val nameLabel = VisorStyledLabel(name)

    addPropertyChangeListener("ToolTipText", new PropertyChangeListener() {
        def propertyChange(evt: PropertyChangeEvent) {
            nameLabel.setToolTipText(evt.getNewValue.asInstanceOf[String])
        }
    })

    tip.foreach(setToolTipHtml)

    this.addKeyListener(new java.awt.event.KeyAdapter() {
        override def keyPressed(evt: java.awt.event.KeyEvent) {
            // With empty text, ESC is left unconsumed so enclosing components can still handle it.
            if (evt.getKeyCode == java.awt.event.KeyEvent.VK_ESCAPE && getText.length != 0) {
                // This fires removeUpdate, so the cleared filter is applied after the same delay.
                setText("")

                tbl match {
                    case Some(t) => t.requestFocusInWindow()

                    case None => // No-op.
                }

                evt.consume()
            }
        }
    });

    /** Add document listener. */
    this.getDocument.addDocumentListener(new javax.swing.event.DocumentListener() {
        // Attribute-only changes leave the text unchanged, so they need no refiltering.
        def changedUpdate(e: javax.swing.event.DocumentEvent) {}

        def removeUpdate(de: javax.swing.event.DocumentEvent) {
            applyFilter(de)
        }

        def insertUpdate(de: javax.swing.event.DocumentEvent) {
            applyFilter(de)
        }
    })

    /** Add model changed listener */
    mdl.addModelChangedListener((evt: javax.swing.event.TableModelEvent) => {
        // Empty text over an empty model stays white; only a non-empty filter with no rows is
        // marked.
        if (getText.nonEmpty && emptyResults)
            setBackground(VisorTheme.FILTER_NO_MATCH_BG_COLOR)
        else
            setBackground(java.awt.Color.WHITE)
    })

    /** Current filter. */
    private[this] var filter: String = ""

    /** Pause timer. */
    private[this] val filterTimer = new javax.swing.Timer(FILTER_DELAY_TIME, new java.awt.event.ActionListener() {
        def actionPerformed(ae: java.awt.event.ActionEvent) {
            mdl.filter(filter)
        }
    })

    // Without repeats the timer fires once, 500 ms after the last edit, so quickly typing "abc"
    // runs a single mdl.filter("abc") rather than three filters.
    filterTimer.setRepeats(false)

    /**
     * Clears text field.
     */
    def clear() {
        setText("")
    }

    /**
     * Stores current document text as filter and restarts pause timer.
     *
     * @param e Document event.
     */
    private[this] def applyFilter(e: javax.swing.event.DocumentEvent) {
        // The whole text is stored, not the edit, so the timer always applies the latest value
        // whenever it fires.
        filter = e.getDocument.getText(0, e.getDocument.getLength)

        filterTimer.restart()
    }

    /**
     * @return `True` if filter return no results.
     */
    protected def emptyResults: Boolean = mdl.getRowCount == 0
}

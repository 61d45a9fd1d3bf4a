/*
 * Base renderer of a table cell that shows a button for the cell's value. It is also the cell's
 * editor, so a click on the button in an editable cell runs onClick with that value and ends the
 * edit. Subclasses set up the button for a value and say what a click does.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import java.awt.event.{ActionEvent, ActionListener}
import javax.swing.table.{TableCellEditor, TableCellRenderer}
import javax.swing.{AbstractCellEditor, JButton, JTable}

import org.renvano.grid.util.scala.impl

/**
 * Button cell renderer.
 *
 * @tparam T Type of the cell value.
 */
abstract class VisorBaseButtonCellRenderer[T] extends AbstractCellEditor with TableCellRenderer with TableCellEditor {
    /** Button that shows the value. */
    protected val btn = new JButton

    /** Value of the cell being edited. */
    private[this] var value: T = _

    btn.addActionListener(new ActionListener {
        @impl def actionPerformed(e: ActionEvent) {
            onClick(value)

            fireEditingStopped()
        }
    })

    /**
     * Sets up the button for a value.
     *
     * @param btn Button.
     * @param value Cell value.
     */
    protected def configure(btn: JButton, value: T)

    /**
     * Runs on a click on the button.
     *
     * @param value Cell value.
     */
    protected def onClick(value: T)

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        configure(btn, data.asInstanceOf[T])

        btn
    }

    @impl def getTableCellEditorComponent(tbl: JTable, data: AnyRef, isSel: Boolean, row: Int, col: Int): Component = {
        value = data.asInstanceOf[T]

        configure(btn, value)

        btn
    }

    @impl def getCellEditorValue: AnyRef = value.asInstanceOf[AnyRef]
}

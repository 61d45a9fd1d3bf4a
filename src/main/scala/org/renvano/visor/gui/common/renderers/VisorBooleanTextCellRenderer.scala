/*
 * Shows a cell as one of two fixed text and tip pairs, after setting the odd or even row
 * background.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.JTable
import java.awt.Component
import org.renvano.grid.util.scala.impl

/**
 * Custom renderer to convert boolean values to the given text and tip.
 */
class VisorBooleanTextCellRenderer(
    trueTxt: String,
    trueTip: String,
    falseTxt: String,
    falseTip: String,
    tipTemplate: String
    )
    extends VisorBaseCellRenderer(Some(tipTemplate)) {
    @impl def getTableCellRendererComponent(tbl: JTable, data: Any, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        data match {
            // Only a Boolean true matches here; false, null or any other value gets the false text
            // and tip.
            case true => setString(trueTxt, trueTip)
            case _ => setString(falseTxt, falseTip)
        }

        this
    }
}

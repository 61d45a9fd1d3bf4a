package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorEvent

import javax.swing._
import java.awt._

/**
 * Log source column renderer
 */
class VisorLogSourceCellRenderer extends VisorBaseCellRenderer {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): Component = {


        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val evt = data.asInstanceOf[VisorEvent]

            if (evt.isVisor)
                set(evt.displayNodeId, evt.displayNodeId)
            else
                set(evt.displayNodeId.take(8), "Node ID <b>" + evt.displayNodeId + "</b>")
        }
        else {
            setPlainText("")
            setToolTipText(null)
        }

        this
    }

    override def toString(data: AnyRef) = data match {
        case evt: VisorEvent => evt.displayNodeId
        case _ => ""
    }

    private[this] def set(txt: String, tip: String) {
        assert(txt != null)
        assert(tip != null)

        setPlainText(txt)
        setToolTipText(xmlElementToString(
            <html>
                <b>Event Source</b> {"\u27af"} {tip}
            </html>
        ))
    }
}

package org.renvano.visor.gui.common.renderers

import java.awt._
import javax.swing._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.VisorGuiUtils._

import org.apache.ignite.internal.util.scala.impl

/**
 * Renderer to show node mode.
 */
class VisorNodeModeCellRenderer extends VisorBaseCellRenderer(Some(<html>Node Mode => <b>%s</b></html>)) {
    /** @inheritdoc */
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data.asInstanceOf[Boolean]) {
            setIcon(VisorImages.icon16("plug"))
            setToolTipByTemplate("Client")
        }
        else {
            setIcon(VisorImages.icon16("node"))
            setToolTipByTemplate("Server")
        }

        this
    }

    override def toString(data: AnyRef): String = {
        if (data.asInstanceOf[Boolean]) "Client" else "Server"
    }
}

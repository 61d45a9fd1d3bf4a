package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable

import org.apache.ignite.lang.IgniteProductVersion
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorFilterRange
import org.renvano.visor.gui.model.data.VisorNode

import scala.xml.Elem
import org.apache.ignite.internal.util.scala.impl

/**
 * Renderer to show node version in collections.
 */
class VisorNodeVersionCellRenderer(
    tipTemplate: Option[Elem],
    highlight: (Int) => VisorFilterRange = _ => new VisorFilterRange(-1, -1)
) extends VisorBaseCellRenderer(tipTemplate) with VisorHighlightSupport {
    /** @inheritdoc */
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            clearStyleRanges()

            val txt = toString(data)

            setString(txt)

            setHighlightRange(this, txt, row, highlight)
        }
        else {
            clearStyleRanges()

            setString(toString(data))
        }

        this
    }

    override def toString(data: AnyRef) = {
        data match {
            case node: VisorNode => node.verString
            case version: IgniteProductVersion => shortNodeVersion(version)

            case _ => "n/a"
        }
    }
}

object VisorNodeVersionCellRenderer extends Serializable {
    /**
     * @param highlight Function to get highlight range for row.
     * @return New `VisorNodeVersionCellRenderer`
     */
    def apply(
        highlight: (Int) => VisorFilterRange = _ => new VisorFilterRange(-1, -1)
    ) = new VisorNodeVersionCellRenderer(Some(<html><b>Node Version</b> => %s</html>), highlight)
}

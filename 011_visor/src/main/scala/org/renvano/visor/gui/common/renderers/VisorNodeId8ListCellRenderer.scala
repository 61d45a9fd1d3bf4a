package org.renvano.visor.gui.common.renderers

import java.util.UUID
import javax.swing._
import org.renvano.visor.gui.VisorGuiUtils._

import org.apache.ignite.internal.util.scala.impl

/**
 * Renderer to show node ID8 as list cell.
 */
class VisorNodeId8ListCellRenderer[E <: Any](alignment: Int = SwingConstants.LEFT)
    extends ListCellRenderer[E] with VisorOddEvenListRendered {
    /** @inheritdoc */
    @impl override def getListCellRendererComponent(list: JList[_ <: E], value: E,
        idx: Int, sel: Boolean, focus: Boolean): JComponent = {
        setOddEvenRowBackground(VisorNodeId8ListCellRenderer.RENDER, sel)

        {
            value match {
                case uuid: UUID =>
                    val nidStr = uuid.toString.toUpperCase

                    VisorNodeId8ListCellRenderer.RENDER.setHorizontalAlignment(alignment)
                    VisorNodeId8ListCellRenderer.RENDER.setText(nidStr.take(8))

                    VisorNodeId8ListCellRenderer.RENDER.setToolTipText(
                        xmlElementToString(<html>Node ID {"\u27af"} <b>{nidStr}</b></html>)
                    )

                case _ =>
                    VisorNodeId8ListCellRenderer.RENDER.setText("     n/a     ")

                    VisorNodeId8ListCellRenderer.RENDER.setToolTipText(
                        xmlElementToString(<html>Node ID {"\u27af"} <b>n/a</b></html>)
                    )
            }
        }

        VisorNodeId8ListCellRenderer.RENDER
    }
}

object VisorNodeId8ListCellRenderer {
    /** Used as renderer. */
    private final val RENDER = new JLabel()

    RENDER.setBorder(null)
    RENDER.setOpaque(true)
}

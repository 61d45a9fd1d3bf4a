/*
 * Renders a table cell holding milliseconds as short text with an HTML tooltip prefixed by
 * tipPrefix, shading odd and even rows apart.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui._
import java.awt._
import javax.swing._

/**
 * Time range table cell renderer.
 *
 * @param tipPrefix Prefix.
 */
class VisorTimeRangeCellRenderer(
    tipPrefix: String = "",
    align: Int = 0)
    extends VisorBaseCellRenderer(None, align) with VisorOddEvenRendered {
    assert(tipPrefix != null)

    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val ms = data.asInstanceOf[Long]

            // Negative values mean there is no duration and show as n/a.
            if (ms < 0) {
                setPlainText("n/a")
                setToolTipText("<html>" + tipPrefix + "n/a </html>")
            }
            else {
                // Under one second the raw count is kept, so 750 gives "750ms"; 1000 and above go
                // to VisorFormat.dhmsSpan.
                val t = if (ms < 1000) ms + "ms" else VisorFormat.dhmsSpan(ms)

                setStyledText(t)
                setToolTipText("<html>" + tipPrefix + t + "</html>")
            }
        }
        else {
            setPlainText("")
            setToolTipText(null)
        }

        this
    }

    override def toString(data: AnyRef): String =
        // Renders with no table at row 0 and returns the resulting label text.
        getTableCellRendererComponent(null, data, false, false, 0, 0).asInstanceOf[VisorTimeRangeCellRenderer].getText
}

/*
 * Renders the log-type column, mapping each VisorEventKind value to a three-letter label, a theme
 * border and a tooltip naming the full level. FYI becomes INF with the info border, WTF becomes
 * WRN with the warning border, and OMG becomes ERR with the error border. toString returns the
 * same labels, so table search matches the displayed text.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._

import java.awt._
import javax.swing.border.Border
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorEventKind
import org.renvano.visor.gui.model.VisorEventKind._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Visor log event type renderer.
 */
class VisorLogTypeCellRenderer extends VisorBaseCellRenderer with VisorOddEvenRendered {
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        // Set row background.
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            data.asInstanceOf[VisorEventKind.VisorEventKind] match {
                case FYI =>
                    set(VisorTheme.EVENT_INFO_BORDER, "INF", "INFO")

                case WTF =>
                    set(VisorTheme.EVENT_WARNING_BORDER, "WRN", "WARNING")

                case OMG =>
                    set(VisorTheme.EVENT_ERROR_BORDER, "ERR", "ERROR")
            }
        }

        this
    }

    /**
     * Sets the border on every call, because the shared component would otherwise keep the border
     * of whichever row it painted last.
     */
    private[this] def set(border: Border, txt: String, tip: String) {
        assert(border != null)
        assert(txt != null)
        assert(tip != null)

        setBorder(border)

        setPlainText(txt)

        // For WTF this produces "<html><b>WARNING</b> Log Type</html>".
        setToolTipText("<html>" + "<b>" + tip + "</b> Log Type</html>")
    }

    /**
     * Gets string representation.
     * Used for search in table.
     *
     * @param data Object to get string representation for.
     * @return String representation of the passed object.
     */
    override def toString(data: AnyRef) = {
        data.asInstanceOf[VisorEventKind.VisorEventKind] match {
            case FYI => "INF"
            case WTF => "WRN"
            case OMG => "ERR"
        }
    }
}

/*
 * As an AWT key-event post-processor, this class watches key events and, for a few hot keys,
 * inspects whatever Swing component sits under the mouse pointer. The pointer is read through
 * MouseInfo, shifted into the active window's coordinates and resolved to a component. That
 * component is then described by the caption and tooltip extractors. The results are copied to the
 * clipboard, or, for tables, column details are printed to standard output. The handler always
 * returns false, so every event still reaches normal processing.
 */
package org.renvano.visor.gui

import org.renvano.grid.util.GridUtils
import org.renvano.grid.util.scala.impl

import java.awt.event.KeyEvent
import java.awt._
import javax.swing._
import javax.swing.table.JTableHeader
import javax.swing.text.JTextComponent

import scala.collection.JavaConversions._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.VisorBaseCellRenderer
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.charts.timeline._
import org.renvano.visor.gui.tabs.VisorTabComponent

/**
 * Key event post processor.
 */
class VisorDebugKeyEventPostProcessor extends KeyEventPostProcessor {
    /** Catch copy event. */
    @impl def postProcessKeyEvent(e: KeyEvent) = {
        // Only events whose id and modifier mask equal these two fixed values are handled; the
        // console banner at the end of the class describes the combination as Shift + Alt.
        if (e.getID == 402 && e.getModifiers == 9) {
            e.getKeyCode match {
                case KeyEvent.VK_Q =>
                    // Q copies the caption alone; when no component is found the Option maps to
                    // nothing, so only a newline is copied.
                    VisorGuiUtils.copyToClipboard(componentUnderMouse.map(extractCaption).mkString + GridUtils.nl())

                case KeyEvent.VK_W =>
                    componentUnderMouse foreach (comp => {
                        val tooltip = extractTooltip(comp)

                        // W appends the tooltip in parentheses and quotes, e.g. caption Button:
                        // "OK" with tooltip Save yields Button: "OK" ("Save").
                        VisorGuiUtils.copyToClipboard(extractCaption(comp) +
                            (if (tooltip == null) "" else """ ("""" + tooltip + """")""") + GridUtils.nl())
                    })

                case KeyEvent.VK_S =>
                    componentUnderMouse foreach (comp => {
                        val tooltip = extractTooltip(comp)

                        // S copies nothing when the component reports no tooltip.
                        if (tooltip != null)
                            VisorGuiUtils.copyToClipboard("\"%s\"%s".format(tooltip, GridUtils.nl()))
                    })

                case KeyEvent.VK_T =>
                    componentUnderMouse foreach {
                        case tbl: VisorTable =>
                            println("-----------")
                            println("Model name: " + tbl.modelClassName)

                            // T prints each non-null column as model index, header and width, e.g.
                            // 2 Name: 120px.
                            for (c <- tbl.getColumnModel().getColumns if c != null)
                                println(c.getModelIndex + " " + c.getHeaderValue.toString + ": " + c.getWidth + "px")

                            println("-----------")

                        case _ => // No-op.
                    }

                case _ => // No-op.
            }
        }

        // Pass it on! Not our business...
        false
    }

    /**
     * Extract caption from component if it has it.
     *
     * @param c Swing component.
     * @return Caption or error message.
     */
    private[this] def extractCaption(c: Component): String = {
        // Each case yields a kind label and an optional description, where null means only the
        // label is printed. Order matters: the parent-based checks for combo boxes, tab components
        // and spinners come first, so their child parts are reported as the container rather than
        // as, say, a text field or button.
        val (comp, desc: String) = c match {
            case v if v.isInstanceOf[VisorValueComboBox] || v.getParent.isInstanceOf[VisorComboBox] =>
                ("ComboBox:", null)

            case v if v.getParent.isInstanceOf[VisorTabComponent] =>
                ("Tab:", v.getParent.asInstanceOf[VisorTabComponent].text)

            case v if v.getParent.isInstanceOf[JSpinner.DefaultEditor] || v.getParent.isInstanceOf[JSpinner] =>
                ("Spinner:", null)

            case t: JToolTip =>
                ("Tooltip: ", t.getTipText)

            case l: JLabel =>
                ("Label:", l.getText)

            case tf: JTextComponent =>
                ("Field:", null)

            case btn: JButton =>
                ("Button:", btn.getText)

            case cb: JCheckBox =>
                ("CheckBox:", cb.getText)

            case rb: JRadioButton =>
                ("Radio Button:", rb.getText)

            case m: VisorMenuItem =>
                ("Menu Item:", m.getText)

            case ch: VisorTimeLineChart =>
                ("Chart Panel:", ch.getParent.getClass.getSimpleName)

            case p: JPanel =>
                ("Panel:", "It Is Nothing Here.")

            case table: JTableHeader =>

                // The pointer is mapped into header coordinates; -1 marks no column, which also
                // covers a pointer that cannot be read.
                val col = getLocalMousePointer(table.getLocationOnScreen()) match {
                    case Some(pos) => table.getTable.columnAtPoint(pos)
                    case _ => -1
                }

                ("Column header:",
                    if (col >= 0)
                        table.getTable.getColumnName(col)
                    else
                        "Mouse Not Over Any Column"
                    )

            case table: VisorTable =>
                val (row, col) = getLocalMousePointer(table.getLocationOnScreen()) match {
                    case Some(pos) => (table.rowAtPoint(pos), table.columnAtPoint(pos))
                    case _ => (-1, -1)
                }

                // A hit cell is formatted through its renderer's toString after a cast to
                // VisorBaseCellRenderer; otherwise the pointer is over empty table space.
                if (row >= 0 && col >= 0) {
                    ("Table cell:",
                        table.getCellRenderer(row, col).asInstanceOf[VisorBaseCellRenderer]
                            .toString(table.getValueAt(row, col)))
                }
                else
                    ("Table:", "Empty space")

            case tbPane: JTabbedPane =>
                getLocalMousePointer(tbPane.getLocationOnScreen()) match {
                    case Some(pos) =>
                        val ix = tbPane.indexAtLocation(pos.x, pos.y)

                        // indexAtLocation returns a negative index when the point is off every
                        // tab, which gives the label without a title.
                        if (ix >= 0) ("JTabbedPane: ", tbPane.getTitleAt(ix)) else ("JTabbedPane: ", null)
                    case _ => ("JTabbedPane: ", null)
                }

            // Unmatched components fall back to their simple class name with the description
            // Unknown.
            case _ =>
                (c.getClass.getSimpleName, "Unknown")
        }

        // The description is stripped of HTML tags and appended after a space in quotes, e.g.
        // Label: "Total".
        comp + (if (desc == null) "" else """ """" + clearHtmlTags(desc) + """"""")
    }

    /**
     * Extract tooltip from component if it has it.
     *
     * @param c Swing component.
     * @return Tooltip or error message.
     */
    private[this] def extractTooltip(c: Component): String =
        // Tab tooltips come from the tab's XML tooltip element, while charts and table bodies
        // return null; the callers treat null as no tooltip.
        clearHtmlTags {
            c match {
                case v if v.getParent.isInstanceOf[VisorTabComponent] =>
                    xmlElementToString(v.getParent.asInstanceOf[VisorTabComponent].tab.tooltip)

                case _: VisorTimeLineChart =>
                    null

                case table: JTableHeader =>
                    val col = getLocalMousePointer(table.getLocationOnScreen()) match {
                        case Some(pos) => table.getTable.columnAtPoint(pos)
                        case _ => -1
                    }

                    if (col >= 0)
                        // Header tooltips are asked of the owning VisorTable by column index, not
                        // of the header component.
                        table.getTable.asInstanceOf[VisorTable].getTableHeaderToolTipText(col)
                    else
                        null

                case _: VisorTable =>
                    null

                case tbPane: JTabbedPane =>
                    getLocalMousePointer(tbPane.getLocationOnScreen()) match {
                        case Some(pos) =>
                            val ix = tbPane.indexAtLocation(pos.x, pos.y)

                            if (ix >= 0) tbPane.getToolTipTextAt(ix) else null
                        case _ => null
                    }

                case jc: JComponent =>
                    jc.getToolTipText

                // Components that are not JComponents yield the text Unknown.
                case _ =>
                    "Unknown"
            }
        }

    /**
     * Gets component under the mouse.
     *
     * @return Component or `None` if component under mouse cannot be determined.
     */
    private[this] def componentUnderMouse: Option[Component] = {
        // The pointer is taken relative to the active window, or to the main GUI frame when no
        // window is active; an unreadable pointer gives None.
        getLocalMousePointer(frame.getLocationOnScreen) match {
            case Some(p) =>
                val c = frame.findComponentAt(p) match {
                    // findComponentAt on the window stops at a JTable, so the search continues
                    // inside the table with coordinates relative to the table itself.
                    case table: JTable => table.findComponentAt(getLocalMousePointer(table.getLocationOnScreen).get)
                    case other => other
                }

                // Option turns a null hit into None.
                Option(c)
            case _ => None
        }
    }

    /**
     * Converts global mouse pointer position to local position related to given position.
     *
     * @param relative Relative point.
     * @return Local mouse pointer position.
     */
    private[this] def getLocalMousePointer(relative: Point): Option[Point] = {
        // MouseInfo.getPointerInfo may return null, which becomes None. Otherwise the location is
        // shifted by the given screen origin, e.g. pointer (500,300) and origin (100,50) give
        // (400,250).
        Option(MouseInfo.getPointerInfo).map(_.getLocation()).orNull match {
            case null => None // We can't always retrieve mouse location.
            case v =>
                v.x -= relative.x
                v.y -= relative.y

                Some(v)
        }
    }

    /**
     * Gets current application frame.
     *
     * @return Application frame.
     */
    private[this] def frame: Window =
        // find takes the first active window in the order of Window.getWindows.
        Window.getWindows.find(_.isActive).getOrElse(VisorGuiManager.frame)

    // These statements run in the constructor, so the banner prints once per instance.
    println("Visor debug hot keys:")
    println("  Shift + Alt + Q = Copy to clipboard text of component that under mouse.")
    println("  Shift + Alt + W = Copy to clipboard text and tooltip of component that under mouse.")
    println("  Shift + Alt + S = Copy to clipboard tooltip of component that under mouse.")
    println("  Shift + Alt + T = Prints table columns information to console.")
}

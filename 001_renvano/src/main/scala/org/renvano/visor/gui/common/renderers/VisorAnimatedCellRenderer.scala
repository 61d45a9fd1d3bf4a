package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.{Icon, JTable}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Possible states for animated renderer.
 */
object VisorAnimationState extends Enumeration {
    type VisorAnimationState = Value

    /**
     * Some action is pending.
     */
    val PENDING = Value("PENDING")

    /**
     * Action succeeded.
     */
    val SUCCESS = Value("SUCCESS")

    /**
     * Action failed.
     */
    val FAILED = Value("FAILED")

    /**
     * Action has not started yet.
     */
    val DISABLED = Value("DISABLED")
}

import org.renvano.visor.gui.common.renderers.VisorAnimationState._

/**
 * Renderer with animated icon.
 *
 * @param valueMk Function to transform value for renderer.
 * @param tipPrefix Optional prefix for tooltip.
 * @param tipMk Function to generate text for tooltip.
 */
class VisorAnimatedCellRenderer(
    valueMk: (AnyRef) => VisorAnimationState = (data: AnyRef) => data.asInstanceOf[VisorAnimationState],
    tipPrefix: String = "Status",
    tipMk: (AnyRef) => String = (data: AnyRef) => data.toString) extends
    VisorBaseAnimatedCellRenderer(PENDING_IMAGE, Some(xmlElementToString(<html>{tipPrefix} => <b>%s</b></html>))) {
    assert(tipMk != null)

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val ico: Icon = valueMk(data) match {
                case PENDING => animatedIcon(tbl, row, col)
                case SUCCESS => regularIcon(row, col, SUCCESS_ICON)
                case FAILED => regularIcon(row, col, FAILED_ICON)
                case DISABLED => regularIcon(row, col, DISABLED_ICON)
            }

            setIcon(ico)
            setToolTipByTemplate(tipMk(data))
        }
        else {
            setIcon(null)
            setToolTipText(null)
        }

        this
    }
}

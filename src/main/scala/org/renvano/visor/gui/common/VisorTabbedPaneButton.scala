/*
 * Icon-only tab-scrolling button whose arrow icon follows `direction` and whose action does
 * nothing.
 */
package org.renvano.visor.gui.common

import java.awt.Dimension
import javax.swing.SwingConstants._
import javax.swing.plaf.UIResource
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Button for tabs scrolling in tabbed pane.
 */
class VisorTabbedPaneButton(direction: Int) extends VisorButton(VisorAction(name = "", hideActionText = true,
    icon = direction match {
        // Any direction besides these four throws `MatchError` during construction.
        case NORTH => "arrow_up_blue"
        case EAST => "arrow_right_blue"
        case SOUTH => "arrow_down_blue"
        case WEST => "arrow_left_blue"
    }, body = _ => {}), 2, 2, false, false) with UIResource {
    override def getPreferredSize(): Dimension = {
        val d = super.getPreferredSize

        // Height is fixed at 24; width still comes from the superclass.
        d.height = VisorTheme.TABBED_PANE_BUTTON_HEIGHT

        d
    }
}

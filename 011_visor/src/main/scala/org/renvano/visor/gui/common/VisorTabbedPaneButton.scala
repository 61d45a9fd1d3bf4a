package org.renvano.visor.gui.common

import java.awt.Dimension

import java.awt.event.ActionEvent

import javax.swing.plaf.UIResource

/**
 * Tabbed pane button.
 *
 * @param direction One of `NORTH`, `SOUTH`, `EAST` and `WEST`.
 */
class VisorTabbedPaneButton(direction: Int)
    extends VisorButton(VisorAction(action = (a: ActionEvent) => {}, name =  "",
        icon = direction match {
            // There is no default case, so any direction other than these four throws a MatchError
            // while the button is being built.
            case javax.swing.SwingConstants.NORTH => "arrow_up_blue"
            case javax.swing.SwingConstants.SOUTH => "arrow_down_blue"
            case javax.swing.SwingConstants.EAST => "arrow_right_blue"
            case javax.swing.SwingConstants.WEST => "arrow_left_blue"
        }, hideActionText = true), 2, 2, focus = false, showHotKey = false) with UIResource {
    /**
     * Always returns 24 for height so that all tabs get the same size.
     */
    override def getPreferredSize(): Dimension = {
        val d = super.getPreferredSize

        // Only the height is overridden; the width still comes from the superclass.
        d.height = 24

        d
    }
}

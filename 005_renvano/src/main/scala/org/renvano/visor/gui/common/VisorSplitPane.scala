/*
 * Split pane with no outer border, continuous relayout and an even initial split. Extra space is
 * shared equally through a resize weight of 0.5. In a horizontal split each side gets a border
 * constant from the companion object. swapComponents exchanges the two sides while keeping the
 * divider's pixel position and moving each border with its side.
 */
package org.renvano.visor.gui.common

import javax.swing._
import javax.swing.border._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Split pane with even initial split.
 *
 * @param left Left component.
 * @param right Right component.
 * @param orientation Split orientation.
 */
class VisorSplitPane(left: JComponent, right: JComponent, orientation: Int = JSplitPane.HORIZONTAL_SPLIT)
    extends JSplitPane(orientation, left, right) {
    assert(left != null)
    assert(right != null)

    setBorder(VisorTheme.EMPTY_BORDER_0_0_0_0)
    setContinuousLayout(true)
    // A proportional location, so the divider starts halfway across the pane's size.
    setDividerLocation(0.5d)
    setResizeWeight(0.5d)

    // Vertical splits get no side borders, and swapComponents likewise leaves them untouched.
    if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
        left.setBorder(VisorSplitPane.leftPaneBorder)
        right.setBorder(VisorSplitPane.rightPaneBorder)
    }

    /**
     * Swap components around divider.
     */
    def swapComponents() {
        // Get the left and right components.
        val l = getLeftComponent.asInstanceOf[JComponent]
        val r = getRightComponent.asInstanceOf[JComponent]

        // Get the divider location.
        val d = getDividerLocation

        // Remove components.
        setLeftComponent(null)
        // Both slots are cleared first, so each component is re-added to an empty pane rather than
        // into a slot the other still holds.
        setRightComponent(null)

        if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
            // The borders follow the sides, not the components: whichever component ends up on the
            // left gets the left border.
            l.setBorder(VisorSplitPane.rightPaneBorder)
            r.setBorder(VisorSplitPane.leftPaneBorder)
        }

        // Put them back in reverse order.
        setLeftComponent(r)
        // Because the divider keeps its old pixel location, the component now on the left takes
        // the width the previous left one had.
        setRightComponent(l)

        // Keep the divider position the same.
        setDividerLocation(d)
    }
}

/**
 * Companion object.
 */
object VisorSplitPane {
    // Borders use for split panes.
    private val leftPaneBorder: Border = VisorTheme.EMPTY_BORDER_0_0_0_5
    /**
     * Shared border instances reused by every split pane.
     */
    private val rightPaneBorder: Border = VisorTheme.EMPTY_BORDER_0_5_0_0
}

/*
 * Wraps two components in a borderless split pane that starts at the middle and shares resize
 * space equally, giving each side its own empty border in horizontal layout. swapComponents
 * exchanges the sides while keeping the borders and the divider position in place.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing._
import javax.swing.border.Border

/**
 * Split pane component.
 *
 * @param left Left component to display in split pane.
 * @param right Right component to display in split pane.
 * @param orientation Orientation of the split pane.
 */
class VisorSplitPane(
    private[this] val left: JComponent,
    private[this] val right: JComponent,
    private[this] val orientation: Int = JSplitPane.HORIZONTAL_SPLIT
) extends JSplitPane(orientation, left, right) {
    assert(left != null)
    assert(right != null)

    setBorder(VisorTheme.EMPTY_BORDER_0_0_0_0)
    setContinuousLayout(true)
    setDividerLocation(0.5d)
    setResizeWeight(.5d)

    if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
        left.setBorder(VisorSplitPane.leftPaneBorder)
        right.setBorder(VisorSplitPane.rightPaneBorder)
    }

    /**
     * Swaps left and right components.
     */
    def swapComponents() {
        val l = getLeftComponent.asInstanceOf[JComponent]
        val r = getRightComponent.asInstanceOf[JComponent]
        val d = getDividerLocation

        // Both slots are emptied first so that neither component is still mounted on the other
        // side when it is added again.
        setLeftComponent(null)
        setRightComponent(null)

        // Borders belong to the side rather than the component, so they are swapped too.
        if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
            l.setBorder(VisorSplitPane.rightPaneBorder)
            r.setBorder(VisorSplitPane.leftPaneBorder)
        }

        setLeftComponent(r)
        setRightComponent(l)
        // Restores the pixel position read before the swap.
        setDividerLocation(d)
    }
}

/**
 * Companion object.
 */
object VisorSplitPane extends Serializable {
    private val leftPaneBorder: Border = VisorTheme.EMPTY_BORDER_0_0_0_5
    private val rightPaneBorder: Border = VisorTheme.EMPTY_BORDER_0_5_0_0
}

/*
 * Side-by-side split pane that gives each side an empty border with a 5-pixel gap toward the
 * divider. It can exchange the two sides, moving the gaps with them.
 */
package org.renvano.visor.gui.common

import javax.swing._
import javax.swing.border._

import VisorSplitPane._

/**
 * Split pane with components swapping capability.
 */
class VisorSplitPane(left: JComponent, right: JComponent) extends JSplitPane {
    assert(left != null)
    assert(right != null)

    setBorder(EMPTY_BORDER)
    setContinuousLayout(true)

    setDividerLocation(0.5)
    // The divider starts centered, and extra width is shared equally between the sides.
    setResizeWeight(0.5)

    left.setBorder(LEFT_BORDER)
    right.setBorder(RIGHT_BORDER)

    setLeftComponent(left)
    setRightComponent(right)

    /**
     * Swap JSplitPane component from left to right and vice verse.
     */
    def swapComponents() {
        val l = this.getLeftComponent.asInstanceOf[JComponent]
        val r = this.getRightComponent.asInstanceOf[JComponent]

        val d = getDividerLocation

        // Both slots are cleared before re-adding so that neither component sits in two slots
        // during the exchange.
        this.setLeftComponent(null)
        this.setRightComponent(null)

        l.setBorder(RIGHT_BORDER)
        r.setBorder(LEFT_BORDER)

        this.setLeftComponent(r)
        this.setRightComponent(l)

        // The divider keeps its saved pixel position, for example 300, so the new left side gets
        // the old left side's width.
        setDividerLocation(d)
    }
}

/**
 * Companion object with defaults.
 */
object VisorSplitPane {
    private val EMPTY_BORDER: Border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
    private val LEFT_BORDER: Border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
    private val RIGHT_BORDER: Border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
}

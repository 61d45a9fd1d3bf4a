package org.renvano.visor.gui.common

import javax.swing.border.Border
import javax.swing.plaf.metal.MetalSplitPaneUI
import javax.swing.{JSplitPane, JComponent}
import JSplitPane._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * GUI split pane wrapper.
 */
class VisorSplitPane(
    left: JComponent,
    right: JComponent,
    wideDivider: Boolean = false,
    initialOrientation: Int = HORIZONTAL_SPLIT
) extends JSplitPane(initialOrientation, left, right) {
    assert(left != null)
    assert(right != null)

    setBorder(VisorTheme.EMPTY_BORDER_0_0_0_0)
    setContinuousLayout(true)
    setDividerLocation(0.5d)
    // Extra space from resizing is shared equally by both panes.
    setResizeWeight(0.5d)

    if (wideDivider) {
        // The 18-pixel divider gets 5-pixel empty borders on the sides facing the panes, set when
        // the UI installs its defaults.
        setDividerSize(18)
        setUI(new MetalSplitPaneUI() {
            override def installDefaults() {
                super.installDefaults()

                orientation match {
                    case HORIZONTAL_SPLIT => divider.setBorder(VisorTheme.EMPTY_BORDER_0_5_0_5)
                    case VERTICAL_SPLIT => divider.setBorder(VisorTheme.EMPTY_BORDER_5_0_5_0)
                }
            }
        })
    }
    else if (orientation == HORIZONTAL_SPLIT) {
        left.setBorder(VisorSplitPane.leftPaneBorder)
        right.setBorder(VisorSplitPane.rightPaneBorder)
    }

    /**
     * Swap left and right components.
     */
    def swapComponents() {
        val l = getLeftComponent.asInstanceOf[JComponent]
        val r = getRightComponent.asInstanceOf[JComponent]
        // The divider position in pixels is saved and restored after the components are re-added.
        val d = getDividerLocation

        // Both slots are cleared first, so neither component is still held in the other slot when
        // it is re-added.
        setLeftComponent(null)
        setRightComponent(null)

        if (!wideDivider && orientation == HORIZONTAL_SPLIT) {
            // Borders are swapped so the 5-pixel gap stays on the inner edge, next to the divider.
            l.setBorder(VisorSplitPane.rightPaneBorder)
            r.setBorder(VisorSplitPane.leftPaneBorder)
        }

        setLeftComponent(r)
        setRightComponent(l)

        setDividerLocation(d)
    }
}

/**
 * Companion object.
 */
object VisorSplitPane extends Serializable {
    /** Borders of left and right panes in horizontal split. */
    private val leftPaneBorder: Border = VisorTheme.EMPTY_BORDER_0_0_0_5
    private val rightPaneBorder: Border = VisorTheme.EMPTY_BORDER_0_5_0_0

    /**
     * Factory method to create new vertical split pane.
     *
     * @param top Top component.
     * @param bottom Bottom component.
     * @param wideDivider `true` to make wide divider, `false` for normal.
     */
    def vertical(top: JComponent, bottom: JComponent, wideDivider: Boolean = false) =
        new VisorSplitPane(top, bottom, wideDivider, VERTICAL_SPLIT)

    /**
     * Factory method to create new horizontal split pane.
     *
     * @param left Left component.
     * @param right Right component.
     * @param wideDivider `true` to make wide divider, `false` for normal.
     */
    def horizontal(left: JComponent, right: JComponent, wideDivider: Boolean = false) =
        new VisorSplitPane(left, right, wideDivider)
}

package org.renvano.visor.gui.common

import org.renvano.visor.gui.plaf.VisorTheme._
import java.awt.Color
import java.awt.event.{MouseAdapter, MouseEvent}
import scala.xml.Elem

/**
 * Visor link is a label that acts on mouse click.
 *
 * @param txt Link text.
 * @param tip Link tip.
 * @param act Action to perform.
 * @param norColor Optional color for normal mode.
 * @param hovColor Optional color for hover mode.
 * @param actColor Optional color for action mode.
 */
class VisorLink(
    txt: Elem,
    tip: Elem,
    act: (MouseEvent) => Unit,
    norColor: Color = LINK_NORMAL_COLOR,
    hovColor: Color = LINK_HOVER_COLOR,
    actColor: Color = LINK_ACTION_COLOR
    ) extends VisorStyledLabel with VisorHandCursor {
    // All constructor arguments must be non-null, including the color defaults when they are
    // overridden.
    assert(txt != null)
    assert(tip != null)
    assert(norColor != null)
    assert(hovColor != null)
    assert(actColor != null)

    // Initialize tip style.
    setTextHtml(txt)
    setToolTipHtml(tip)
    setForeground(norColor)

    // Whether click action is enabled.
    @volatile private[this] var active: Boolean = true

    /**
     * Enables or disables link action.
     *
     * @param active Turn on or turn off
     */
    def setActive(active: Boolean) {
        // `active` is volatile, so it may be changed off the event thread and still be seen by the
        // click handler.
        this.active = active
    }

    // Add mouse listener to imitate hyperlink with action.
    addMouseListener(new MouseAdapter {
        override def mouseExited(e: MouseEvent) {
            setForeground(norColor)
        }

        override def mouseEntered(e: MouseEvent) {
            setForeground(hovColor)
        }

        override def mouseClicked(e: MouseEvent) {
            // When inactive, a click does nothing and the hover color stays until the mouse exits.
            if (active) {
                // The action color is set before the action runs. It lasts until mouseExited
                // restores the normal color.
                setForeground(actColor)

                act(e)
            }
        }
    })
}

/*
 * Shows styled text as a clickable link whose foreground color follows the mouse. It uses the
 * normal color at rest, and the hover color with a hand cursor while the pointer is over it. It
 * switches to the action color when a mouse button is pressed. The callback runs on mouse press,
 * not on click, and receives the press event.
 */
package org.renvano.visor.gui.common

import java.awt.event.MouseEvent
import java.awt.{Cursor, Color, event}

import org.renvano.visor.gui.plaf.VisorTheme

/**
 * ==Overview==
 * Renders clickable link capable to do some action when mouse cursor hover it
 * and mouse button clicked.
 *
 * ==Usage==
 * {{{
 * val lbl = new VisorLink("Http link", "Tooltip", (me: MouseEvent) => {
 *     try {
 *          Desktop.getDesktop.browse(uri)
 *      }
 *      catch {
 *          case e: Throwable => // No-op.
 *      }
 * })
 * }}}
 * ==Nested Project Dependencies==
 * NA
 *
 */
class VisorLink(
    txt: String,
    tip: String,
    act: (MouseEvent) => Unit,
    norColor: Color = VisorTheme.LINK_NORMAL_COLOR,
    hovColor: Color = VisorTheme.LINK_HOVER_COLOR,
    actColor: Color = VisorTheme.LINK_ACTION_COLOR) extends VisorStyledLabel {

    assert(txt != null)
    assert(tip != null)
    assert(norColor != null)
    assert(hovColor != null)
    assert(actColor != null)

    setStyledText(txt)
    setToolTipText(tip)
    setForeground(norColor)

    /** Whether a click runs the action. */
    @volatile private[this] var active = true

    /**
     * Enables or disables the link's action.
     *
     * @param active Whether a click runs the action.
     */
    def setActive(active: Boolean) {
        this.active = active
    }

    addMouseListener(new event.MouseAdapter {
        override def mouseExited(e: MouseEvent) {
            setForeground(norColor)
            setCursor(Cursor.getDefaultCursor)
        }

        override def mouseEntered(e: MouseEvent) {
            setForeground(hovColor)
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        }

        override def mousePressed(e: MouseEvent) {
            // The action color stays while the pointer remains over the link and is replaced only
            // when mouseExited restores the normal color.
            if (active) {
                setForeground(actColor)
                act(e)
            }
        }
    })
}

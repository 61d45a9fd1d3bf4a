/*
 * A small borderless button that draws a close cross and runs a given action each time it is
 * clicked. The constructor sets up a basic look with no fill and no focus, plus an etched border
 * whose painting a mouse listener turns on and off. paintComponent picks the cross colour from the
 * button model's state and draws two diagonal lines inset from the edges.
 */
package org.renvano.visor.gui.common

import javax.swing.{AbstractButton, JButton, BorderFactory}
import javax.swing.border.EtchedBorder
import javax.swing.plaf.basic.BasicButtonUI
import java.awt._
import java.awt.event._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

/**
 *
 * Button with 'close' cross.
 *
 * @param tooltip Button tooltip.
 * @param act Action to execute.
 */
class VisorCloseButton(act: => Unit, tooltip: String) extends JButton {
    /**
     * Side length in pixels used for the preferred size.
     */
    private[this] final val SIZE = 16

    setPreferredSize(new Dimension(SIZE, SIZE))
    setToolTipText(tooltip)
    // Setting BasicButtonUI together with the empty updateUI override keeps a look-and-feel change
    // from replacing this plain rendering.
    setUI(new BasicButtonUI())
    setContentAreaFilled(false)
    setFocusable(false)
    setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED))
    setBorderPainted(false)

    // Show the border only while the mouse is over the button.
    addMouseListener(new MouseAdapter() {
        override def mouseEntered(e: MouseEvent) {
            e.getComponent match {
                case b: AbstractButton => b.setBorderPainted(true)
                case _ => ()
            }
        }

        override def mouseExited(e: MouseEvent) {
            e.getComponent match {
                case b: AbstractButton => b.setBorderPainted(false)
                case _ => ()
            }
        }
    })

    // Rollover tracking must be on, or the model's isRollover, which paintComponent reads, would
    // never be set.
    setRolloverEnabled(true)

    // Keep the UI set above.
    override def updateUI() {}

    // Paint close button.
    override def paintComponent(g: Graphics) {
        super.paintComponent(g)

        val oldColor = g.getColor

        // The cross is drawn on a copy of the graphics, so the stroke and rendering hints set
        // below stay off the caller's graphics; the copy is disposed at the end.
        val g2 = g.create.asInstanceOf[Graphics2D]

        val m = getModel

        VisorTheme.addDefaultRenderingHints(g2)

        g2.setStroke(VisorTheme.STROKE_2_0)

        // Pressed is tested before rollover, so a press while the pointer is still over the button
        // shows the pressed colour.
        if (m.isPressed)
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_PRESSED_COLOR)
        else if (m.isRollover)
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_ROLL_OVER_COLOR)
        else
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_COLOR)

        val sz = 5

        // At a 16 by 16 size, x2 and y2 are 16 - 5 - 1 = 10, so the cross runs from (5,5) to
        // (10,10) and from (10,5) to (5,10).
        val x2 = getWidth - sz - 1
        val y2 = getHeight - sz - 1

        g2.drawLine(sz, sz, x2, y2)
        g2.drawLine(x2, sz, sz, y2)

        g2.dispose()

        g.setColor(oldColor)
    }

    // Set action handler.
    addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            // act is a by-name parameter, so it is evaluated again on every click.
            act
        }
    })
}

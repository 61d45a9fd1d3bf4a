/*
 * Draws a small button with a painted cross that calls closeTab on its tab when clicked. The
 * etched border shows only while the mouse is over the button, and the cross colour follows the
 * button model's rollover and pressed states.
 */
package org.renvano.visor.gui.tabs

import java.awt._
import event.{MouseEvent, MouseAdapter, ActionEvent, ActionListener}
import org.renvano.grid.util.scala.impl
import javax.swing.{AbstractButton, JComponent, BorderFactory, JButton}
import javax.swing.border.EtchedBorder
import javax.swing.plaf.basic.BasicButtonUI
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * The close button with the icon used on the tabbed pane tabs.
 */
protected class CloseButton(tab: VisorTabbed, tc: JComponent) extends JButton {
    private final val SIZE = 16

    setPreferredSize(new Dimension(SIZE, SIZE))
    setToolTipText("<html><b>Close</b> This Tab</html>")

    //Make the button look the same for all Laf's
    setUI(new BasicButtonUI)

    //Make it transparent
    setContentAreaFilled(false)

    //No need to be focusable
    setFocusable(false)

    setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED))

    // The border stays hidden until the mouse listener below turns it on, which gives the rollover
    // effect.
    setBorderPainted(false)

    //Making nice rollover effect
    addMouseListener(new MouseAdapter {
        override def mouseEntered(e: MouseEvent) {
            val component = e.getComponent

            if (component.isInstanceOf[AbstractButton]) {
                component.asInstanceOf[AbstractButton].setBorderPainted(true)
            }
        }

        override def mouseExited(e: MouseEvent) {
            val component = e.getComponent

            if (component.isInstanceOf[AbstractButton]) {
                component.asInstanceOf[AbstractButton].setBorderPainted(false)
            }
        }
    })

    setRolloverEnabled(true)

    //Close the proper tab by clicking the button
    addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            tab.closeTab()
        }
    })

    //Paint the cross
    override def paintComponent(g: Graphics) {
        super.paintComponent(g)

        val oldColor = g.getColor

        // Drawing happens on a copy of the graphics context so the stroke, colour and antialiasing
        // hint do not leak into other painting. The copy is disposed at the end.
        val g2 = g.create.asInstanceOf[Graphics2D]

        val m = getModel

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        g2.setStroke(VisorTheme.STROKE_2_0)

        // Pressed is checked first, so a button that is both rolled over and pressed gets the
        // pressed colour.
        if (m.isPressed)
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_PRESSED_COLOR)
        else if (m.isRollover)
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_ROLL_OVER_COLOR)
        else
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_COLOR)

        // The cross is inset 5 pixels from each edge. At the 16x16 preferred size, the lines run
        // from (5,5) to (10,10) and from (10,5) to (5,10).
        val sz = 5

        val x2: Int = getWidth - sz - 1
        val y2: Int = getHeight - sz - 1

        g2.drawLine(sz, sz, x2, y2)
        g2.drawLine(x2, sz, sz, y2)
        g2.dispose()

        g.setColor(oldColor)
    }

    // We don't want to update UI for this button.
    override def updateUI() {}
}

package org.renvano.visor.gui.tabs

import java.awt.event.{ActionEvent, ActionListener, MouseEvent, MouseAdapter}
import java.awt.{Dimension, Graphics, Graphics2D}
 
import javax.swing._
import javax.swing.plaf.basic.BasicButtonUI

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._

sealed private class CloseButton(tab: VisorTabbed, tc: JComponent) extends JButton {
    private[this] final val SIZE = 16

    setPreferredSize(new Dimension(SIZE, SIZE))
    setToolTipText(
        <html><b>Close</b> This Tab</html>
    )

    setUI(new BasicButtonUI)
    setContentAreaFilled(false)
    setFocusable(false)
    setBorder(BorderFactory.createEtchedBorder(1))
    setBorderPainted(false)

    addMouseListener(new MouseAdapter {
        override def mouseEntered(e: MouseEvent) {
            e.getComponent match {
                case ab: AbstractButton ⇒ ab.setBorderPainted(true)
                case _ ⇒ ()
            }
        }

        override def mouseExited(e: MouseEvent) {
            e.getComponent match {
                case ab: AbstractButton ⇒ ab.setBorderPainted(false)
                case _ ⇒ ()
            }
        }
    })

    setRolloverEnabled(true)

    addActionListener(new ActionListener {
        @impl def actionPerformed(evt: ActionEvent) {
            tab.closeTab()
        }
    })

    override def updateUI() {}

    override def paintComponent(g: Graphics) {
        super.paintComponent(g)

        val oldColor = g.getColor
        val g2 = g.create.asInstanceOf[Graphics2D]

        val m = getModel

        VisorTheme.addDefaultRenderingHints(g2)

        g2.setStroke(VisorTheme.STROKE_2_0)

        if (m.isPressed)
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_PRESSED_COLOR)
        else if (m.isRollover)
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_ROLL_OVER_COLOR)
        else
            g2.setColor(VisorTheme.TAB_CLOSE_BUTTON_COLOR)

        val sz = 5

        val x2 = getWidth - sz - 1
        val y2 = getHeight - sz - 1

        // Draw the cross.
        g2.drawLine(sz, sz, x2, y2)
        g2.drawLine(x2, sz, sz, y2)

        g2.dispose()

        g.setColor(oldColor)
    }
}

/*
 * Opens a fixed-size frame with a label, a progress bar over 0..100 and two buttons. One button
 * switches the bar to indeterminate, and the other makes it determinate with a random value.
 */
package org.renvano.visor.gui.test

import java.awt.event._
import org.renvano.visor.gui._
import common._
import javax.swing._
import miglayout.VisorMigLayoutHelper
import scala.util.Random

/**
 * Test Visor progress bar.
 */
object VisorProgressBarTestApp extends App {
    VisorGuiUtils.eventQueue {
        VisorGui.init()

        val f = new JFrame("VisorPalette Test App")

        val pb = new VisorProgressBar(0, 100)

        pb.setIndeterminate(true)

        val act1 = VisorAction(name = "Test 1", action = (argAction: ActionEvent) => {
            pb.setIndeterminate(true)
        })

        val act2 = VisorAction(name = "Test 2", action = (argAction: ActionEvent) => {
            pb.setIndeterminate(false)
            // nextInt(100) yields 0 to 99, which is always inside the bar's 0..100 range.
            pb.setValue(Random.nextInt(100))
        })

        // Uses one wrapped column 600 wide with three rows fixed at preferred height: the label,
        // the bar, then a nested panel holding both buttons, centered at its own width.
        VisorMigLayoutHelper(f.getContentPane, "ins 10, wrap", "[fill, 600]", "[pref!]10[pref!]10[pref!]").
            add(VisorStyledLabel("Some process...")).
                add(pb).
                    add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]10[]").add(VisorButton(act1)).add(VisorButton(act2)).container, "w pref!, center")

        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE)
        f.setLocation(50, 50)
        f.setResizable(false)

        f.pack()
        f.setVisible(true)
    }
}

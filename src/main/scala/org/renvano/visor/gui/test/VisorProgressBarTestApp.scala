/*
 * Shows a labelled progress bar with two buttons: one switches the bar to indeterminate mode, and
 * the other switches it to determinate mode at a random value.
 */
package org.renvano.visor.gui.test

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui._
import common._
import javax.swing._
import miglayout.VisorMigLayoutHelper
import scala.util.Random

/**
 * Test application for [[VisorProgressBar]].
 */
object VisorProgressBarTestApp extends App {
    eventQueue {
        VisorGui.init()

        val f = new JFrame("VisorPalette Test App")

        // The range is 0 to 100, and the bar stays indeterminate until Test 2 is pressed.
        val pb = new VisorProgressBar(0, 100)

        pb.setIndeterminate(true)

        val act1 = VisorAction("Test 1", body = _ => pb.setIndeterminate(true))

        // Indeterminate mode is turned off before the value is set; Random.nextInt(100) yields 0
        // to 99, so the bar never shows 100.
        val act2 = VisorAction("Test 2", body = _ => {
            pb.setIndeterminate(false)
            pb.setValue(Random.nextInt(100))
        })

        // With wrap, each added component takes its own row in a single 600-pixel fill column; w
        // pref! and center keep the button panel at its natural width, centered, instead of
        // stretched.
        VisorMigLayoutHelper(f.getContentPane, "ins 10, wrap", "[fill, 600]", "[pref!]10[pref!]10[pref!]").
            add(VisorStyledLabel("Some process...")).
            add(pb).
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
                add(VisorButton(act1)).
                add(VisorButton(act2)).
                container,
                "w pref!, center"
            )

        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
        f.setLocation(50, 50)
        f.setResizable(false)
        f.pack()
        f.setVisible(true)
    }
}

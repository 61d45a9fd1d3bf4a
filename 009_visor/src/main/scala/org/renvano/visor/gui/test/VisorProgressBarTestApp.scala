/*
 * Opens a fixed-size window showing a label, a progress bar and two buttons, all built inside one
 * event-queue block. Both button actions share the same bar: one puts it back into indeterminate
 * mode, the other shows a random value.
 */
package org.renvano.visor.gui.test

import java.awt.event.ActionEvent
import javax.swing.{JFrame, JPanel, WindowConstants}

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.{VisorGui, VisorGuiUtils}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.util.Random

/**
 * Test app for [[VisorProgressBar]].
 */
object VisorProgressBarTestApp extends App {
    VisorGuiUtils.eventQueue {
        VisorGui.init()

        val f = new JFrame("VisorPalette Test App")

        val pb = new VisorProgressBar(0, 100)

        pb.setIndeterminate(true)

        val act1 = VisorAction(name = "Test 1", body = (_: ActionEvent) ⇒ {
            pb.setIndeterminate(true)
        })

        val act2 = VisorAction(name = "Test 2", body = (_: ActionEvent) ⇒ {
            pb.setIndeterminate(false)
            // Random.nextInt(100) gives 0 to 99, always inside the bar's 0 to 100 range.
            pb.setValue(Random.nextInt(100))
        })

        // The three row specs hold the label, the bar and the button panel, with 10-pixel gaps
        // between them.
        val helper = VisorMigLayoutHelper(f.getContentPane(),
            "ins 10, wrap",
            "[fill, 600]",
            "[pref!]10[pref!]10[pref!]")
            .add(VisorStyledLabel("Some process..."))
            .add(pb)

        helper.add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]")
                .add(VisorButton(act1))
                .add(VisorButton(act2))
                .container,
            "w pref!, center")

        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
        f.setLocation(50, 50)
        f.setResizable(false)
        // pack sizes the window from the layout before it is shown; because resizing is disabled,
        // that size stays.
        f.pack()
        f.setVisible(true)
    }
}

package org.renvano.visor.gui

import org.renvano.grid.GridFactory
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.VisorTestable

/**
 * Starts node, Visor GUI and tasks for tests.
 */
object VisorGuiTestLauncher extends App with VisorTestable {
    @impl def configPath: String = "modules/visor/tests/config/visor-gui-test-launcher.xml"

    // Start node.
    startNodes(1, "VisorGuiTestLauncher")

    // Start Visor GUI.
    startVisorGui()

    // Start tasks.
    val tasks = startTasks(3, 30 * 1000)

    // Wait exit from user.
    do {
        // The prompt repeats for every character read, including Enter.
        println("Type 'q' and press 'Enter' to exit...")
    } while ('q' != System.in.read())

    tasks.shutdownNow()

    GridFactory.stopAll(true)

    // Forces JVM exit even if non-daemon threads are still running.
    System.exit(0)
}

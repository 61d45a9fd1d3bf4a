/*
 * Two console launchers each start one grid node, print a prompt until the byte for 'q' is read
 * from standard input, then stop all nodes and exit.
 */
package org.renvano.visor.gui

import org.renvano.grid.GridFactory
import org.renvano.grid.util.scala.impl
import org.renvano.visor.utils.VisorTestable

/**
 * Visor GUI test node launcher.
 */
object VisorGuiTestNodeLauncher extends App with VisorTestable {
    startNodes(1, null)

    do {
        println("Type 'q' and press 'Enter' to exit...")
    }
    // 113 is the ASCII code of 'q'; any other byte read, including the newline from Enter, prints
    // the prompt again.
    while (113 != System.in.read())

    GridFactory.stopAll(true)

    // System.exit ends the JVM even if non-daemon threads are still running.
    System.exit(0)

    @impl override def configPath = "modules/visor/tests/config/visor-gui-test-launcher.xml"
}

/**
 * Visor GUI test node launcher.
 */
object VisorGuiTestNodeLauncher2 extends App with VisorTestable {
    startNodes(1, null)

    do {
        println("Type 'q' and press 'Enter' to exit...")
    }
    while (113 != System.in.read())

    GridFactory.stopAll(true)

    System.exit(0)

    /**
     * This launcher differs from the first only in this configuration path.
     */
    @impl override def configPath = "modules/visor/tests/config/visor-gui-test-launcher-ggfs-2.xml"
}

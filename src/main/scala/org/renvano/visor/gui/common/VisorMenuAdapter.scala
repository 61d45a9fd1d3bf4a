package org.renvano.visor.gui.common

import javax.swing.event.{MenuEvent, MenuListener}
import org.apache.ignite.internal.util.scala.impl

/**
  * Adapter for MenuListener interface.
  */
abstract class VisorMenuAdapter extends MenuListener {
    /** Visor menu selectino listener. */
    @impl def menuSelected(e: MenuEvent) {}

    /** Visor menu deseclected listener. */
    @impl def menuDeselected(e: MenuEvent) {}

    /** Visor menu cancelled listener. */
    @impl def menuCanceled(e: MenuEvent) {}
}

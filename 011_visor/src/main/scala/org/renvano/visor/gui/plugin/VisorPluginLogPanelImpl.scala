package org.renvano.visor.gui.plugin

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.visor.plugin.VisorPluginLogPanel

import org.renvano.visor.gui.log.VisorLogPanel

/**
 * Plugin log panel implementation.
 */
class VisorPluginLogPanelImpl(pluginName: String, title: String, ovrMsg: Seq[String]) extends VisorPluginLogPanel {
    /**
     * Passes the runtime class's simple name, not pluginName, as VisorLogPanel's second argument.
     */
    @impl val container = new VisorLogPanel(title, getClass.getSimpleName, ovrMsg)
}

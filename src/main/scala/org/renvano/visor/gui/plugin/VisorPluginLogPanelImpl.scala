package org.renvano.visor.gui.plugin

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.visor.plugin.VisorPluginLogPanel

import org.renvano.visor.gui.log.VisorLogPanel

/**
 * Plugin log panel implementation.
 */
class VisorPluginLogPanelImpl(pluginName: String, title: String, ovrMsg: Seq[String]) extends VisorPluginLogPanel {
    /**
     * Log panel with the given title, showing ovrMsg while it has no entries.
     */
    @impl val container = new VisorLogPanel(title, ovrMsg)
}

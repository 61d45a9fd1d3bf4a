package org.renvano.visor.gui.plugin

import org.renvano.visor.gui.log.VisorLogger

/**
 * Safe plugin execution trait.
 */
trait VisorPluginSafeExecute {
    /**
     * Safely execute given action on behalf of given plugin.
     *
     * @param pluginName Name of submitting plugin.
     * @param action Action to safely execute.
     * @param f Function to execute.
     */
    def safe(pluginName: String, action: String, f: => Unit): Unit =
        try {
            f
        }
        catch {
            // Catches every Throwable, errors included, so a failing plugin action is only logged
            // and never propagates to the caller.
            case e: Throwable =>
                VisorLogger.omg(s"Visor failed to execute [$action] for plugin $pluginName", e)
        }
}

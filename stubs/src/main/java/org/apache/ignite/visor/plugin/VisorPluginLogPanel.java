/*
 * Stand-in for the Visor plug-in API's log panel (org.apache.ignite.visor.plugin is not served): a plain interface
 * with the one member the GUI's plug-in classes use, the Swing panel that shows the log.
 */
package org.apache.ignite.visor.plugin;

import javax.swing.JPanel;

public interface VisorPluginLogPanel {
    /** @return Panel that shows the log. */
    JPanel container();
}

/*
 * Captures a node's lifecycle settings from a grid configuration as fields evaluated once at
 * construction. The configuration parameter is transient, so a serialized copy carries only these
 * fields.
 */
package org.renvano.visor.gui.model.inproc.nodeconfig

import org.renvano.grid.GridConfiguration
import org.renvano.visor.gui.model.nodeconfig.VisorNodeLifecycleConfig
import org.renvano.visor.utils.VisorConverter

/**
 * Grid lifecycle configuration data.
 *
 * @param c Grid configuration.
 */
case class VisorNodeLifecycleConfigImpl(@transient c: GridConfiguration) extends VisorNodeLifecycleConfig {
    // A null configuration fails here with an AssertionError, before any getter is called on it.
    assert(c != null)

    val lifecycleBeans = VisorConverter.compactArray(c.getLifecycleBeans, null)
    val lifecycleEmailNotification = c.isLifeCycleEmailNotification
}

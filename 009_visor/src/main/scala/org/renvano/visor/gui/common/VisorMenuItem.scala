package org.renvano.visor.gui.common

import javax.swing._

/**
 * GUI `JMenuItem` adapter.
 */
class VisorMenuItem(act: Action, val showHotKey: Boolean = true) extends JMenuItem(act) with VisorAbstractButton {
    // No-op.
}

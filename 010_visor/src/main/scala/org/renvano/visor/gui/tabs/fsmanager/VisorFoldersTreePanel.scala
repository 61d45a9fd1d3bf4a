package org.renvano.visor.gui.tabs.fsmanager

import javax.swing.JPanel

/**
 * Panel for visualization of folders tree.
 */
class VisorFoldersTreePanel extends JPanel {

}

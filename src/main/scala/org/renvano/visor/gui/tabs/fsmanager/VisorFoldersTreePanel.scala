/*
 * Declares a Swing JPanel subclass that adds no fields, components or behavior of its own.
 */
package org.renvano.visor.gui.tabs.fsmanager

import javax.swing.JPanel

class VisorFoldersTreePanel extends JPanel {

}

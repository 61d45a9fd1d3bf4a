// Stand-in for the JIDE StatusBarItem (not served by Maven Central): a named panel placed in a StatusBar.
package com.jidesoft.status;

import javax.swing.JPanel;

public abstract class StatusBarItem extends JPanel {
    public abstract String getItemName();
}

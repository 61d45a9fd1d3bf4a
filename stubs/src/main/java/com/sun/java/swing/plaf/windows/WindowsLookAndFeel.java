// Stand-in for the JDK's Windows look and feel, which JDK 9 and later ship only in their Windows builds: JIDE's styled
// label and split button UIs test the current look and feel against this class each time they paint, and without it
// every styled label fails to paint (NoClassDefFoundError) on other systems. The console never installs this class,
// so those tests are false and its mnemonic query is not reached.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
    /** Mnemonics are shown. */
    public static boolean isMnemonicHidden() {
        return false;
    }
}

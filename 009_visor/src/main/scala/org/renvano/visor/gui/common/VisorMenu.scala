/*
 * Creates a JMenu whose text and mnemonic both come from the one label, through caption and
 * mnemonic, with an optional icon and enabled state.
 */
package org.renvano.visor.gui.common

import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages._

/**
 * GUI `JMenu` adapter.
 */
class VisorMenu(txt: String, icon: Option[Icon] = None, enabled: Boolean = true) extends JMenu {
    assert(txt != null)

    setText(caption(txt))

    // A negative mnemonic result means the label has none, so no mnemonic is set.
    mnemonic(txt) match {
        case key: Int if key >= 0 => setMnemonic(key)
        case _ => // No-op.
    }

    icon.foreach(setIcon)

    setEnabled(enabled)
}

object VisorMenu {
    def apply(txt: String) = new VisorMenu(txt)
    def apply(txt: String, icon: String, enabled: Boolean = true) = new VisorMenu(txt, Some(icon16(icon)), enabled)
}

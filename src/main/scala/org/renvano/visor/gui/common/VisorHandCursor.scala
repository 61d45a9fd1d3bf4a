package org.renvano.visor.gui.common

import java.awt.{Component, Cursor}

/**
 * Hand cursor for component.
 */
trait VisorHandCursor extends Component {
    // Runs when the trait initializes, so every component mixing it in shows a hand cursor from
    // construction on.
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
}

package org.renvano.visor.gui.tabs.node

import java.awt.Window
import org.renvano.visor.gui.common.dialogs.VisorValueDialog

/**
 * Dialog to show event types.
 *
 * @param win Parent window.
 */
class VisorEventTypesDialog(win: Window) extends VisorValueDialog[Array[String]](
    win,
    "Event Types",
    "Types",
    <html>Dynamically <b>Filter</b> Table By <b>Event Type</b></html>,
    new VisorEventTypesTableModel
)

package org.renvano.visor.gui.tabs.streamer

import javax.swing.table.TableCellRenderer

/**
 * Streamer configuration table row.
 */
case class VisorStreamersConfigurationRow(
    name: String,
    value: Any,
    renderer: TableCellRenderer
)

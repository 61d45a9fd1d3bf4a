package org.renvano.visor.gui.tabs.ggfs

import javax.swing.table._

/**
 * GGFS configuration table row.
 *
 * @param name Configuration property name.
 * @param value Configuration property value.
 * @param renderer Table cell renderer.
 */
case class VisorGgfsConfigurationRow(
    name: String,
    value: Any,
    renderer: TableCellRenderer) {
    // No-op.
}

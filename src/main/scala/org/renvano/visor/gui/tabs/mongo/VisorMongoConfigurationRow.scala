package org.renvano.visor.gui.tabs.mongo

import javax.swing.table.TableCellRenderer

/** Configuration table row descriptor. */
case class VisorMongoConfigurationRow(name: String, value: Any, renderer: TableCellRenderer)

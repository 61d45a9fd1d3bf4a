/*
 * Pairs a named value with the Swing renderer that draws it in a table.
 */
package org.renvano.visor.gui.tabs.data.config

import javax.swing.table.TableCellRenderer

/**
 * Since value is typed Any, the given renderer must handle whatever object is stored.
 */
case class VisorCacheConfigurationRow(name: String, value: Any, renderer: TableCellRenderer)

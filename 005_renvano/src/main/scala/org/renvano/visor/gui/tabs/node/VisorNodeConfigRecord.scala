/*
 * Describes one immutable row of a configuration table: a name, a value of any type, and an
 * optional cell renderer that stays null unless one is given. The companion apply builds rows
 * without new.
 */
package org.renvano.visor.gui.tabs.node

import javax.swing.table.TableCellRenderer

/**
 * Visor node configuration record.
 *
 * @param name Name.
 * @param value Value.
 * @param renderer Custom renderer.
 */
class VisorNodeConfigRecord(
    final val name: String,
    final val value: Any,
    final val renderer: TableCellRenderer = null)

/**
 * Companion object.
 */
object VisorNodeConfigRecord {
    /**
     * Factory method to create regular record with `name` and `value`.
     *
     * @param name Name.
     * @param value Value.
     * @param renderer Custom renderer.
     */
    def apply(name: String, value: Any, renderer: TableCellRenderer = null) =
        new VisorNodeConfigRecord(name, value, renderer)
}

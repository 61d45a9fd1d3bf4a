package org.renvano.visor.gui.tabs.node

import javax.swing.table.TableCellRenderer

/**
 * ==Overview==
 * Visor node configuration record descriptor.
 *
 * ==Usage==
 * Parameter `renderer` is optional and may not be included in constructor call.
 *
 * @param name Parameter name to show in table.
 * @param value Parameter value to show in table.
 * @param renderer Cell renderer for configuration parameter value.
 */
class VisorNodeConfigRecord (
    final val name: String,
    final val value: Any,
    final val renderer: TableCellRenderer = null
)

/**
 * Companion object for creating node configuration records.
 */
object VisorNodeConfigRecord {
    /**
     * Factory constructor to create Visor node configuration record.
     *
     * @param name Parameter name to show in table.
     * @param value Parameter value to show in table.
     * @param renderer Cell renderer for configuration parameter value.
     * @return Configuration record with given name and value.
     */
    def apply(
        name: String,
        value: Any,
        renderer: TableCellRenderer = null
    ) = new VisorNodeConfigRecord(name, value, renderer)
}

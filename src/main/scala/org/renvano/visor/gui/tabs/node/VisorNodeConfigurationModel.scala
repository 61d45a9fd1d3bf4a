package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.VisorCollectionUtils._
import javax.swing.ImageIcon

/**
 * Node configuration table model representation.
 *
 * @param title Configuration table name.
 * @param tooltip Configuration table tooltip.
 * @param col1Name First column name.
 * @param col2Name Second column name.
 * @param icon Configuration table icon.
 */
case class VisorNodeConfigurationModel(
    title: String,
    tooltip: scala.xml.Elem,
    col1Name: String = "Name",
    col2Name: String = "Value",
    icon: ImageIcon = null) {
    /** Table data. */
    private[node] var data = Seq.empty[VisorNodeConfigurationRecord]

    /** Message to show when table has no data. */
    private[node] var emptyMsg = Seq("No Data To Show", "Please check filter value.")

    /**
     * Equality uses only title and data, overriding case class equality; tooltip, column names,
     * icon and empty message are ignored.
     */
    override def equals(obj: Any) = {
        obj.isInstanceOf[VisorNodeConfigurationModel] && {
            val that = obj.asInstanceOf[VisorNodeConfigurationModel]

            title == that.title && same(data, that.data)
        }
    }

    /**
     * Hash mixes the same two fields equals compares, title and data.
     */
    override def hashCode() = 41 * title.hashCode + data.hashCode()
}

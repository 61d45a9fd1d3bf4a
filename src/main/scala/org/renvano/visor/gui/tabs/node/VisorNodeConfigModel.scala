/*
 * Holds a node configuration table's title, tooltip, column names and icon, plus replaceable
 * records and messages shown when there are none; equality and hashing use only title and data.
 */
package org.renvano.visor.gui.tabs.node

import javax.swing.ImageIcon
import org.renvano.visor.gui.VisorCollectionUtils

import scala.collection.Seq

/**
 * Node configuration data model.
 */
class VisorNodeConfigModel(
    private[node] val title: String,
    private[node] val tooltip: String,
    private[node] val col1Name: String = "Name",
    private[node] val col2Name: String = "Value",
    private[node] val icon: ImageIcon = null) {
    /** Actual data. */
    private[node] var data = Seq.empty[VisorNodeConfigRecord]

    /** Data description in case when config data is empty. */
    private[node] var emptyMsg = Seq.empty[String]

    override def equals(obj: Any): Boolean = {
        obj match {
            // Tooltip, column names, icon and emptyMsg are ignored when comparing.
            case that: VisorNodeConfigModel => title == that.title && VisorCollectionUtils.same(data, that.data)
            case _ => false
        }
    }

    /**
     * The hash follows the current data, so it changes whenever data is reassigned.
     */
    override def hashCode(): Int = 41 * title.hashCode() + data.hashCode()
}

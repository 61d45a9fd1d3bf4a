/*
 * Holds one node configuration table's labels, column headers and optional icon, plus mutable rows
 * and placeholder lines; equality and hashing rest on the name alone.
 */
package org.renvano.visor.gui.tabs.node

import javax.swing.ImageIcon

/**
 * Model for node configuration table model.
 *
 * Note: provides custom implementation for 'equals' and 'hashCode' that
 * take only the model name into account.
 */
class VisorNodeConfigModel(
    private[node] val name: String,
    private[node] val title: String,
    private[node] val tooltip: String,
    private[node] val col1Name: String = "Name",
    private[node] val col2Name: String = "Value",
    private[node] val icon: ImageIcon = null) {
    /** Model data. */
    private[node] var data = IndexedSeq.empty[VisorNodeConfigRecord]

    /** Model placeholder message. */
    private[node] var emptyMsg = Seq.empty[String]

    /** Checks only names (by reference). */
    override def equals(obj: scala.Any) = obj match {
        // Two models whose names are equal but separate string objects compare unequal.
        case other: VisorNodeConfigModel => this.eq(other) || (name eq other.name)

        case _ => false
    }

    /**
     * Matching name references imply equal content hashes, so this agrees with equals.
     */
    override def hashCode() = name.hashCode
}

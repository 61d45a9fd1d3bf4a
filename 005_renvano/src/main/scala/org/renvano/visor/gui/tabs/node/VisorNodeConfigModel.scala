/*
 * Holds one configuration section shown by the node panel: its name, title, tooltip, column
 * headers, optional icon, table rows and the messages shown when it has no rows. Equality and
 * hashing both follow the name.
 */
package org.renvano.visor.gui.tabs.node

import javax.swing.ImageIcon

/**
 * Node configuration data model.
 */
class VisorNodeConfigModel(
    private[node] val name: String,
    private[node] val title: String,
    private[node] val tooltip: String,
    private[node] val col1Name: String = "Name",
    private[node] val col2Name: String = "Value",
    private[node] val icon: ImageIcon = null) {
    /** Configuration table data. */
    private[node] var data = IndexedSeq.empty[VisorNodeConfigRecord]

    /** Message to display if configuration is empty. */
    private[node] var emptyMsg = Seq.empty[String]

    /** Models are equal when they are the same instance or share the same name instance. */
    override def equals(obj: Any): Boolean = {
        // A null obj casts to null, fails this identity check and then falls to the default case,
        // giving false.
        if (this eq obj.asInstanceOf[AnyRef])
            true
        else obj match {
            // Compares names by reference, not content, so equal but distinct name strings make
            // models unequal; hashCode stays consistent because identical references share a hash.
            case other: VisorNodeConfigModel => name eq other.name
            case _ => false
        }
    }

    override def hashCode() = name.hashCode
}

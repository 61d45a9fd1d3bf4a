package org.renvano.visor.gui.common.renderers

import java.awt.Image
import java.awt.event.{ComponentEvent, ComponentAdapter}
import javax.swing.{ImageIcon, JTable}

import org.renvano.visor.gui.common.VisorAnimationObserver
import org.renvano.visor.gui.common.table.VisorRenderer

/**
 * ==Overview==
 * Visor animated cell renderer.
 */
abstract class VisorBaseAnimatedCellRenderer(protected[this] val img: Image) extends VisorRenderer {
    /** Composite key. */
    private type T = (Int, Int)

    /** Animated icons by (row, column). */
    @volatile private[this] var icons = Map.empty[T, ImageIcon]

    /** Whether the table listener has been added. */
    @volatile private[this] var tblLsnrFlag = false

    /**
     * Gets animated icon with given parameters.
     *
     * @param tbl Table.
     * @param row Visual row in the table (row sorter neutral).
     * @param col Visual column in the table (column order and visibility neutral).
     *
     * @return Animated icon.
     */
    def animatedIcon(tbl: JTable, row: Int, col: Int): ImageIcon = {
        // The key is the visual position. After sorting or moving columns, a cached icon belongs
        // to whatever cell now sits there.
        val t = (row, col)

        // One ImageIcon per cell, each with its own observer bound to this table position.
        icons.get(t) match {
            case Some(x) =>
                x

            case None =>
                val ico = new ImageIcon(img)

                ico.setImageObserver(new VisorAnimationObserver(tbl, row, col))

                // The map is immutable and the var is replaced. This read-modify-write assumes a
                // single calling thread.
                icons += t -> ico

                // The listener is added only once per renderer, to the table passed on the first
                // cache miss.
                if (!tblLsnrFlag) {
                    tbl.addComponentListener(new ComponentAdapter() {
                        override def componentHidden(e: ComponentEvent) {
                            // When the table is hidden, detach all observers and empty the cache.
                            // The next render builds fresh icons.
                            icons.values.foreach(_.setImageObserver(null))
                            icons = Map.empty[T, ImageIcon]
                        }
                    })

                    tblLsnrFlag = true
                }

                ico
        }
    }

    /**
     * Sets static icon at given position.
     *
     * @param row Table row.
     * @param col Table column.
     * @param ico Static icon to set.
     */
    def icon(row: Int, col: Int, ico: ImageIcon): ImageIcon = {
        val t = (row, col)

        icons.get(t) match {
            case Some(x) =>
                // Switching a cell to a static icon detaches and drops its animated icon. The
                // given icon is returned as is.
                x.setImageObserver(null)

                icons -= t

            case None => // No-op.
        }

        ico
    }
}
